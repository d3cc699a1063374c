/*
 * Stand-in for Google Analytics (its implementation artifact is not served): one instance per app,
 * which keeps the trackers it made.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context app;
    public final List<Tracker> trackers = new ArrayList<>();

    private GoogleAnalytics(Context app) {
        this.app = app;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.app != app)
            instance = new GoogleAnalytics(app);
        return instance;
    }

    public synchronized Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker(trackingId);
        trackers.add(tracker);
        return tracker;
    }
}
