/*
 * Stand-in for the Zendesk SDK's contact screen (the Zendesk SDK is not served). Sending a message
 * opens a request on the desk at the configured url and stores it as seen with its one comment.
 */
package com.zendesk.sdk.feedback.ui;

import android.app.Activity;

import com.zendesk.sdk.network.impl.ZendeskConfig;

public class ContactZendeskActivity extends Activity {
    /** The user sends a message; answers the new request's id, or null when no desk answers. */
    public String send() {
        ZendeskConfig config = ZendeskConfig.INSTANCE;
        ZendeskConfig.Desk desk = ZendeskConfig.Desk.at(config.url);
        if (desk == null)
            return null;
        String id = desk.addRequest(config.identity.sdkGuid);
        config.storage().requestStorage().setCommentCount(id, 1);
        finish();
        return id;
    }
}
