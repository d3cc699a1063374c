/*
 * Stand-in for the native game's side of PushNotificationDelegate: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs these instead of the named class's methods; cppInstance just goes to
 * NativeGame.record.
 */
@Implements(className = "com.gallador.cocoskit.services.pushnotifications.PushNotificationDelegate")
public class ShadowPushNotificationDelegate {
    @Implementation
    protected void didReceiveNotification(long cppInstance, String title, String message, String metadata, String platformData, int notificationId) {
        NativeGame.record("PushNotificationDelegate", "didReceiveNotification", cppInstance, title, message, metadata, platformData, notificationId);
    }

    @Implementation
    protected void didReceivePlatformToken(long cppInstance, String token) {
        NativeGame.record("PushNotificationDelegate", "didReceivePlatformToken", cppInstance, token);
    }
}
