/*
 * Stand-in for Play Games' Videos API (screen capture). This device cannot capture (unless the
 * system property playgames.capture.supported is true); the capture overlay is a Play Games
 * screen whose state changes reach the listener registered here.
 */
package com.google.android.gms.games.video;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Videos {
    public static final int CAPTURE_OVERLAY_STATE_SHOWN = 1;
    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_STARTED = 2;
    public static final int CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED = 3;
    public static final int CAPTURE_OVERLAY_STATE_DISMISSED = 4;

    public interface CaptureOverlayStateListener {
        void onCaptureOverlayStateChanged(int overlayState);
    }

    private volatile CaptureOverlayStateListener listener;

    public boolean isCaptureSupported(GoogleApiClient client) {
        client.signedInPlayer(); // throws when not connected, as Play services does
        return Boolean.getBoolean("playgames.capture.supported");
    }

    public Intent getCaptureOverlayIntent(GoogleApiClient client) {
        client.signedInPlayer();
        return new Intent("com.google.android.gms.games.SHOW_CAPTURE_OVERLAY");
    }

    public void registerCaptureOverlayStateChangedListener(GoogleApiClient client, CaptureOverlayStateListener listener) {
        client.signedInPlayer();
        this.listener = listener; // only one at a time: a new one replaces the last
    }

    /** The overlay's part: its state changed (the user started or stopped capture, or closed it). */
    public void overlayStateChanged(int overlayState) {
        CaptureOverlayStateListener current = listener;
        if (current != null)
            current.onCaptureOverlayStateChanged(overlayState);
    }
}
