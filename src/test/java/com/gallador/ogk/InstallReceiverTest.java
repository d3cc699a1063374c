/*
 * Checks that the install-referrer broadcast reaches the Adjust receiver from the manifest, and
 * that further receivers listed in the app's metadata are called in key order. The three small
 * receivers record into a shared list so the order of calls can be asserted, and the throwing one
 * shows that a failure does not stop the chain. The notification-permission helper is checked
 * against the device setting.
 */
package com.gallador.ogk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.SharedPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {
    /**
     * Static because the framework, not the test, creates the receivers; it is cleared before the
     * chain test.
     */
    static final List<String> notified = new ArrayList<>();

    public static class First extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { notified.add("first " + intent.getStringExtra("referrer")); }
    }
    public static class Failing extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { notified.add("failing"); throw new IllegalStateException(); }
    }
    public static class Last extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) { notified.add("last"); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private void installBroadcast(String referrer) {
        // setPackage keeps the broadcast inside this app, and idling the main looper delivers it
        // before the method returns.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installBroadcastReachesAdjustsReceiverFromTheManifest() throws Exception {
        installBroadcast("utm_source=crew");
        // Adjust saves the referrer on a thread of its own.
        for (int i = 0; i < 250 && !new SharedPreferencesManager(app).getRawReferrerArray().toString().contains("utm_source=crew"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new SharedPreferencesManager(app).getRawReferrerArray().toString().contains("utm_source=crew"));
    }

    @Test
    public void receiversAreNotifiedInOrderUntilTheFirstGap() throws Exception {
        // The keys run 1 to 4, then 6, with 5 left out. The missing class at 2 is passed over and
        // the throwing receiver at 3 does not stop the walk. The gap at 5 ends it, so the receiver
        // at 6 is never called.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        metaData.putString("com.gallador.ogk.InstallReceiver.Receiver1", First.class.getName());
        metaData.putString("com.gallador.ogk.InstallReceiver.Receiver2", "com.example.Missing");
        metaData.putString("com.gallador.ogk.InstallReceiver.Receiver3", Failing.class.getName());
        metaData.putString("com.gallador.ogk.InstallReceiver.Receiver4", Last.class.getName());
        metaData.putString("com.gallador.ogk.InstallReceiver.Receiver6", First.class.getName());
        notified.clear();
        installBroadcast("utm_source=ads");
        assertEquals(List.of("first utm_source=ads", "failing", "last"), notified);
    }

    @Test
    public void notificationPermissionFollowsTheDeviceSetting() {
        // The helper already answers true before any activity exists.
        assertTrue(NotificationPermissionHelper.hasPermissionForNotifications()); // no activity yet
        Game.launch();
        assertTrue(NotificationPermissionHelper.hasPermissionForNotifications());
        // Turning notifications off in the shadow NotificationManager is enough to make the helper
        // answer false.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(NotificationPermissionHelper.hasPermissionForNotifications());
    }
}
