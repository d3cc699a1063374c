/*
 * Tests FacebookDialog the way the native game uses it. Each call runs on the GL thread through
 * fromGame and returns a dialog id. shown() takes the Intent the app then started for a result,
 * and answer() feeds back Facebook's reply and returns the last onDialogCompletes args, in the
 * form (id, error, recipients). The dialog counter is static, so launch resets it to 1 before
 * every test, and the first dialog in a test then gets id 2.
 */
package com.gallador.netgameskit.social.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.internal.PlatformIntents;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class FacebookDialogTest {
    private Activity activity;

    @Before
    public void launch() {
        // The counter lives for the whole process; resetting it here makes the first dialog in
        // each test return 2.
        FacebookDialog.dialogId = 1;
        activity = Game.launch().get();
        Game.settle();
    }

    /** The native game calls in on the GL thread and gets the dialog id back. */
    private static int fromGame(Callable<Integer> show) {
        // Queued onto the GL thread, and get waits up to 10 s there. A timeout, or an exception
        // thrown by show, becomes an AssertionError.
        FutureTask<Integer> call = new FutureTask<>(show);
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(call);
        try {
            return call.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The dialog Facebook was asked to show, once the app's queued work has run. */
    private IntentForResult shown() {
        Game.settle();
        // Takes the next started-for-result intent off the shadow's list, so a second call returns
        // the next dialog.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** Facebook's answer to the dialog, then what the game was told last. */
    private Object[] answer(IntentForResult dialog, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(dialog.intent, resultCode, data);
        Game.settle();
        List<NativeGame.Call> calls = NativeGame.callsTo("onDialogCompletes");
        // The last call is taken because several dialogs may have completed earlier in the same
        // test.
        return calls.get(calls.size() - 1).args;
    }

    /**
     * The RECIPIENTS extra of a result carries the list of people a request went to.
     */
    private static Intent sentTo(String... recipients) {
        return new Intent().putStringArrayListExtra(PlatformIntents.RECIPIENTS, new ArrayList<>(Arrays.asList(recipients)));
    }

    /**
     * A result carrying an ERROR extra is reported to the game as Error_Generic even with
     * RESULT_OK.
     */
    private static final Intent FAILED = new Intent().putExtra(PlatformIntents.ERROR, "network");

    @Test
    public void sentGameRequestReachesTheGameWithItsRecipients() {
        // Arguments 1 and 2 give the filter APP_USERS and action ASKFOR. The next test shows 2 and
        // 1 give APP_NON_USERS and SEND, and 0 and 0 set neither.
        int id = fromGame(() -> FacebookDialog.showGameRequest("Lives", "Send me a life", "life:1",
                new String[] {"friend-1", "friend-2"}, 1, 2));
        assertEquals(2, id);

        IntentForResult dialog = shown();
        assertEquals(GameRequestDialog.ACTION, dialog.intent.getAction());
        Bundle request = dialog.intent.getExtras();
        assertEquals("Lives", request.getString("title"));
        assertEquals("Send me a life", request.getString("message"));
        assertEquals("life:1", request.getString("data"));
        assertEquals("APP_USERS", request.getString("filters"));
        assertEquals("ASKFOR", request.getString("action_type"));
        assertEquals(Arrays.asList("friend-1", "friend-2"), request.getStringArrayList("to"));

        Object[] done = answer(dialog, Activity.RESULT_OK, sentTo("friend-1", "friend-2"));
        assertEquals(id, done[0]);
        assertEquals(FacebookDialog.Error_None, done[1]);
        assertArrayEquals(new String[] {"friend-1", "friend-2"}, (String[]) done[2]);
    }

    @Test
    public void gameRequestOptionsAndCancelErrorOrNoRecipients() {
        int id = fromGame(() -> FacebookDialog.showGameRequest("t", "m", "d", null, 2, 1));
        IntentForResult dialog = shown();
        assertEquals("APP_NON_USERS", dialog.intent.getStringExtra("filters"));
        assertEquals("SEND", dialog.intent.getStringExtra("action_type"));
        // Null recipients add no "to" extra at all.
        assertFalse(dialog.intent.hasExtra("to"));
        assertArrayEquals(new Object[] {id, FacebookDialog.Error_UserCancel, null},
                answer(dialog, Activity.RESULT_CANCELED, null));

        id = fromGame(() -> FacebookDialog.showGameRequest("t", "m", "d", null, 0, 0));
        dialog = shown();
        assertFalse(dialog.intent.hasExtra("filters"));
        assertFalse(dialog.intent.hasExtra("action_type"));
        assertArrayEquals(new Object[] {id, FacebookDialog.Error_Generic, null},
                answer(dialog, Activity.RESULT_OK, FAILED));

        id = fromGame(() -> FacebookDialog.showGameRequest("t", "m", "d", null, 0, 0));
        // An empty recipients list gives Error_None with null, not an empty array.
        assertArrayEquals(new Object[] {id, FacebookDialog.Error_None, null},
                answer(shown(), Activity.RESULT_OK, sentTo()));
    }

    @Test
    public void dialogsAskedInOneFrameAnswerUnderTheirOwnIds() {
        int[] ids = new int[2];
        // Both dialogs are asked for inside one GL event, and the 0 returned is only there to
        // satisfy Callable.
        fromGame(() -> {
            ids[0] = FacebookDialog.showGameRequest("a", "m", "d", null, 0, 0);
            ids[1] = FacebookDialog.showShare("t", "d", "https://example.com", "", "game:find", "chest", "game:chest");
            return 0;
        });
        IntentForResult one = shown(), other = shadowOf(activity).getNextStartedActivityForResult();
        // The start order of the two dialogs is not assumed; they are told apart by their action.
        IntentForResult request = GameRequestDialog.ACTION.equals(one.intent.getAction()) ? one : other;
        IntentForResult share = request == one ? other : one;
        // The answers come back in the opposite order to the requests, to show ids follow the
        // dialog and not the order of replies.
        assertEquals(ids[1], answer(share, Activity.RESULT_OK, new Intent())[0]);
        assertEquals(ids[0], answer(request, Activity.RESULT_OK, sentTo())[0]);
    }

    @Test
    public void sharedOpenGraphActionReachesTheGame() {
        int id = fromGame(() -> FacebookDialog.showShare("Level 12", "Cleared level 12", "https://example.com/l/12",
                "https://example.com/l/12.png", "game:clear", "level", "game:level"));
        assertEquals(2, id);

        IntentForResult dialog = shown();
        assertEquals(ShareDialog.ACTION, dialog.intent.getAction());
        // The share dialog is asked to open in WEB mode.
        assertEquals("WEB", dialog.intent.getStringExtra(PlatformIntents.MODE));
        assertEquals("level", dialog.intent.getStringExtra("preview_property_name"));
        Bundle action = dialog.intent.getBundleExtra("action");
        assertEquals("game:clear", action.getString("og:type"));
        // The object bundle is nested in the action under the preview property name, here "level".
        Bundle object = action.getBundle("level");
        assertEquals("Level 12", object.getString("og:title"));
        assertEquals("Cleared level 12", object.getString("og:description"));
        assertEquals("https://example.com/l/12", object.getString("og:url"));
        assertEquals("https://example.com/l/12.png", object.getString("og:image"));
        assertEquals("game:level", object.getString("og:type"));

        assertArrayEquals(new Object[] {id, FacebookDialog.Error_None, null},
                answer(dialog, Activity.RESULT_OK, new Intent()));
    }

    @Test
    public void cancelledOrFailedShareReachesTheGame() {
        // A cancel gives Error_UserCancel, and an ERROR extra with RESULT_OK gives Error_Generic;
        // neither reports recipients.
        int id = fromGame(() -> FacebookDialog.showShare("t", "d", "u", "i", "a", "o", "t"));
        assertArrayEquals(new Object[] {id, FacebookDialog.Error_UserCancel, null},
                answer(shown(), Activity.RESULT_CANCELED, null));
        id = fromGame(() -> FacebookDialog.showShare("t", "d", "u", "i", "a", "o", "t"));
        assertArrayEquals(new Object[] {id, FacebookDialog.Error_Generic, null},
                answer(shown(), Activity.RESULT_OK, FAILED));
    }
}
