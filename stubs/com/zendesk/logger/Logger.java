/*
 * Stand-in for the Zendesk SDK's logger (the Zendesk SDK is not served): writes to the Android log.
 */
package com.zendesk.logger;

import android.util.Log;

import com.zendesk.service.ErrorResponse;

public final class Logger {
    private Logger() {}

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, ErrorResponse error) {
        Log.e(tag, error.getStatus() + " " + error.getReason() + " (" + error.getUrl() + ")");
    }
}
