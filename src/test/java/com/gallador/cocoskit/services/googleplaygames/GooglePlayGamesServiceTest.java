/*
 * Drives GooglePlayGamesService through the activity lifecycle to check sign-in, sign-out,
 * achievements, leaderboard loads and video capture as the native game sees them. System
 * properties set before a step choose the sign-in outcome, the player id and name, and whether
 * capture is supported. They are cleared after each test so they do not leak into the next one.
 * The service's static score buffer map and capture listener are reset before each test. Native
 * callbacks are read from NativeGame's recorded calls, and Game.settle runs after each step so
 * work posted to the UI and GL threads has run.
 */
package com.gallador.cocoskit.services.googleplaygames;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.gallador.match3pirates.Match3PiratesActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.video.Videos;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesServiceTest {
    /**
     * Controller of the launched activity, kept so tests can drive pause, stop, restart and
     * resume.
     */
    private ActivityController<Match3PiratesActivity> game;

    @Before
    public void freshProcess() {
        GooglePlayGamesService.mLBScoreBufferMap.clear();
        GooglePlayGamesService.videoCaptureListener = null;
    }

    @After
    public void clearSettings() {
        for (String setting : new String[] {"playgames.connect.error", "playgames.player.id", "playgames.player.name", "playgames.capture.supported"})
            System.clearProperty(setting);
    }

    /**
     * Launches and settles the game, then returns the activity's shadow so tests can read started
     * intents and feed activity results.
     */
    private ShadowActivity launch() {
        game = Game.launch();
        Game.settle();
        return shadowOf(game.get());
    }

    private static List<NativeGame.Call> calls(String method) {
        return NativeGame.callsTo(method);
    }

    /**
     * Message of the latest alert dialog, or null when none has been shown, so tests can assert
     * that no failure dialog appeared.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startSignsInTheDevicePlayer() {
        System.setProperty("playgames.player.id", "g-ann");
        launch();

        assertEquals(1, calls("onConnected").size());
        // The callback reaches native code on the GL thread, not the UI thread where connecting
        // finished.
        assertEquals("GLThread", calls("onConnected").get(0).thread);
        assertEquals("g-ann", GooglePlayGamesService.getPlayerId());
        assertTrue(calls("onSignInError").isEmpty());
    }

    @Test
    public void signInScreenCancelledIsUserCancelledThenSignsInWhenAskedAgain() {
        // SIGN_IN_REQUIRED has a resolution, so launching starts the sign-in screen with
        // RC_RESOLVE and leaves the helper connecting.
        System.setProperty("playgames.connect.error", String.valueOf(ConnectionResult.SIGN_IN_REQUIRED));
        ShadowActivity activity = launch();
        assertEquals(GameHelper.RC_RESOLVE, activity.getLastIntentSenderRequest().requestCode);
        assertTrue(GooglePlayGamesService.mHelper.isConnecting());

        // Cancelling the screen reports -1 with "User Cancelled" and, unlike a failed sign-in,
        // shows no dialog.
        activity.callOnActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_CANCELED, null);
        Game.settle();
        assertEquals(-1, calls("onSignInError").get(0).args[0]);
        assertEquals("User Cancelled", calls("onSignInError").get(0).args[1]);
        assertNull(dialogMessage());

        // The next start does not bring the screen back; asking for achievements does.
        game.pause().stop().restart().start().resume();
        Game.settle();
        assertFalse(GooglePlayGamesService.mHelper.isConnecting());
        GooglePlayGamesService.showAchievements();
        Game.settle();
        assertTrue(GooglePlayGamesService.mHelper.isConnecting());
        GooglePlayGamesService.showAchievements(); // no second sign-in while one is showing
        Game.settle();
        int signInScreens = 0;
        // Drains every started-for-result intent; there are exactly two, the screen from launch
        // and the one from the first showAchievements, each with RC_RESOLVE.
        for (ShadowActivity.IntentForResult started; (started = activity.getNextStartedActivityForResult()) != null; signInScreens++)
            assertEquals(GameHelper.RC_RESOLVE, started.requestCode);
        assertEquals(2, signInScreens);

        System.clearProperty("playgames.connect.error"); // the player signs in on the screen
        // A successful result finishes connecting: onConnected fires once, and the earlier cancel
        // stays the only error.
        activity.callOnActivityResult(GameHelper.RC_RESOLVE, Activity.RESULT_OK, null);
        Game.settle();
        assertEquals(1, calls("onConnected").size());
        assertEquals(1, calls("onSignInError").size());
    }

    @Test
    public void failedSignInReportsTheErrorAndShowsTheFailureDialog() {
        System.setProperty("playgames.connect.error", String.valueOf(ConnectionResult.SIGN_IN_REQUIRED));
        ShadowActivity activity = launch();
        // A failed result from the screen reports the original connect error code, and the message
        // names both that error and the screen's result code.
        activity.callOnActivityResult(GameHelper.RC_RESOLVE, GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, null);
        Game.settle();
        NativeGame.Call error = calls("onSignInError").get(0);
        assertEquals(ConnectionResult.SIGN_IN_REQUIRED, error.args[0]);
        assertEquals("Sign-in failed: SIGN_IN_REQUIRED, sign-in screen result 10002", error.args[1]);
        assertTrue(dialogMessage().startsWith("Could not sign in to Play Games. Please check your connection"));

        // A failure without a resolution is reported at once.
        System.setProperty("playgames.connect.error", String.valueOf(ConnectionResult.NETWORK_ERROR));
        // NETWORK_ERROR has no resolution, so signIn reports the failure at once without opening a
        // screen, and the dialog names the error.
        GooglePlayGamesService.signIn();
        Game.settle();
        error = calls("onSignInError").get(1);
        assertEquals(ConnectionResult.NETWORK_ERROR, error.args[0]);
        assertEquals("Sign-in failed: NETWORK_ERROR", error.args[1]);
        assertEquals("Could not sign in to Play Games (NETWORK_ERROR).", dialogMessage());
        // No attempt in this test connects, so onConnected is never called.
        assertTrue(calls("onConnected").isEmpty());
    }

    @Test
    public void signOutDisconnectsUntilThePlayerSignsInAgain() {
        launch();
        // signOut disconnects at once, with no settle needed, and the player id then reads as an
        // empty string.
        GooglePlayGamesService.signOut();
        assertFalse(GooglePlayGamesService.isConnected());
        assertEquals("", GooglePlayGamesService.getPlayerId());

        // Achievement calls made while signed out are dropped, and setAchievementIncrement logs
        // that the player is not connected.
        GooglePlayGamesService.unlockAchievement("ach-signed-out");
        GooglePlayGamesService.setAchievementIncrement("ach-signed-out", 3);
        // After an explicit sign-out a restart does not reconnect, so onConnected stays at the one
        // call from launch.
        game.pause().stop().restart().start().resume();
        Game.settle();
        assertEquals(1, calls("onConnected").size());
        assertFalse(GooglePlayGamesService.isConnected());
        assertFalse(Games.Achievements.unlockedBy("player").contains("ach-signed-out"));
        assertTrue(ShadowLog.getLogsForTag(GooglePlayGamesService.LOG_TAG).stream().anyMatch(
                log -> log.msg.equals("Call to setAchievementIncrement while player is NOT connected.")));

        // Signing in again connects, adding the second onConnected.
        GooglePlayGamesService.signIn();
        Game.settle();
        assertEquals(2, calls("onConnected").size());
    }

    @Test
    public void achievementsAreKeptForThePlayer() {
        // Each operation below is checked against the achievement state recorded for this player
        // id.
        System.setProperty("playgames.player.id", "g-ach");
        launch();
        GooglePlayGamesService.unlockAchievement("ach-first-win");
        GooglePlayGamesService.incrementAchievement("ach-coins", 5);
        GooglePlayGamesService.incrementAchievement("ach-coins", 2);
        // After 5 and 2 the count is 7, and it stays 7 after -3, so a negative increment is
        // ignored.
        GooglePlayGamesService.incrementAchievement("ach-coins", -3);
        GooglePlayGamesService.setAchievementIncrement("ach-levels", 4);
        GooglePlayGamesService.setAchievementIncrement("ach-levels", 3); // steps never go down
        // A negative step count on a fresh achievement leaves it at 0.
        GooglePlayGamesService.setAchievementIncrement("ach-stars", -2);
        Game.settle();

        assertTrue(Games.Achievements.unlockedBy("g-ach").contains("ach-first-win"));
        assertEquals(7, Games.Achievements.stepsOf("g-ach", "ach-coins"));
        assertEquals(4, Games.Achievements.stepsOf("g-ach", "ach-levels"));
        assertEquals(0, Games.Achievements.stepsOf("g-ach", "ach-stars"));
    }

    @Test
    public void achievementAndLeaderboardScreensStartWhenConnected() {
        ShadowActivity activity = launch();
        // While connected the screens start straight away with no settle, both with
        // INTENT_REQUEST_CODE.
        GooglePlayGamesService.showAchievements();
        ShadowActivity.IntentForResult shown = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shown.intent.getAction());
        assertEquals(GooglePlayGamesService.INTENT_REQUEST_CODE, shown.requestCode);
        GooglePlayGamesService.showLeaderboards();
        shown = activity.getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", shown.intent.getAction());
        assertEquals(GooglePlayGamesService.INTENT_REQUEST_CODE, shown.requestCode);

        // The player signed out on the screen: it answers "reconnect required".
        activity.callOnActivityResult(GooglePlayGamesService.INTENT_REQUEST_CODE, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        assertFalse(GooglePlayGamesService.isConnected());
        GooglePlayGamesService.showLeaderboards();
        assertNull(activity.getNextStartedActivityForResult());
        Game.settle();
        assertEquals(2, calls("onConnected").size());
    }

    /**
     * Switches the signed-in player: signs out, sets the id and name the next connection reports,
     * then signs in and settles.
     */
    private static void signInAs(String id, String name) {
        GooglePlayGamesService.signOut();
        System.setProperty("playgames.player.id", id);
        System.setProperty("playgames.player.name", name);
        GooglePlayGamesService.signIn();
        Game.settle();
    }

    /**
     * Returns the most recent onLeaderboardResult; it fails with an index error if none has been
     * reported.
     */
    private static NativeGame.Call lastResult() {
        Game.settle(); // the load answers on the UI thread, the native report goes to the GL thread
        Game.settle();
        List<NativeGame.Call> results = calls("onLeaderboardResult");
        return results.get(results.size() - 1);
    }

    /**
     * Checks one onLeaderboardResult call, whose arguments are the buffer id, the local player's
     * id, then parallel arrays of names, ids, raw scores, formatted scores and ranks.
     */
    private static void assertScores(NativeGame.Call result, String buffer, String local, String[] names, String[] ids, long[] scores, String[] shown, long[] ranks) {
        assertEquals(buffer, result.args[0]);
        assertEquals(local, result.args[1]);
        assertArrayEquals(names, (String[]) result.args[2]);
        assertArrayEquals(ids, (String[]) result.args[3]);
        assertArrayEquals(scores, (long[]) result.args[4]);
        assertArrayEquals(shown, (String[]) result.args[5]);
        assertArrayEquals(ranks, (long[]) result.args[6]);
    }

    @Test
    public void leaderboardLoadsRankTheSubmittedScores() {
        launch();
        signInAs("g-ann", "Ann");
        // Ann submits 500; Bob submits 1200 then 300 and keeps 1200, the higher one; Cy submits
        // 500 to this board and 9000 to another board that must not show up here.
        GooglePlayGamesService.updateLeaderboardScore("lb-gold", 500);
        signInAs("g-bob", "Bob");
        GooglePlayGamesService.updateLeaderboardScore("lb-gold", 1200);
        GooglePlayGamesService.updateLeaderboardScore("lb-gold", 300);
        signInAs("g-cy", "Cy");
        GooglePlayGamesService.updateLeaderboardScore("lb-gold", 500);
        GooglePlayGamesService.updateLeaderboardScore("lb-other", 9000);

        // The top two of lb-gold are Bob at 1200 with rank 1 and Ann at 500 with rank 2; the local
        // id is Cy's, the player signed in last, and 1200 is formatted with a thousands separator.
        GooglePlayGamesService.getTopLeaderboardScores("lb-gold", "top", 2, false, 2);
        assertScores(lastResult(), "top", "g-cy", new String[] {"Bob", "Ann"}, new String[] {"g-bob", "g-ann"},
                new long[] {1200, 500}, new String[] {"1,200", "500"}, new long[] {1, 2});

        // A centred load of one score around Cy returns only Cy, ranked 2 because the tied 500s
        // share a rank.
        GooglePlayGamesService.getCenteredLeaderboardScores("lb-gold", "mine", 2, true, 1);
        assertScores(lastResult(), "mine", "g-cy", new String[] {"Cy"}, new String[] {"g-cy"},
                new long[] {500}, new String[] {"500"}, new long[] {2});
        GooglePlayGamesService.getMoreScoresForBufferId("mine", 2, 1); // previous page
        // The earlier page is added in front, so buffer "mine" now holds all three lb-gold scores
        // in rank order, the two 500s both ranked 2.
        assertScores(lastResult(), "mine", "g-cy", new String[] {"Bob", "Ann", "Cy"}, new String[] {"g-bob", "g-ann", "g-cy"},
                new long[] {1200, 500, 500}, new String[] {"1,200", "500", "500"}, new long[] {1, 2, 2});

        GooglePlayGamesService.getMoreScoresForBufferId("top", 5, 0); // next page
        // Buffer "top" grows from 2 to all 3 lb-gold scores, and the lb-other score still stays
        // out.
        assertEquals(3, ((long[]) lastResult().args[4]).length);
        // A buffer id never loaded produces no report: the count stays at 4, one for each earlier
        // load.
        GooglePlayGamesService.getMoreScoresForBufferId("never-loaded", 5, 0);
        Game.settle();
        Game.settle();
        assertEquals(4, calls("onLeaderboardResult").size());
    }

    @Test
    public void videoCaptureStateChangesReachTheGame() {
        ShadowActivity activity = launch();
        // Support follows the capture property, read on each call and not only at launch.
        assertFalse(GooglePlayGamesService.isVideoRecordingSupported());
        System.setProperty("playgames.capture.supported", "true");
        assertTrue(GooglePlayGamesService.isVideoRecordingSupported());

        // Starting a recording opens the capture overlay with CAPTURE_INTENT_REQUEST_CODE; overlay
        // states then reach native code as reportRecordingChange on the GL thread.
        GooglePlayGamesService.startVideoRecording();
        Game.settle();
        ShadowActivity.IntentForResult overlay = activity.getNextStartedActivityForResult();
        assertEquals(GooglePlayGamesService.CAPTURE_INTENT_REQUEST_CODE, overlay.requestCode);
        Games.Videos.overlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STARTED);
        Games.Videos.overlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_DISMISSED);
        Game.settle();
        assertEquals(true, calls("reportRecordingChange").get(0).args[0]);
        assertEquals(false, calls("reportRecordingChange").get(1).args[0]);
        assertEquals("GLThread", calls("reportRecordingChange").get(1).thread);

        // After sign-out capture is unsupported, even though the property still says true.
        GooglePlayGamesService.signOut();
        assertFalse(GooglePlayGamesService.isVideoRecordingSupported());
    }

    @Test
    public void onlyAStartedCaptureIsReportedAsRecording() {
        launch();
        GooglePlayGamesService.startVideoRecording();
        Games.Videos.overlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_SHOWN);
        Games.Videos.overlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STARTED);
        Games.Videos.overlayStateChanged(Videos.CAPTURE_OVERLAY_STATE_CAPTURE_STOPPED);
        Game.settle();
        List<NativeGame.Call> changes = calls("reportRecordingChange");
        assertEquals(3, changes.size());
        assertEquals(false, changes.get(0).args[0]);
        assertEquals(true, changes.get(1).args[0]);
        assertEquals(false, changes.get(2).args[0]);
    }
}
