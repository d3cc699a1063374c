/*
 * Stand-in for the native game's side of HockeyAppService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.hockeyapp.HockeyAppService")
public class ShadowHockeyAppService {
    @Implementation
    protected static String getCustomLog() {
        NativeGame.record("HockeyAppService", "getCustomLog");
        return "";
    }

    @Implementation
    protected static void setUpBreakpad(String filesDir, String versionPath) {
        NativeGame.record("HockeyAppService", "setUpBreakpad", filesDir, versionPath);
    }
}
