/*
 * Launches the game and checks that the GoogleAnalyticsService it registers holds a tracker with
 * the expected tracking id, and with exception reporting, advertising-id collection and automatic
 * activity tracking all on.
 */
package com.gallador.cocoskit.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.gallador.ogk.ServicesManager;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsServiceTest {
    @Test
    public void launchMakesTheTrackerNamedInMetaDataWithItsFeaturesOn() {
        Game.launch();
        // The service comes from the ServicesManager registry that the launch fills.
        Tracker tracker = ServicesManager.instance.getService(GoogleAnalyticsService.class).tracker;
        assertEquals("UA-00000000-1", tracker.trackingId);
        assertTrue(tracker.exceptionReporting);
        assertTrue(tracker.advertisingIdCollection);
        assertTrue(tracker.autoActivityTracking);
    }
}
