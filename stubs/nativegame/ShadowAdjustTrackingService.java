/*
 * Stand-in for the native game's side of AdjustTrackingService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.netgameskit.external.adjust.AdjustTrackingService")
public class ShadowAdjustTrackingService {
    @Implementation
    protected void reportTrackingResult(String[] data, boolean restoredData) {
        NativeGame.record("AdjustTrackingService", "reportTrackingResult", data, restoredData);
    }
}
