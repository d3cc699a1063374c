/*
 * Receives Firebase Cloud Messaging callbacks and hands tokens and notification payloads to
 * PushNotificationDelegate. tryGetFCMToken asks FirebaseInstanceId for the current token, and
 * onNewToken receives tokens Firebase issues later; both store the token through the delegate's
 * static setter. onMessageReceived forwards the notification part of an incoming message to the
 * shared delegate instance.
 */
package com.gallador.cocoskit.services.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate;

public class PushNotificationReceiverFCM extends FirebaseMessagingService
{
    public static final String LOG_TAG = "NotificationReceiverFCM";

    /**
     * Returns at once because the token arrives later on the completion listener. A failed task or
     * a null result leaves the stored token unchanged.
     */
    public static void tryGetFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
        {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task)
            {
                if (task.isSuccessful() && task.getResult() != null)
                {
                    String token = task.getResult().getToken();
                    PushNotificationDelegate.setPushNotificationToken(token);
                }
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        Log.d(LOG_TAG, "onReceive");

        PushNotificationDelegate delegate = PushNotificationDelegate.instance;
        // The message is dropped if no delegate is registered yet, or if it is data-only and so
        // has no notification part.
        if (delegate != null && remoteMessage.getNotification() != null)
        {
            // The metadata is always passed as an empty string and the badge number as 1, whatever
            // the payload contains.
            delegate.handleNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), "", remoteMessage.getNotification().getSound(), 1);
        }
    }

    @Override
    public void onNewToken(String token)
    {
        Log.d(LOG_TAG, "Refreshed token: " + token);

        // Kept even when no delegate instance exists yet, so a delegate registered later gets it.
        PushNotificationDelegate.setPushNotificationToken(token);
    }
}
