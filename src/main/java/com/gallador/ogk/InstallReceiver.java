/*
 * Forwards each received broadcast to the receiver classes named in the app's manifest metadata
 * under keys ending Receiver1, Receiver2 and so on, creating a fresh instance of each. Every
 * failure is logged and skipped.
 */
package com.gallador.ogk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class InstallReceiver extends BroadcastReceiver {
    public String getPackageName(final Context context) {
        return context.getPackageName();
    }
    /**
     * Any failure, including an app with no metadata bundle, is swallowed and gives null.
     */
    public String getMetadata(final Context context, final String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(getPackageName(context), PackageManager.GET_META_DATA);
            return ai.metaData.getString(key);
        }
        catch (Exception e) {
        }
        return null;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        int cur = 1;
        while(true) {
            final String currentReceiverKey = String.format("com.gallador.ogk.InstallReceiver.Receiver%d", cur);
            final String className = getMetadata(context, currentReceiverKey);
            // The counter advances before the check, so keys are tried as 1, 2, 3 and so on.
            cur++;
            // The scan stops at the first missing key; with Receiver1 and Receiver3 defined, only
            // Receiver1 is notified.
            if (className == null) {
                break;
            }

            try {
                @SuppressWarnings("unchecked")
                        Class<BroadcastReceiver> clazz = (Class<BroadcastReceiver>) Class.forName(className);
                // newInstance needs an accessible no-argument constructor; otherwise one of the
                // catches below logs the class and the loop goes on.
                BroadcastReceiver receiver = clazz.newInstance();
                receiver.onReceive(context, intent);
                Log.d("InstallReceiver", String.format("Class %s notified of install intent", className));
            } catch (ClassNotFoundException e) {
                Log.e("InstallReceiver", String.format("Class %s could not be loaded.", className));
            } catch (InstantiationException e) {
                Log.e("InstallReceiver", String.format("Class %s could not be constructed", className));
            } catch (IllegalAccessException e) {
                Log.e("InstallReceiver", String.format("Class %s has private constructor", className));
            } catch (Exception e) {
                Log.e("InstallReceiver", String.format("Unknown exception encountered when trying to notify %s", className));
            }
        }
    }
}
