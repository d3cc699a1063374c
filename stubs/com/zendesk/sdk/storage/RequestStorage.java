/*
 * Stand-in for the Zendesk SDK's request storage (the Zendesk SDK is not served): the user's
 * request ids, each with the comment count it had when last seen, kept in shared preferences.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RequestStorage {
    private final SharedPreferences prefs;

    public RequestStorage(Context context) {
        prefs = context.getSharedPreferences("zendesk_requests", Context.MODE_PRIVATE);
    }

    public List<String> getStoredRequestIds() {
        List<String> ids = new ArrayList<>(prefs.getAll().keySet());
        Collections.sort(ids);
        return ids;
    }

    public Integer getCommentCount(String requestId) {
        return prefs.contains(requestId) ? prefs.getInt(requestId, 0) : null;
    }

    public void setCommentCount(String requestId, int count) {
        prefs.edit().putInt(requestId, count).apply();
    }
}
