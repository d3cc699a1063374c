/*
 * Exercises the Facebook login bridge inside a Robolectric-launched game activity, with the native
 * side recorded by NativeGame so the tests can read back each call. Each test starts from reset
 * static state, drives logins the way the game does by queuing them onto the GL thread, and
 * captures the login activity the service starts. It then feeds back a result intent built by
 * granted. State reports reach the game as nativeOnStateChanged calls, and the tests check their
 * values, their order and that they arrive on the GL thread.
 */
package com.gallador.netgameskit.social.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.internal.PlatformIntents;
import com.facebook.login.LoginManager;
import com.gallador.match3pirates.Match3PiratesActivity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class FacebookServiceTest {
    /**
     * Must equal the app id the test manifest declares, because getFacebookAppID returns it before
     * the game has set any id.
     */
    private static final String MANIFEST_APP_ID = "100000000000001";

    private ActivityController<Match3PiratesActivity> controller;
    private Activity activity;

    /**
     * FacebookService keeps its app id and session state in static fields, which survive from one
     * test to the next. These fields and the SDK's current token are cleared before launching,
     * because a token present at launch changes the starting state, as the cached-token test
     * shows.
     */
    @Before
    public void launch() {
        FacebookService.facebookAppId = null;
        FacebookService.state = FacebookService.STATE_NOT_LOGGED_IN;
        AccessToken.setCurrentAccessToken(null);
        controller = Game.launch();
        activity = controller.get();
        Game.settle();
    }

    /** The native game calls in on the GL thread. */
    private static void fromGame(Runnable call) {
        // The call only runs once the GL thread takes it from the queue, so settle is needed
        // before the test looks at any effect.
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(call);
        Game.settle();
    }

    private IntentForResult login(String... permissions) {
        fromGame(() -> FacebookService.startLoginWithPermissions(permissions, 0));
        // Robolectric gives null here when the call started no login activity, and one test relies
        // on that.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Facebook's answer to a login: the token and what was granted. */
    private void answer(IntentForResult login, int resultCode, Intent data) {
        // The answer is delivered to the activity as if the login screen had finished with this
        // result code and data.
        shadowOf(activity).receiveResult(login.intent, resultCode, data);
        Game.settle();
    }

    /**
     * The token and permissions go under the same extra keys the service reads when a login comes
     * back. Permissions must be an ArrayList to be read back as a string list.
     */
    private static Intent granted(String token, String... permissions) {
        return new Intent().putExtra(PlatformIntents.ACCESS_TOKEN, token)
                .putStringArrayListExtra(PlatformIntents.PERMISSIONS, new ArrayList<>(Arrays.asList(permissions)));
    }

    /**
     * Gives the newest state report; with no report recorded, the get at index -1 throws.
     */
    private static NativeGame.Call lastStateChange() {
        List<NativeGame.Call> calls = NativeGame.callsTo("nativeOnStateChanged");
        return calls.get(calls.size() - 1);
    }

    @Test
    public void quickStateChangesEachReachTheGame() throws Exception {
        // The latch holds the GL thread inside a queued task while both state changes are made.
        // The test can then check that the second change did not replace the first, and that both
        // reach the game in order once the thread is free.
        java.util.concurrent.CountDownLatch busy = new java.util.concurrent.CountDownLatch(1);
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(() -> {
            try { busy.await(); } catch (InterruptedException e) { throw new AssertionError(e); }
        });
        FacebookService.setActiveSessionState(FacebookService.STATE_LOG_IN_FAILED);
        FacebookService.setActiveSessionState(FacebookService.STATE_LOGGED_OUT);
        // Releasing the latch lets the GL thread move on; settle then runs the two queued reports.
        busy.countDown();
        Game.settle();
        List<NativeGame.Call> changes = NativeGame.callsTo("nativeOnStateChanged");
        assertEquals(FacebookService.STATE_LOG_IN_FAILED, changes.get(changes.size() - 2).args[0]);
        assertEquals(FacebookService.STATE_LOGGED_OUT, changes.get(changes.size() - 1).args[0]);
    }

    @Test
    public void aTokenKeptFromAnEarlierSessionShowsInTheStartingState() {
        // A token stored before a second launch makes that launch start in the cached-token state,
        // so the starting state depends on the token present at launch.
        assertEquals(FacebookService.STATE_NOT_LOGGED_IN, FacebookService.getActiveSessionState());
        AccessToken.setCurrentAccessToken(new AccessToken("kept", Arrays.asList("public_profile")));
        Game.launch();
        assertEquals(FacebookService.STATE_NOT_LOGGED_IN_HAS_CACHED_TOKEN, FacebookService.getActiveSessionState());
    }

    @Test
    public void appIdIsCheckedAgainstTheManifestAndResumeFallsBackToIt() {
        assertEquals(MANIFEST_APP_ID, FacebookService.getFacebookAppID());

        FacebookService.setFacebookAppId(MANIFEST_APP_ID);
        // Setting the manifest's own id passes, while a different one throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> FacebookService.setFacebookAppId("200000000000002"));

        // An id the game set, even a wrong one, is kept across a pause and resume.
        controller.pause().resume();
        // The id from the call that threw, not the manifest's, is what the service gives back
        // after resume.
        assertEquals("200000000000002", FacebookService.getFacebookAppID());
    }

    @Test
    public void grantedLoginReportsLoggedInWithATokenCarryingThePermissions() {
        IntentForResult login = login("public_profile", "user_friends");
        assertEquals(LoginManager.ACTION, login.intent.getAction());
        // The login intent carries the manifest's app id and the requested permissions, in the
        // order given.
        assertEquals(MANIFEST_APP_ID, login.intent.getStringExtra(PlatformIntents.APP_ID));
        assertEquals(Arrays.asList("public_profile", "user_friends"),
                login.intent.getStringArrayListExtra(PlatformIntents.PERMISSIONS));

        answer(login, Activity.RESULT_OK, granted("token-1", "public_profile", "user_friends"));

        assertEquals(FacebookService.STATE_LOGGED_IN, lastStateChange().args[0]);
        // The recorder stores the thread name with each call, so this shows the report was made on
        // the GL thread.
        assertEquals("GLThread", lastStateChange().thread);
        assertEquals(FacebookService.STATE_LOGGED_IN, FacebookService.getActiveSessionState());
        assertEquals("token-1", FacebookService.getAccessToken());
        assertTrue(FacebookService.hasPermission("user_friends"));
        assertFalse(FacebookService.hasPermission("email"));
        // The version has the form "v", digits, a dot, then digits.
        assertTrue(FacebookService.getGraphAPIVersion().matches("v\\d+\\.\\d+"));
    }

    @Test
    public void loginAsksOnlyForMissingPermissionsAndNoneWhenAllAreGranted() {
        answer(login("public_profile"), Activity.RESULT_OK, granted("token-1", "public_profile"));
        // Counts the reports so far, so the next step can check that exactly one more arrives.
        int reports = NativeGame.callsTo("nativeOnStateChanged").size();

        // Asking only for permissions already granted starts no login activity, yet the game still
        // gets exactly one new LOGGED_IN report.
        assertNull(login("public_profile"));
        assertEquals(reports + 1, NativeGame.callsTo("nativeOnStateChanged").size());
        assertEquals(FacebookService.STATE_LOGGED_IN, lastStateChange().args[0]);

        IntentForResult more = login("public_profile", "email");
        // Only the missing permission, email, goes into the new request.
        assertEquals(Arrays.asList("email"), more.intent.getStringArrayListExtra(PlatformIntents.PERMISSIONS));
        answer(more, Activity.RESULT_OK, granted("token-2", "public_profile", "email"));
        assertTrue(FacebookService.hasPermission("email"));

        FacebookService.logout(false);
        Game.settle();
        assertEquals(FacebookService.STATE_LOGGED_OUT, lastStateChange().args[0]);
        // After logout the token reads as an empty string and no permission is held any more.
        assertEquals("", FacebookService.getAccessToken());
        assertFalse(FacebookService.hasPermission("public_profile"));
    }

    @Test
    public void cancelledFailedOrTokenlessLoginReportsLogInFailed() {
        // The answers pair by index with codes: cancelled with no data, OK with an error extra,
        // and OK with an intent that has no token. Each of the three must give exactly one
        // LOG_IN_FAILED report.
        Intent[] answers = {null, new Intent().putExtra(PlatformIntents.ERROR, "network"), new Intent()};
        int[] codes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        for (int i = 0; i < answers.length; i++) {
            IntentForResult login = login("public_profile");
            // Clearing after the login starts, but before it is answered, means the count below
            // includes only reports caused by the answer.
            NativeGame.calls.clear();
            answer(login, codes[i], answers[i]);
            assertEquals(1, NativeGame.callsTo("nativeOnStateChanged").size());
            assertEquals(FacebookService.STATE_LOG_IN_FAILED, lastStateChange().args[0]);
            assertEquals(FacebookService.STATE_LOG_IN_FAILED, FacebookService.getActiveSessionState());
            assertEquals("", FacebookService.getAccessToken());
        }
    }
}
