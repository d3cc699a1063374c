/*
 * Stand-in for the native game's side of WebViewAndroid: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.nativeui.WebViewAndroid")
public class ShadowWebViewAndroid {
    @Implementation
    protected static void webViewHasLoadedCallback() {
        NativeGame.record("WebViewAndroid", "webViewHasLoadedCallback");
    }

    @Implementation
    protected static boolean nativeHandleURL(String url) {
        NativeGame.record("WebViewAndroid", "nativeHandleURL", url);
        return false;
    }
}
