/*
 * Checks NotificationPoster against Robolectric's notification manager. It covers posting by tag
 * with the small icon named in the manifest metadata, clearing one notification or all of them,
 * replacing a tag's metadata, and falling back to a default icon name when the metadata key is
 * missing.
 */
package com.gallador.cocoskit.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gallador.cocoskit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class NotificationPosterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowNotificationManager shown;

    /**
     * The game is launched first, and the shadow of the system notification manager records what
     * gets posted.
     */
    @Before
    public void launch() {
        Game.launch();
        shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void postsWithTheIconNamedInMetaDataAndClearsOneOrAll() {
        // After the context come the tag, title, text, an empty string, the metadata JSON and the
        // badge number, which ends up in Notification.number.
        NotificationPoster.postNotification(app, 1, "Title", "First", "", "{\"a\":1}", 3);
        NotificationPoster.postNotification(app, 2, "Title", "Second", "", null, 0);
        Notification first = shown.getNotification(1);
        assertEquals(R.drawable.icon, first.getSmallIcon().getResId());
        assertEquals(3, first.number);

        // clearNotification removes only tag 1 and leaves tag 2.
        NotificationPoster.clearNotification(1);
        assertNull(shown.getNotification(1));
        assertEquals(1, shown.size());
        NotificationPoster.clearAllNotifications();
        assertEquals(0, shown.size());
    }

    @Test
    public void aReusedTagOpensWithItsNewMetadata() {
        NotificationPoster.postNotification(app, 5, "Title", "Old", "", "{\"chest\":1}", 0);
        // Posting tag 5 again replaces the notification, and its content intent carries the new
        // metadata under the NotificationMetadata extra instead of the old one.
        NotificationPoster.postNotification(app, 5, "Title", "New", "", "{\"chest\":2}", 0);
        Intent launch = shadowOf(shown.getNotification(5).contentIntent).getSavedIntent();
        assertEquals("{\"chest\":2}", launch.getStringExtra("NotificationMetadata"));
    }

    @Test
    public void withoutIconMetaDataTheDefaultIconNameIsUsed() {
        // Removing the icon key from the app's metadata forces the default icon name, which
        // resolves to the same drawable.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("com.outplay.cocoskit.notificationposter.icon");
        NotificationPoster.postNotification(app, 4, "Title", "Text", "", "", 0);
        assertEquals(R.drawable.icon, shown.getNotification(4).getSmallIcon().getResId());
    }
}
