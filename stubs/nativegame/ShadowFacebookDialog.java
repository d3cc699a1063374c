/*
 * Stand-in for the native game's side of FacebookDialog: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.netgameskit.social.facebook.FacebookDialog")
public class ShadowFacebookDialog {
    @Implementation
    protected static void onDialogCompletes(int dialogId, int errorCode, String[] recipients) {
        NativeGame.record("FacebookDialog", "onDialogCompletes", dialogId, errorCode, recipients);
    }
}
