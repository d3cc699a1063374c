/*
 * Tracks two flags: whether a particular optional SDK class can be loaded, and whether the global
 * config turns GOW on. It can also ask that SDK for a user status through a broadcast limited to
 * the app's own package. Detection runs once, in the constructor. onGlobalConfigChanged re-reads
 * the flag only when the SDK is present, and sends a status request only when the flag moves from
 * off to on. canSendStatus combines the enabled flag with allowStatusSend.
 */
package com.fyber.fairbid.mediation.handler;

import android.content.Intent;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.inneractive.sdk.config.GlobalConfig;
import com.fyber.inneractive.sdk.config.GlobalConfigProvider;

import java.util.concurrent.ExecutorService;

public final class GowProviderHandler implements GlobalConfigProvider.Listener {

    public final ExecutorService ioExecutor;

    public final ContextReference contextRef;

    public boolean hasGowSdk;
    public boolean gowEnabled = false;
    public boolean allowStatusSend = true;

    public GowProviderHandler(ContextReference contextRef, ExecutorService ioExecutor) {
        this.contextRef = contextRef;
        this.ioExecutor = ioExecutor;

        // detectGowSdk also assigns hasGowSdk itself; the assignment here stores the same value
        // again.
        hasGowSdk = detectGowSdk();
    }

    private boolean detectGowSdk() {
        Class<?> gowClass = null;
        try {
            gowClass = Class.forName("com.gameofwhales.sdk.GameOfWhales");
        } catch (ClassNotFoundException ignore) {
        }
        hasGowSdk = gowClass != null;

        Logger.debug(String.format("hasGowSdk -  %s", hasGowSdk));

        return hasGowSdk;
    }


    public final void broadcastIntent(Intent intent) {
        Logger.debug(String.format("%s -  broadcast userstatus.request", "LTVProviderHandler"));
        // Setting the package limits delivery to receivers inside this app's own package.
        intent.setPackage(contextRef.getApp().getPackageName());
        // Any Throwable from sendBroadcast is swallowed, so a status request is best effort and
        // the caller never sees a failure.
        try {
            contextRef.getApp().sendBroadcast(intent);
        } catch (Throwable ignore) {

        }
    }

    public final void requestUserStatus() {
        final Intent intent = new Intent("com.gameofwhales.action.Message");
        intent.putExtra("gow_type", "com.gameofwhales.userstatus.request");
        broadcastIntent(intent);
    }

    public final boolean canSendStatus() {
        // True whenever GOW is disabled; once enabled, allowStatusSend alone decides.
        return !gowEnabled || allowStatusSend;
    }

    public final void readGowConfig(GlobalConfig globalConfig) {
        // Only the exact string "1" enables GOW; a missing key yields null and leaves it disabled.
        gowEnabled = "1".equals((String) globalConfig.properties.get("gow_enabled_fb2"));
    }


    @Override
    public final void onGlobalConfigChanged(GlobalConfig globalConfig) {
        // The previous value is captured before readGowConfig overwrites it, so the change can be
        // detected.
        final boolean wasEnabled = gowEnabled;

        if (hasGowSdk) {
            readGowConfig(globalConfig);
            final boolean isEnabled = gowEnabled;
            final boolean isChanged = wasEnabled != isEnabled;
            // Example: a change from false to true sends one request, while true to true and true
            // to false send none. Without the SDK the config is not read and gowEnabled keeps its
            // last value.
            if (isChanged && isEnabled) {
                requestUserStatus();
            }
        }

        Logger.debug(String.format("%s - onGlobalConfigChanged: GOW isEnabled = %s", "LTVProviderHandler", gowEnabled));
    }
}
