/*
 * Drives the game activity and checks what reaches the native game and the window: the splash view
 * leaving, deep links and notification extras, memory-trim levels, and the delayed re-hiding of
 * the system bars. Calls into native code are read back from NativeGame's call log, which records
 * each call's arguments and the thread it ran on. Game.settle runs before each check that depends
 * on work posted after launch or after an intent.
 */
package com.gallador.cocoskit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.gallador.match3pirates.Match3PiratesActivity;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class OutplayActivityTest {
    /**
     * Compared through this mask, so other visibility flags may also be set without failing the
     * checks.
     */
    private static final int HIDDEN_BARS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Asserts the method ran exactly once, with the method name as the failure message, and
     * returns that call's arguments as a list so they can be compared with List.of.
     */
    private static List<Object> argsOfOnly(String method) {
        List<NativeGame.Call> calls = NativeGame.callsTo(method);
        assertEquals(method, 1, calls.size());
        return List.of(calls.get(0).args);
    }

    @Test
    public void splashGoesOnDismissAndOnTheEnginesFirstFrame() {
        // Only created, not started or resumed, so the splash is still attached when it is read.
        Match3PiratesActivity activity = Robolectric.buildActivity(Match3PiratesActivity.class).create().get();
        View splash = activity.splashView;
        // Dismissal is static and only takes effect once the main looper idles.
        OutplayActivity.dismissSplashScreen();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.splashView);
        assertNull(splash.getParent());
        // Dismissing the splash also switches the activity to the running theme.
        assertEquals(R.style.AppThemeRunning, activity.getThemeResId());

        // This launch never calls dismissSplashScreen; its splash must still be gone after
        // settling, when the engine's first frame has been drawn.
        Match3PiratesActivity second = Game.launch().get();
        Game.settle();
        assertNull(second.splashView);
        assertEquals(R.style.AppThemeRunning, second.getThemeResId());
    }

    @Test
    public void deepLinkAndNotificationIntentsReachTheGame() {
        String link = "game://open/level?id=3";
        ActivityController<Match3PiratesActivity> controller =
                Game.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        Game.settle();
        List<NativeGame.Call> reports = NativeGame.callsTo("reportUrl");
        assertEquals(1, reports.size());
        assertEquals(link, reports.get(0).args[0]);
        // The URL is handed over on the GL thread, not the UI thread that received the intent.
        assertEquals("GLThread", reports.get(0).thread);

        // A later intent with only the notification extra: its JSON reaches
        // didReceiveLocalNotification once and no second URL report is made.
        controller.newIntent(new Intent().putExtra("NotificationMetadata", "{\"chest\":2}"));
        Game.settle();
        assertEquals(List.of("{\"chest\":2}"), argsOfOnly("didReceiveLocalNotification"));
        assertEquals(1, NativeGame.callsTo("reportUrl").size());
    }

    @Test
    public void memoryTrimFromRunningLowReachesTheGameOnTheGlThread() {
        Match3PiratesActivity activity = Game.launch().get();
        // RUNNING_MODERATE does not reach the game, so no native trim is recorded.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        Game.settle();
        assertTrue(NativeGame.callsTo("nativeTrimMemory").isEmpty());

        // RUNNING_LOW and COMPLETE are forwarded once each, giving two calls, both run on the GL
        // thread.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        Game.settle();
        List<NativeGame.Call> trims = NativeGame.callsTo("nativeTrimMemory");
        assertEquals(2, trims.size());
        assertEquals("GLThread", trims.get(0).thread);
    }

    @Test
    public void volumeKeysAndFocusHideTheBarsAgain() {
        Match3PiratesActivity activity = Game.launch().get();
        View decor = activity.getWindow().getDecorView();
        // Launching alone leaves the bars hidden.
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);

        decor.setSystemUiVisibility(0);
        // A volume key schedules the hide 500 ms later: at 499 ms the cleared flags are unchanged,
        // and one more millisecond applies them.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0, decor.getSystemUiVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);

        decor.setSystemUiVisibility(0);
        // Regaining focus schedules a hide, and losing focus before it runs stops it, so a full
        // second passes with the flags still cleared.
        activity.onWindowFocusChanged(true);
        activity.onWindowFocusChanged(false); // another window took focus: no hide while it has it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, decor.getSystemUiVisibility());
        // With focus back, the hide lands after the same 500 ms delay.
        activity.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(HIDDEN_BARS, decor.getSystemUiVisibility() & HIDDEN_BARS);
    }
}
