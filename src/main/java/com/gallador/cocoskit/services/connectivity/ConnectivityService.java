/*
 * Maps Android's active network to an integer status for native code, either on demand or whenever
 * this receiver gets a broadcast. On a broadcast it ignores the intent's contents and reads the
 * current active network instead. It converts that with the same mapping the on-demand query uses,
 * then hands the result to the native onNetworkStatusChanged on the GL thread.
 */
package com.gallador.cocoskit.services.connectivity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.ThreadHelper;

public class ConnectivityService extends BroadcastReceiver {
    /**
     * A null or not-connected network gives 1. A connected Wi-Fi network gives 3 and a connected
     * mobile network gives 2. Any other connected type falls through to 0.
     */
    public static int convertToNativeConnectionStatus(NetworkInfo info) {
        if (info == null || info.getState() != NetworkInfo.State.CONNECTED) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 3;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return 2;
        }
        return 0;
    }

    public static int updateConnectionStatus() {
        // Dereferences ActivityLocator.activity without a check, so the activity must be set
        // before this is called.
        return convertToNativeConnectionStatus(((ConnectivityManager) ActivityLocator.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
    }

    public void onReceive(Context context, Intent intent) {
        Activity activity = ActivityLocator.activity;
        if (activity != null) {
            // The status is computed on the receiving thread and captured in a final local, so the
            // GL-thread call gets the value read when the broadcast arrived.
            final int nativeConnectionStatus = convertToNativeConnectionStatus(((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo());
            ThreadHelper.impl.callOnGLThread(new Runnable() {
                public void run() {
                    onNetworkStatusChanged(nativeConnectionStatus);
                }
            });
        }
    }

    public native int onNetworkStatusChanged(int connectionStatus);
}
