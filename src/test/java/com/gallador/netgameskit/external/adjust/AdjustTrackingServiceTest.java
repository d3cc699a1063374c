/*
 * Runs AdjustTrackingService against the real Adjust SDK, with the SDK's package handler swapped
 * through AdjustFactory for a PackageQueue. PackageQueue records each queued package and each
 * pause or resume in a blocking queue that the tests wait on. setUp installs the hook before any
 * launch and grants INTERNET. tearDown tears down the SDK's default instance and removes the hook,
 * because both persist for the whole process. The tests check session parameters, events, errors
 * before and after a bad init, attribution restored from preferences or received from the SDK and
 * reported to the game, and forwarding of pause and resume.
 */
package com.gallador.netgameskit.external.adjust;

import static com.gallador.netgameskit.external.adjust.AdjustTrackingService.ADJUST_ENVIRONMENT_PRODUCTION;
import static com.gallador.netgameskit.external.adjust.AdjustTrackingService.ADJUST_ENVIRONMENT_SANDBOX;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.adjust.sdk.*;
import com.gallador.ogk.ActivityLocator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class AdjustTrackingServiceTest {
    private static final String APP_TOKEN = "abcdefghijkl";

    /**
     * The real SDK's package queue seen through its own factory hook: what the SDK queues for its
     * server, and when it pauses or resumes sending. Nothing leaves the device.
     */
    static class PackageQueue implements IPackageHandler {
        /**
         * Written on the SDK's thread and read on the test thread, and a blocking queue lets
         * next() wait for items that haven't arrived yet.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        /**
         * Volatile because the SDK sets it from its own thread in init, while the attribution test
         * reads it on the test thread.
         */
        volatile IActivityHandler activityHandler;

        /**
         * The handler is kept so a test can feed it an attribution response, as the SDK's
         * attribution handler would.
         */
        public void init(IActivityHandler handler, Context context, boolean startsSending) { activityHandler = handler; }
        public void addPackage(ActivityPackage activityPackage) { received.add(activityPackage); }
        public void pauseSending() { received.add("paused"); }
        public void resumeSending() { received.add("resumed"); }
        /**
         * The send methods do nothing, so queued packages are only recorded and never sent.
         */
        public void sendFirstPackage() {}
        public void sendNextPackage(ResponseData responseData) {}
        public void closeFirstPackage(ResponseData responseData, ActivityPackage activityPackage) {}
        public void updatePackages(SessionParameters sessionParameters) {}
        public void flush() {}
        public String getBasePath() { return null; }
        public String getGdprPath() { return null; }
        public void teardown() {}

        /** Waits for the SDK's thread to queue the next package of the kind (or "paused"/"resumed"). */
        Object next(Object wanted) throws InterruptedException {
            // Each poll waits up to 10 s and drops items that don't match. Strings match by
            // equals, and packages match when their ActivityKind is the same enum constant, so
            // next(ActivityKind.EVENT) skips a queued "paused". After 10 s of silence it throws.
            for (Object o; (o = received.poll(10, TimeUnit.SECONDS)) != null; )
                if (o.equals(wanted) || o instanceof ActivityPackage && ((ActivityPackage) o).getActivityKind() == wanted)
                    return o;
            throw new AssertionError("the SDK never reached: " + wanted);
        }

        Map<String, String> nextPackage(ActivityKind kind) throws InterruptedException {
            return ((ActivityPackage) next(kind)).getParameters();
        }
    }

    private final PackageQueue queue = new PackageQueue();

    @Before
    public void setUp() {
        // Installed before Game.launch so the SDK picks up this handler when it creates its
        // activity handler.
        AdjustFactory.setPackageHandler(queue);
        // The device grants the manifest's INTERNET permission at install.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() {
        Adjust.getDefaultInstance().teardown(); // the SDK's state is per process
        AdjustFactory.setPackageHandler(null);
    }

    @Test
    public void tracksEventsThroughTheSdkFromTheLaunchedGame() throws Exception {
        Game.launch();
        AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, ADJUST_ENVIRONMENT_SANDBOX,
                AdjustTrackingService.createAppSecret(7, 11, 22, 33, 44));
        Map<String, String> session = queue.nextPackage(ActivityKind.SESSION);
        assertEquals(APP_TOKEN, session.get("app_token"));
        assertEquals("sandbox", session.get("environment"));
        assertEquals("7", session.get("secret_id"));
        assertEquals("11223344", session.get("app_secret"));

        AdjustTrackingService.trackEvent("lvl001");
        assertEquals("lvl001", queue.nextPackage(ActivityKind.EVENT).get("event_token"));
        // Settling lets any queued report run first, so the empty check below is meaningful.
        Game.settle();
        assertTrue(NativeGame.callsTo("reportTrackingResult").isEmpty()); // nothing saved, nothing restored
    }

    @Test
    public void trackingThrowsUntilInitialisedWithAValidEnvironment() throws Exception {
        Game.launch();
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackEvent("lvl001"));
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackRevenueEvent("buy001", "o1", 4.99, "EUR"));
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackPushNoteToken("push-1"));
        // Environment 2 is rejected, and the next line shows the failed call leaves the service
        // uninitialised.
        assertThrows(IllegalArgumentException.class, () -> AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, 2, null));
        assertThrows(IllegalStateException.class, () -> AdjustTrackingService.trackEvent("lvl001"));

        AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, ADJUST_ENVIRONMENT_PRODUCTION, null);
        Map<String, String> session = queue.nextPackage(ActivityKind.SESSION);
        assertEquals("production", session.get("environment"));
        // With a null secret the session carries no secret_id.
        assertNull(session.get("secret_id"));

        AdjustTrackingService.trackRevenueEvent("buy001", "o1", 4.99, "EUR");
        Map<String, String> revenue = queue.nextPackage(ActivityKind.EVENT);
        assertEquals("buy001", revenue.get("event_token"));
        // The revenue goes out with five decimals: 4.99 is sent as "4.99000".
        assertEquals("4.99000", revenue.get("revenue"));
        assertEquals("EUR", revenue.get("currency"));
        AdjustTrackingService.trackPushNoteToken("push-1");
        assertEquals("push-1", queue.nextPackage(ActivityKind.INFO).get("push_token"));
    }

    @Test
    public void attributionSavedEarlierIsReportedAsRestored() {
        Game.launch();
        // These six keys in the "AdjustInfo" preferences are what the service reads back; commit
        // writes them synchronously, so they are present when init runs.
        ActivityLocator.activity.getSharedPreferences("AdjustInfo", Context.MODE_PRIVATE).edit()
                .putString("trackerToken", "trk1").putString("trackerName", "Name").putString("network", "Net")
                .putString("campaign", "Camp").putString("adgroup", "Group").putString("creative", "Ad").commit();
        AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, ADJUST_ENVIRONMENT_SANDBOX, null);
        Game.settle();

        NativeGame.Call report = NativeGame.callsTo("reportTrackingResult").get(0);
        // The fields come in the order token, name, network, campaign, ad group, creative; args[1]
        // true marks them as restored, and the call has to arrive on the GL thread.
        assertArrayEquals(new String[] {"trk1", "Name", "Net", "Camp", "Group", "Ad"}, (String[]) report.args[0]);
        assertEquals(true, report.args[1]);
        assertEquals("GLThread", report.thread);
    }

    @Test
    public void attributionFromTheSdkIsSavedAndReportedAsNew() throws Exception {
        Game.launch();
        AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, ADJUST_ENVIRONMENT_SANDBOX, null);
        queue.nextPackage(ActivityKind.SESSION);
        // As the SDK's attribution handler does with its server's answer.
        AttributionResponseData response = new AttributionResponseData();
        response.attribution = new AdjustAttribution();
        response.attribution.trackerToken = "trk2";
        response.attribution.network = "Net2";
        // Runs the SDK's own response handling on the handler captured by PackageQueue.init.
        queue.activityHandler.launchAttributionResponseTasks(response);
        // Waits up to 200 × 20 ms plus the settling time, because the SDK delivers attribution
        // from its own thread.
        for (int i = 0; i < 200 && NativeGame.callsTo("reportTrackingResult").isEmpty(); i++) {
            Thread.sleep(20);
            Game.settle();
        }

        NativeGame.Call report = NativeGame.callsTo("reportTrackingResult").get(0);
        // Fields the response left unset arrive as null, and args[1] false marks the attribution
        // as new.
        assertArrayEquals(new String[] {"trk2", null, "Net2", null, null, null}, (String[]) report.args[0]);
        assertEquals(false, report.args[1]);
        SharedPreferences saved = ActivityLocator.activity.getSharedPreferences("AdjustInfo", Context.MODE_PRIVATE);
        assertEquals("trk2", saved.getString("trackerToken", null));
        assertEquals("Net2", saved.getString("network", null));
    }

    @Test
    public void pauseAndResumeReachTheSdkOnlyOnceInitialised() throws Exception {
        ActivityController<?> game = Game.launch();
        game.pause().resume();
        // Pause and resume before init must not reach the SDK; if they did, the SDK would log "not
        // initialized".
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("Adjust")) // what the SDK says to calls before onCreate
            assertFalse(log.msg, log.msg.contains("not initialized"));

        AdjustTrackingService.setTokenEnvironmentAndSecret(APP_TOKEN, ADJUST_ENVIRONMENT_SANDBOX, null);
        queue.next(ActivityKind.SESSION);
        // Once initialised, each pause and resume must show up in the SDK's package handler.
        game.pause();
        queue.next("paused");
        game.resume();
        queue.next("resumed");
    }
}
