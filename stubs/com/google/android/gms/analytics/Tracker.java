/*
 * Stand-in for Google Analytics' Tracker (its implementation artifact is not served): keeps its
 * tracking id and which features are turned on.
 */
package com.google.android.gms.analytics;

public final class Tracker {
    public final String trackingId;
    public boolean exceptionReporting, advertisingIdCollection, autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableExceptionReporting(boolean enabled) { exceptionReporting = enabled; }

    public void enableAdvertisingIdCollection(boolean enabled) { advertisingIdCollection = enabled; }

    public void enableAutoActivityTracking(boolean enabled) { autoActivityTracking = enabled; }
}
