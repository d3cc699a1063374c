/*
 * Stand-in for play-services-base's GoogleApiClient, the connection to the Play services app that
 * a device has and this host lacks. connect() answers on the main thread: it signs in the
 * device's Play Games player, whose id and name are the system properties playgames.player.id and
 * playgames.player.name ("player" and "Player" when unset), or, when playgames.connect.error names
 * a ConnectionResult code, fails with it. SIGN_IN_REQUIRED and RESOLUTION_REQUIRED come with a
 * resolution: the Play Games sign-in screen, whose result goes to the activity that started it.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final ConnectionCallbacks callbacks;
        private final OnConnectionFailedListener failedListener;
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
            this.context = context;
            this.callbacks = callbacks;
            this.failedListener = failedListener;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty())
                throw new IllegalStateException("must call addApi() to add at least one API");
            return new GoogleApiClient(this);
        }
    }

    private final Builder settings;
    private final Handler main = new Handler(Looper.getMainLooper());
    private int attempt;
    private boolean connecting;
    private Player player;

    private GoogleApiClient(Builder settings) {
        this.settings = settings;
    }

    public void connect() {
        if (connecting || player != null)
            return;
        connecting = true;
        final int thisAttempt = ++attempt;
        main.post(() -> {
            if (thisAttempt != attempt)
                return; // disconnected meanwhile
            connecting = false;
            String error = System.getProperty("playgames.connect.error");
            if (error == null) {
                player = new Player(System.getProperty("playgames.player.id", "player"),
                        System.getProperty("playgames.player.name", "Player"));
                settings.callbacks.onConnected(null);
                return;
            }
            int code = Integer.parseInt(error);
            PendingIntent signInScreen = null;
            if (code == ConnectionResult.SIGN_IN_REQUIRED || code == ConnectionResult.RESOLUTION_REQUIRED)
                signInScreen = PendingIntent.getActivity(settings.context, code,
                        new Intent("com.google.android.gms.games.SIGN_IN").setPackage("com.google.android.gms"),
                        PendingIntent.FLAG_IMMUTABLE);
            settings.failedListener.onConnectionFailed(new ConnectionResult(code, signInScreen));
        });
    }

    public void disconnect() {
        attempt++;
        connecting = false;
        player = null;
    }

    public boolean isConnected() {
        return player != null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The signed-in player (the stand-in's own; Games reads it), or an exception when not connected. */
    public Player signedInPlayer() {
        if (player == null)
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        return player;
    }
}
