/*
 * Stand-in for the native game's side of FacebookService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.netgameskit.social.facebook.FacebookService")
public class ShadowFacebookService {
    @Implementation
    protected static void nativeOnStateChanged(int state) {
        NativeGame.record("FacebookService", "nativeOnStateChanged", state);
    }
}
