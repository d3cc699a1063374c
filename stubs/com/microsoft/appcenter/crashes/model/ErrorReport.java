/*
 * Stand-in for App Center's crash report (App Center's Android SDK).
 */
package com.microsoft.appcenter.crashes.model;

import java.util.Date;

public class ErrorReport {
    private final String stackTrace;
    private final Date appStartTime;
    private final Date appErrorTime;

    /**
     * The SDK's ErrorReport has no such constructor; it fills its reports through setters.
     */
    public ErrorReport(String stackTrace, Date appStartTime, Date appErrorTime) {
        this.stackTrace = stackTrace;
        this.appStartTime = appStartTime;
        this.appErrorTime = appErrorTime;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Date getAppStartTime() {
        return appStartTime;
    }

    public Date getAppErrorTime() {
        return appErrorTime;
    }
}
