/*
 * Stand-in for the native game's side of ZendeskSupportService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.zendesk.ZendeskSupportService")
public class ShadowZendeskSupportService {
    @Implementation
    protected static void nativeIncrementNotificationCounter() {
        NativeGame.record("ZendeskSupportService", "nativeIncrementNotificationCounter");
    }
}
