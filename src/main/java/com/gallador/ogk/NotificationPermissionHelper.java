/*
 * Reports whether the user allows notifications for this app, and answers true when no app context
 * is available yet.
 */
package com.gallador.ogk;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class NotificationPermissionHelper {

    public static boolean hasPermissionForNotifications ()
    {
        Context context = ActivityLocator.getAppContext();
        if(context == null)
            return true;
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
