/*
 * Launches Match3PiratesActivity through Robolectric after adding a Recorder service, then checks
 * what onCreate sets up: the activity locator, the service list and its order, the engine hookup,
 * the splash, theme, banner layout, orientation and connectivity receiver. It then drives the full
 * lifecycle to check that every callback reaches the services in order. Finally a second activity
 * is created to show the process-wide ServicesManager.instance is not filled again.
 */
package com.gallador.match3pirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.cocoskit.R;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /** A service that notes each lifecycle call it is given. */
    static class Recorder extends Service {
        final List<String> seen = new ArrayList<>();
        @Override public void onCreate(Bundle b) { seen.add("create"); }
        @Override public void onStart() { seen.add("start"); }
        @Override public void onResume() { seen.add("resume"); }
        @Override public void onPause() { seen.add("pause"); }
        @Override public void onSaveInstanceState(Bundle b) { seen.add("save"); }
        @Override public void onStop() { seen.add("stop"); }
        @Override public void onDestroy() { seen.add("destroy"); }
        @Override public void onActivityResult(int request, int result, android.content.Intent data) { seen.add("result " + request); }
    }

    /**
     * Simple class names in the order they sit in ServicesManager.instance.services, so the
     * comparison checks order as well as membership.
     */
    private static List<String> serviceNames() {
        List<String> names = new ArrayList<>();
        for (Service service : ServicesManager.instance.services)
            names.add(service.getClass().getSimpleName());
        return names;
    }

    /**
     * True only when a registered receiver is the very object held in
     * OutplayActivity.connectivityService (compared by identity) and its filter includes
     * CONNECTIVITY_ACTION.
     */
    private static boolean connectivityReceiverRegistered() {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (wrapper.broadcastReceiver == OutplayActivity.connectivityService
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION))
                return true;
        return false;
    }

    @Test
    public void launchStartsServicesOnceShowsSplashAndForwardsLifecycle() {
        Recorder recorder = new Recorder();
        // Added before create; the expected list below has it second, after AdjustTrackingService,
        // which is already registered by the time the test adds it.
        ServicesManager.instance.addService(recorder);

        ActivityController<Match3PiratesActivity> controller =
                Robolectric.buildActivity(Match3PiratesActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        Match3PiratesActivity activity = controller.get();

        assertSame(activity, ActivityLocator.activity);
        // List.equals compares element by element, so any change in the order services are added
        // fails here.
        assertEquals(List.of("AdjustTrackingService", "Recorder", "FacebookService", "S3InterfaceService",
                "GooglePlayBillingService", "GooglePlayGamesService", "ContactsService", "GoogleAnalyticsService"), serviceNames());
        assertNotNull(activity.platformInstance);
        assertSame(activity, NativeGame.callsTo("setJNIAndActivity").get(0).args[0]);
        assertNotNull(activity.splashView);
        // The splash must be a direct child of contentView, not just somewhere in the view tree.
        assertSame(activity.contentView, activity.splashView.getParent());
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        assertSame(activity.getBannerAdLayout().getParent(), activity.contentView);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        assertTrue(connectivityReceiverRegistered());

        controller.start().resume().visible();
        // Called between resume and pause so that "result 7" lands at that spot in the recorded
        // order.
        activity.onActivityResult(7, 0, null);
        controller.pause().saveInstanceState(new Bundle()).stop().destroy();
        assertEquals(List.of("create", "start", "resume", "result 7", "pause", "save", "stop", "destroy"),
                recorder.seen);
        // After destroy the same receiver object is no longer registered.
        assertFalse(connectivityReceiverRegistered());

        // A second activity in the same process starts no services again.
        int count = ServicesManager.instance.services.size();
        Robolectric.buildActivity(Match3PiratesActivity.class, new Intent(Intent.ACTION_MAIN)).create();
        assertEquals(count, ServicesManager.instance.services.size());
    }
}
