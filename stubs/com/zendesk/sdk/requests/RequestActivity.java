/*
 * Stand-in for the Zendesk SDK's request list screen (the Zendesk SDK is not served). Showing the
 * user's requests stores each one's comment count as seen.
 */
package com.zendesk.sdk.requests;

import android.app.Activity;
import android.os.Bundle;

import com.zendesk.sdk.model.request.Request;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.storage.RequestStorage;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

public class RequestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RequestStorage storage = ZendeskConfig.INSTANCE.storage().requestStorage();
        ZendeskConfig.INSTANCE.provider().requestProvider().getAllRequests(new ZendeskCallback<List<Request>>() {
            @Override
            public void onSuccess(List<Request> requests) {
                for (Request r : requests)
                    storage.setCommentCount(r.getId(), r.getCommentCount());
            }

            @Override
            public void onError(ErrorResponse error) {
            }
        });
    }
}
