/*
 * Stand-in for the native game's side of LocalNotification: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.localnotification.LocalNotification")
public class ShadowLocalNotification {
    @Implementation
    protected static void didReceiveLocalNotification(String metadata) {
        NativeGame.record("LocalNotification", "didReceiveLocalNotification", metadata);
    }
}
