/*
 * Creates a Google Analytics tracker in init from the application context, using a tracker id read
 * from the current activity's metadata under METADATA_KEY, then turns on exception reporting,
 * advertising id collection and automatic activity tracking.
 */
package com.gallador.cocoskit.services;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.gallador.ogk.ActivityExt;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;

import android.content.Context;

/**
 * Handles Google Analytics tracking.
 */
public class GoogleAnalyticsService extends Service
{
    public GoogleAnalytics analytics;
    public Tracker tracker;

    public final String METADATA_KEY = "com.outplay.ogk.GoogleAnalyticsService.TrackerId";

    /**
     * Sets up google analytics to generate interactions with our activity
     */
    public void init()
    {
        Context context = ActivityLocator.getAppContext();

        // ActivityLocator.activity must already be set and be an ActivityExt, or this cast fails;
        // analytics and tracker stay null until init finishes.
        ActivityExt activity = (ActivityExt) ActivityLocator.activity;
        String tracker_id = activity.getMetadata(METADATA_KEY);

        analytics = GoogleAnalytics.getInstance(context);
        tracker   = analytics.newTracker(tracker_id);

        tracker.enableExceptionReporting(true);

        // Enable Advertising Features.
        tracker.enableAdvertisingIdCollection(true);

        // Enable Automatic Activity Tracking.
        tracker.enableAutoActivityTracking(true);
    }
}
