/*
 * Stand-in for the native game's side of ConnectivityService: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.gallador.cocoskit.services.connectivity.ConnectivityService")
public class ShadowConnectivityService extends org.robolectric.shadows.ShadowBroadcastReceiver {
    @Implementation
    protected int onNetworkStatusChanged(int connectionStatus) {
        NativeGame.record("ConnectivityService", "onNetworkStatusChanged", connectionStatus);
        return 0;
    }
}
