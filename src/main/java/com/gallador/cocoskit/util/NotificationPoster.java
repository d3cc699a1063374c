/*
 * Builds and posts local notifications that reopen the app when tapped, and cancels them by tag.
 * postNotification resolves a small-icon drawable whose name comes from application meta-data,
 * attaches a launch PendingIntent that carries optional metadata, and plays a named asset sound
 * itself through MediaPlayer. The same notificationTag serves as both the PendingIntent request
 * code and the notification id, which ties a post, its tap intent and clearNotification together.
 * The cancel helpers reach the manager through ActivityLocator's app context, while posting uses
 * the context passed in.
 */
package com.gallador.cocoskit.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.gallador.ogk.ActivityLocator;

import java.io.IOException;

public class NotificationPoster
{
    /**
     * Fallback drawable name, used when the manifest meta-data does not supply one. It is public
     * and mutable, so callers can replace it.
     */
    public static String iconName ="icon";

    public static Context getAppContext()
    {
        return ActivityLocator.getAppContext();
    }

    public static PendingIntent createIntentForLaunchingApp(Context context, int notificationTag, String metadata)
    {
        // Uses this package's own launch intent, so a tap opens the app's entry activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

        // Null or empty metadata adds no extra to the intent.
        if(metadata != null && !metadata.isEmpty())
        {
            intent.putExtra("NotificationMetadata", metadata);
        }

        // FLAG_IMMUTABLE stops the intent's extras from being changed by whoever fires it;
        // FLAG_UPDATE_CURRENT gives a reused tag this post's metadata.
        return PendingIntent.getActivity(context, notificationTag, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void clearNotification(int notificationTag)
    {
        NotificationManager manager = getNotificationManager();
        manager.cancel(notificationTag);
    }

    public static void clearAllNotifications()
    {
        NotificationManager manager = getNotificationManager();
        manager.cancelAll();
    }

    public static void postNotification(Context context, int notificationTag, String title, String description, String soundName, String metadata, int badgeNumber)
    {
        String channelId = null;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String iconId = getNotificationIconName(context);
        // Returns 0 when no drawable with that name exists in the package.
        int icon = context.getResources().getIdentifier(iconId, "drawable", context.getPackageName());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(description)
                .setContentIntent(createIntentForLaunchingApp(context, notificationTag, metadata))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(description))
                .setNumber(badgeNumber);

        // A non-empty name makes the sound play immediately from the app's assets through
        // MediaPlayer, rather than being attached to the notification.
        if(soundName.length() > 0)
        {
            MediaPlayer player = new MediaPlayer();
            try
            {
                AssetFileDescriptor afd = context.getAssets().openFd(soundName);
                long start = afd.getStartOffset();
                long length = afd.getLength();
                player.setDataSource(afd.getFileDescriptor(), start, length);
                // Closing the descriptor is allowed once setDataSource has returned.
                afd.close();
                player.prepare();
                // Each player releases itself when playback ends.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        mp.release();
                    }
                });
                player.start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                player.release();
                Log.d("NotificationPoster", "Could not find sound file at path " + soundName);
                Log.d("NotificationPoster", "Using default system sound");
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
        }

        // Posting again with a tag that is still shown replaces that notification.
        manager.notify(notificationTag, builder.build());
    }
    /**
     * If the meta-data bundle is absent, the resulting exception is logged and iconName is
     * returned. If only the key is absent, iconName is returned without a log.
     */
    public static String getNotificationIconName(Context context)
    {
        String name;
        try
        {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            name = ai.metaData.getString("com.outplay.cocoskit.notificationposter.icon");
            if (name != null) return name;
        }
        catch (Exception e)
        {
            Log.e("NotificationPoster", "You should define a notification icon name using meta-data key=com.outplay.cocoskit.notificationposter.icon");
        }
        return iconName;
    }

    /**
     * Depends on ActivityLocator already holding an app context.
     */
    public static NotificationManager getNotificationManager() {
        return (NotificationManager) ActivityLocator.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
