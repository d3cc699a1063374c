/*
 * Stand-in for the native game's side of OutplayActivity: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Extends ShadowActivity, so Robolectric's usual Activity shadowing still applies beyond these
 * three methods.
 */
@Implements(className = "com.gallador.cocoskit.OutplayActivity")
public class ShadowOutplayActivity extends org.robolectric.shadows.ShadowActivity {
    @Implementation
    protected void setJNIAndActivity(Object connectionUtilsInAndroid) {
        NativeGame.record("OutplayActivity", "setJNIAndActivity", connectionUtilsInAndroid);
    }

    @Implementation
    protected void nativeTrimMemory() {
        NativeGame.record("OutplayActivity", "nativeTrimMemory");
    }

    @Implementation
    protected void reportUrl(String openUrl) {
        NativeGame.record("OutplayActivity", "reportUrl", openUrl);
    }
}
