/*
 * Checks that ConnectivityService turns each connectivity broadcast into an onNetworkStatusChanged
 * call on the GL thread. networkBecomes sets the shadow's active network, broadcasts
 * CONNECTIVITY_ACTION and idles the main looper so the receiver runs. The expected codes map no
 * network to 1, mobile to 2, WiFi to 3, ethernet to 0 and a WiFi network still connecting to 1.
 */
package com.gallador.cocoskit.services.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import nativegame.NativeGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void networkBecomes(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo network(int type, NetworkInfo.State state) {
        // Only type and state vary; each network has subtype 0 and is marked available.
        return ShadowNetworkInfo.newInstance(null, type, 0, true, state);
    }

    @Test
    public void connectivityChangesReachTheGameAsStatusCodes() {
        Game.launch();
        networkBecomes(null);
        networkBecomes(network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED));
        networkBecomes(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        networkBecomes(network(ConnectivityManager.TYPE_ETHERNET, NetworkInfo.State.CONNECTED));
        networkBecomes(network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING));
        // Settling delivers the GL-thread calls queued by all five broadcasts before they are
        // read.
        Game.settle();
        List<NativeGame.Call> calls = NativeGame.callsTo("onNetworkStatusChanged");
        assertEquals(List.of(1, 2, 3, 0, 1), calls.stream().map(call -> call.args[0]).toList());
        assertEquals("GLThread", calls.get(0).thread);
    }
}
