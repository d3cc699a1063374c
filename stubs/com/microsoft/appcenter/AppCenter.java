/*
 * Stand-in for App Center (App Center's Android SDK; the code calls members that the served 3.0.0
 * keeps private). Its ingestion server can't be had: what would be sent (the user id, custom
 * property updates) is kept here, where callers and tests read it back.
 */
package com.microsoft.appcenter;

import android.app.Application;

import com.microsoft.appcenter.crashes.Crashes;

import java.util.ArrayList;
import java.util.List;

public class AppCenter {
    private static final AppCenter instance = new AppCenter();

    public String appSecret;
    public String userId;
    /** Each setCustomProperties call, in order. */
    public final List<CustomProperties> sentProperties = new ArrayList<>();

    public static AppCenter getInstance() {
        return instance;
    }

    /** Starts the given services; a process calls this once, so each call begins a session. */
    public synchronized void configureAndStartServices(Application application, String appSecret,
            Class[] services) {
        this.appSecret = appSecret;
        for (Class service : services)
            if (service == Crashes.class)
                Crashes.getInstance().onStarted(application);
    }

    public synchronized void setInstanceUserId(String userId) {
        this.userId = userId;
    }

    public static void setCustomProperties(CustomProperties customProperties) {
        synchronized (instance) {
            instance.sentProperties.add(customProperties);
        }
    }
}
