/*
 * Opens native dialogs through UtilityDialogs and reads the answers back from the native onResult
 * calls: a confirmation reports true for its positive button and false for its negative one, while
 * an info dialog reports nothing.
 */
package com.gallador.cocoskit.nativeui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class UtilityDialogsTest {
    private static AlertDialog shown() {
        // Dialogs appear only after the main looper idles, so it is idled before the latest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static List<Object> results() {
        // The first argument of each onResult call, in call order.
        return NativeGame.callsTo("onResult").stream().map(call -> call.args[0]).toList();
    }

    @Test
    public void confirmationAnswersAcceptAndCancel() {
        Game.launch();
        UtilityDialogs.showConfirmationDialog("Leave?", "Your crew waits", "Yes", "No");
        AlertDialog dialog = shown();
        assertEquals("Your crew waits", shadowOf(dialog).getMessage());
        assertEquals("Leave?", shadowOf(dialog).getTitle());
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // A click both answers and dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        UtilityDialogs.showConfirmationDialog("Leave?", "Your crew waits", "Yes", "No");
        shown().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two dialogs give two answers, accept then cancel.
        assertEquals(List.of(true, false), results());
    }

    @Test
    public void infoDialogHasOneOkButtonAndNoAnswer() {
        Game.launch();
        UtilityDialogs.showInfoDialog("Saved", "Progress kept");
        AlertDialog dialog = shown();
        assertEquals("Progress kept", shadowOf(dialog).getMessage());
        // The single button is the neutral one, labelled OK; the positive button has no text.
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        assertEquals(0, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().length());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Closing an info dialog sends no result to the game.
        assertEquals(List.of(), results());
    }
}
