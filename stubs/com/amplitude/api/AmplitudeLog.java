/*
 * Stand-in for Amplitude's logger (com.amplitude.api.AmplitudeLog): writes to logcat.
 */
package com.amplitude.api;

import android.util.Log;

public class AmplitudeLog {
    public static AmplitudeLog instance = new AmplitudeLog();

    public int w(String tag, String msg) {
        return Log.w(tag, msg);
    }

    public int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
