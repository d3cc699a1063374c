/*
 * Stand-in for Firebase Cloud Messaging's service, an Android service that Firebase hands each
 * incoming message and each new token to. Here nothing delivers messages: a test does Firebase's
 * part by calling onMessageReceived / onNewToken on the created service.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
