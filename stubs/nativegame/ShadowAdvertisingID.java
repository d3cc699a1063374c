/*
 * Stand-in for the native game's side of AdvertisingID: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.utils.advertisingid.AdvertisingID")
public class ShadowAdvertisingID {
    @Implementation
    protected static void nativeOnInfoLoaded() {
        NativeGame.record("AdvertisingID", "nativeOnInfoLoaded");
    }
}
