/*
 * Stand-in for Google Play services' advertising id client (com.google.android.gms.ads.identifier),
 * reached through the Play services app, which this host lacks. The stand-in device keeps, per
 * install, an id made on first use and a limit-ad-tracking setting; a device without Play services
 * fails the lookup. The setters are the device's part, done by a test or the start example.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public final class AdvertisingIdClient {
    private static final String ID = "id", LIMIT = "limitAdTracking", MISSING = "playServicesMissing";

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() { return id; }
        public boolean isLimitAdTrackingEnabled() { return limitAdTracking; }
    }

    private AdvertisingIdClient() {}

    /** Blocks, so as with the real client it may not be called on the main thread. */
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        if (Looper.myLooper() == Looper.getMainLooper())
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        if (device(context).getBoolean(MISSING, false))
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        return new Info(deviceId(context), device(context).getBoolean(LIMIT, false));
    }

    /** The id this install has on the device. */
    public static synchronized String deviceId(Context context) {
        String id = device(context).getString(ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            device(context).edit().putString(ID, id).commit();
        }
        return id;
    }

    public static void setLimitAdTracking(Context context, boolean limit) {
        device(context).edit().putBoolean(LIMIT, limit).commit();
    }

    public static void setPlayServicesMissing(Context context, boolean missing) {
        device(context).edit().putBoolean(MISSING, missing).commit();
    }

    private static SharedPreferences device(Context context) {
        return context.getSharedPreferences("device_ads_identifier", Context.MODE_PRIVATE);
    }
}
