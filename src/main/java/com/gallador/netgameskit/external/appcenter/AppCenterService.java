/*
 * Connects the game to the App Center crash service through static methods. init starts App Center
 * with Crashes, installs a listener that attaches the native crash log text to each report, and
 * asynchronously asks for a minidump directory that is then handed to native code. The remaining
 * methods set the user id, send custom properties one key at a time, trigger a test crash, and
 * read back whether and how the previous session crashed, blocking on App Center futures.
 */
package com.gallador.netgameskit.external.appcenter;

import android.app.Application;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.CustomProperties;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.crashes.CrashesListener;
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog;
import com.microsoft.appcenter.crashes.model.ErrorReport;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;
import com.microsoft.appcenter.utils.async.AppCenterFuture;
import com.gallador.ogk.ActivityLocator;

import java.util.Arrays;
import java.util.Date;

public class AppCenterService {
    public final static String LOG_TAG = "AppCenterService_java";

    /**
     * Both natives must come from a loaded native library; getCrashLog is called inside the crash
     * listener, so a null return there would throw at getBytes.
     */
    public static native void setupNativeCrashesListener(String crashesDirectory);
    public static native String getCrashLog();

    /**
     * Fields default to empty strings, so callers get empty values rather than null when there was
     * no crash or a time is missing.
     */
    public static class AppCenterServiceCrashInfo{
        public String crashReason = "";
        public String appStartTime = "";
        public String crashTime = "";
    }

    /**
     * Needs ActivityLocator.activity to be set, since the Application is taken from it.
     */
    public static void init(String AppSecret) {
        Application application = ActivityLocator.activity.getApplication();
        AppCenter.getInstance().configureAndStartServices(application,
                AppSecret,
                new Class[]{Crashes.class});

        final CrashesListener crashesListener = new CrashesListener() {
            @Override
            public boolean shouldProcess(ErrorReport errorReport) {
                // Every report is processed, and because shouldAwaitUserConfirmation returns
                // false, reports are sent without asking the user.
                return true;
            }

            @Override
            public boolean shouldAwaitUserConfirmation() {
                return false;
            }

            @Override
            public Iterable<ErrorAttachmentLog> getErrorAttachments(ErrorReport errorReport) {
                // The log text is encoded with App Center's attachment charset and sent as one
                // plain-text file named crashLog.txt.
                return Arrays.asList(
                        ErrorAttachmentLog.attachmentWithBinary(
                                getCrashLog().getBytes(ErrorAttachmentLog.CHARSET),
                                "crashLog.txt",
                                "text/plain"
                        )
                );
            }

            @Override
            public void onBeforeSending(ErrorReport errorReport) {

            }

            @Override
            public void onSendingFailed(ErrorReport errorReport, Exception e) {

            }

            @Override
            public void onSendingSucceeded(ErrorReport errorReport) {

            }
        };

        Crashes.getInstance().setInstanceListener(crashesListener);

        // The directory arrives later through thenAccept; only a non-null path reaches native
        // code, so native crash capture is not set up if App Center returns null.
        AppCenterFuture<String> minidumpDirectoryFuture = Crashes.getInstance().getNewMinidumpDirectoryAsync();
        AppCenterConsumer<String> consumer = new AppCenterConsumer<String>() {
            @Override
            public void accept(String minidumpDirectory) {
                if(minidumpDirectory != null)
                    setupNativeCrashesListener(minidumpDirectory);
            }
        };

        minidumpDirectoryFuture.thenAccept(consumer);
    }

    public static void setPlayerId(String playerId){
        Log.d(LOG_TAG, "Setting player id: " + playerId);
        AppCenter.getInstance().setInstanceUserId(playerId);
    }

    public static void setIntValue(int value, String key){
        // Each setter builds a fresh CustomProperties holding one key, so each call sends a single
        // property and several values take several calls.
        CustomProperties customProperties = new CustomProperties();
        customProperties.set(key, value);

        AppCenter.setCustomProperties(customProperties);
    }

    public static void setFloatValue(float value, String key){
        CustomProperties customProperties = new CustomProperties();
        customProperties.set(key, value);

        AppCenter.setCustomProperties(customProperties);
    }

    public static void setBoolValue(boolean value, String key){
        CustomProperties customProperties = new CustomProperties();
        customProperties.set(key, value);

        AppCenter.setCustomProperties(customProperties);
    }

    public static void setStringValue(String value, String key){
        CustomProperties customProperties = new CustomProperties();
        customProperties.set(key, value);

        AppCenter.setCustomProperties(customProperties);
    }

    public static void crash(){
        Crashes.generateTestCrash();
    }

    public static boolean didCrashLastSession(){
        AppCenterFuture<Boolean> future = Crashes.getInstance().hasInstanceCrashedInLastSession();
        // get() waits until App Center answers, so this call blocks the calling thread.
        return future.get();
    }

    public static AppCenterServiceCrashInfo getLastSessionCrashDetails(){
        AppCenterServiceCrashInfo crashInfo = new AppCenterServiceCrashInfo();
        AppCenterFuture<ErrorReport> future = Crashes.getInstance().getInstanceLastSessionCrashReport();

        ErrorReport errorReport = future.get();
        // With no report from the last session, the empty-string defaults are returned unchanged.
        if(errorReport == null) return crashInfo;

        crashInfo.crashReason = errorReport.getStackTrace();
        Date appStartTime = errorReport.getAppStartTime();
        // Dates are turned into text with Date.toString; for example, a report with a start time
        // but no error time yields a filled appStartTime and an empty crashTime.
        if(appStartTime != null) crashInfo.appStartTime = appStartTime.toString();
        Date appErrorTime = errorReport.getAppErrorTime();
        if(appErrorTime != null) crashInfo.crashTime = appErrorTime.toString();

        return crashInfo;
    }
}
