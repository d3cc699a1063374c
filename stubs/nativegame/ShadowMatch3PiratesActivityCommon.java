/*
 * Stand-in for the native game's side of Match3PiratesActivityCommon: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.match3pirates.common.Match3PiratesActivityCommon")
public class ShadowMatch3PiratesActivityCommon extends ShadowOutplayActivity {
    @Implementation
    protected static void setUpBreakpad(String dumpLogsPath) {
        NativeGame.record("Match3PiratesActivityCommon", "setUpBreakpad", dumpLogsPath);
    }
}
