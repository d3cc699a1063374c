/*
 * Stand-in for the native game's side of ShareHelper: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.util.ShareHelper")
public class ShadowShareHelper {
    @Implementation
    protected static void onShareLaunched() {
        NativeGame.record("ShareHelper", "onShareLaunched");
    }

    @Implementation
    protected static void onShareFailed(String reason) {
        NativeGame.record("ShareHelper", "onShareFailed", reason);
    }
}
