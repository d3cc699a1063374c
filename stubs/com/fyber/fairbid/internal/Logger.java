/*
 * Stand-in for FairBid's logger (com.fyber.fairbid.internal.Logger): with debug logging on, the
 * stand-in's lines go to the Android log, unless the settings' QUIET bit is set.
 */
package com.fyber.fairbid.internal;

import android.util.Log;

import com.fyber.FairBid;

public final class Logger {
    private static volatile boolean debugLogging;

    private Logger() {}

    public static void setDebugLogging(boolean on) {
        debugLogging = on;
    }

    public static void debug(String line) {
        if (debugLogging && (FairBid.config.b & FairBid.QUIET) == 0)
            Log.d("FairBid", line);
    }
}
