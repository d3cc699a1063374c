/*
 * Stand-in for the native game's side of UtilityDialogs: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.nativeui.UtilityDialogs")
public class ShadowUtilityDialogs {
    @Implementation
    protected static void onResult(boolean gotTheResult) {
        NativeGame.record("UtilityDialogs", "onResult", gotTheResult);
    }
}
