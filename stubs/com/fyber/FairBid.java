/*
 * Stand-in for the FairBid ad mediation SDK's entry point (com.fyber.FairBid), an ad service: it
 * keeps the app id it is configured with and whether it has started; ads come through Rewarded.
 * The code calls two members by their obfuscated names, kept here. Their plain meanings:
 *   a()       - has FairBid started? (true once start(activity) has run)
 *   config.b  - the settings' option bits; bit QUIET (1) keeps FairBid's log lines out of the log
 *               even when debug logging is on (see Logger).
 */
package com.fyber;

import android.app.Activity;
import android.app.AlertDialog;

import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.internal.Logger;

public final class FairBid {
    public static final int QUIET = 1;

    /** The settings FairBid starts with. */
    public static final class Settings {
        public final String appId;
        public int b;

        Settings(String appId) {
            this.appId = appId;
        }
    }

    public static Settings config = new Settings(null);
    private static volatile boolean started;

    private FairBid() {}

    /** New settings for the app; once started, FairBid keeps the ones it started with. */
    public static synchronized FairBid configureForAppId(String appId) {
        if (!started)
            config = new Settings(appId);
        return new FairBid();
    }

    public boolean a() {
        return started;
    }

    public static boolean hasStarted() {
        return started;
    }

    public synchronized void start(Activity activity) {
        if (started)
            return;
        started = true;
        Logger.debug("started for app " + config.appId + " in " + activity.getLocalClassName());
    }

    /** The test suite: a dialog telling the app id, whether FairBid started, and the ads ready. */
    public static void showTestSuite(Activity activity) {
        String text = "App id: " + config.appId + "\nStarted: " + started
                + "\nAds ready for placements: " + Rewarded.readyPlacements();
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                .setTitle("FairBid test suite").setMessage(text).show());
    }

    /** As in a new process (Robolectric keeps static fields from one test to the next). */
    public static synchronized void reset() {
        config = new Settings(null);
        started = false;
        Logger.setDebugLogging(false);
        Rewarded.reset();
    }
}
