/*
 * Stand-in for the native game's side of AppCenterService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.netgameskit.external.appcenter.AppCenterService")
public class ShadowAppCenterService {
    @Implementation
    protected static void setupNativeCrashesListener(String crashesDirectory) {
        NativeGame.record("AppCenterService", "setupNativeCrashesListener", crashesDirectory);
    }

    @Implementation
    protected static String getCrashLog() {
        NativeGame.record("AppCenterService", "getCrashLog");
        return "";
    }
}
