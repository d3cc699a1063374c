/*
 * Starts crash reporting for the app. On construction it reads the previous session's start time
 * from a file, sets up native minidump capture, picks up a pending native crash and then a Java
 * crash through HockeyApp's CrashManager, and records the new session's start. The result is kept
 * in one LastCrashDetails field that the public getters read; a Java crash found after a native
 * one replaces it. onResume registers metrics once and registers the crash handler again on every
 * resume, and init builds the service and adds it to ServicesManager.
 */
package com.gallador.hockeyapp;

import android.app.Activity;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;

import java.io.FileReader;
import java.io.FileWriter;

import net.hockeyapp.android.Constants;
import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import net.hockeyapp.android.metrics.MetricsManager;
import net.hockeyapp.android.objects.CrashDetails;

public class HockeyAppService extends Service {

    /**
     * Key passed to CrashManager, MetricsManager and the native dump upload; metrics registration
     * is skipped while it is null.
     */
    private String crashApiKey = null;
    /**
     * Null means no crash from the previous session was found; every getter below tests this
     * before reading fields.
     */
    private LastCrashDetails lastCrashDetails = null;

    public static HockeyAppService init(String apiKey)
    {
        HockeyAppService service = new HockeyAppService(apiKey);
        ServicesManager.getInstance().addService(service);
        return service;
    }

    HockeyAppService(String apiKey) {

        crashApiKey = apiKey;
        Constants.loadFromContext(ActivityLocator.getActivity());

        // Must run before saveCurrentSessionStartTime overwrites the same file, so it yields the
        // previous session's start in seconds, or -1 if none was stored.
        long sessionStarted = getLastSessionStartTime();

        setUpBreakpad(getDumpFolder(), getCurrentVersionFolder());
        // Native dumps are checked first, so a Java crash reported by checkForCrashes overwrites
        // lastCrashDetails when both exist.
        checkForNDKCrashes(sessionStarted);
        checkForCrashes();
        // Runs after handleDumpFiles has scanned the folders, and keeps the current version's
        // folder for new dumps.
        NativeCrashManager.removeOldCrashFolders(getDumpFolder());

        saveCurrentSessionStartTime();
    }

    /**
     * Guards metrics registration so it happens on the first resume with a key only.
     */
    private boolean once = true;

    @Override
    public void onResume() {
        super.onResume();
        if(once && crashApiKey != null) {
            Activity activity = ActivityLocator.getActivity();
            MetricsManager.register(activity, activity.getApplication(), crashApiKey);
            once = false;
        }
        checkForCrashes();
    }

    private static String getDumpFolder() {
        return Constants.FILES_PATH + "/dumps";
    }

    private static String getCurrentVersionFolder() {
        return getDumpFolder() + "/" +  Constants.APP_VERSION;
    }

    public static String getSessionTimeFilePath() {
        return getDumpFolder() + "/lastSessionStart";
    }

    private void checkForNDKCrashes(long sessionStarted) {
        lastCrashDetails = NativeCrashManager.handleDumpFiles(crashApiKey, getDumpFolder());
        if(lastCrashDetails != null) {
            lastCrashDetails.appStartTime = sessionStarted;
        }
    }

    private void checkForCrashes() {
        CrashManager.register(ActivityLocator.getAppContext(), crashApiKey, new CrashManagerListener() {
            @Override
            public String getDescription() {
                return getCustomLog();
            }
        });

        if (CrashManager.didCrashInLastSession()) {
            CrashDetails crash = CrashManager.getLastCrashDetails();
            if (crash != null) {
                lastCrashDetails = new LastCrashDetails();
                // CrashDetails dates are in milliseconds and are stored in seconds, e.g. 5000 ms
                // becomes 5.
                lastCrashDetails.appStartTime = crash.getAppStartDate().getTime() / 1000;
                lastCrashDetails.crashTime = crash.getAppCrashDate().getTime() / 1000;

                lastCrashDetails.crashReason = crash.getThrowableStackTrace();
                lastCrashDetails.crashVersion = crash.getAppVersionCode();
            }
        }
    }

    private long getLastSessionStartTime() {
        String sessionTimePath = getSessionTimeFilePath();
        long startTime = -1;
        try {
            FileReader fileReader = new FileReader(sessionTimePath);
            char[] buf = new char[32];
            // Reads at most 31 characters, e.g. "12345" gives 12345; a missing file or non-numeric
            // text throws, and the swallowed exception leaves -1.
            int n = fileReader.read(buf, 0, 31);
            if (n > 0) {
                startTime = Long.parseLong(String.copyValueOf(buf, 0, n));
            }
            fileReader.close();
        } catch (Exception ex) {
        }
        return startTime;
    }

    private void saveCurrentSessionStartTime() {
        String sessionTimePath = getSessionTimeFilePath();
        try {
            FileWriter fileWriter = new FileWriter(sessionTimePath);
            // Stores the CrashManager start timestamp in seconds, the unit getLastSessionStartTime
            // parses back on the next launch.
            fileWriter.write(String.valueOf(CrashManager.getInitializeTimestamp() / 1000));
            fileWriter.close();
        } catch (Exception e) {
            //failed to write session time
        }
    }

    /**
     * Times are in seconds and -1 means unknown; a native crash gets appStartTime from the session
     * file and crashReason "Native".
     */
    public static class LastCrashDetails
    {
        public long appStartTime = -1;
        public long crashTime = -1;
        public String crashReason;
        public String crashVersion;
    }


    public boolean didCrashLastSession() {
        return lastCrashDetails != null;
    }

    public long getLastCrashTime() {
        return !this.didCrashLastSession() ? -1 : lastCrashDetails.crashTime;
    }

    public long getAppStartTime() {
        return !this.didCrashLastSession() ? -1 : lastCrashDetails.appStartTime;
    }

    public String getAppCrashVersion() {
        // Returns an empty string rather than null when no crash was recorded.
        return !this.didCrashLastSession() ? new String() : lastCrashDetails.crashVersion;
    }

    public String getAppCrashReason() {
        return !this.didCrashLastSession() ? new String() : lastCrashDetails.crashReason;
    }

    public static native String getCustomLog();
    private static native void setUpBreakpad(String filesDir, String versionPath);
}
