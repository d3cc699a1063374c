/*
 * Fetches the device's Google advertising ID info once on a background thread, caches it in a
 * static field and tells native code when the lookup has finished. init starts the lookup, and its
 * result reaches saveAdClient on the main thread. That result is null if any caught exception
 * occurred. saveAdClient stores it and then calls nativeOnInfoLoaded, so native code can read the
 * cached value through getAdvertisingID.
 */
package com.gallador.cocoskit.utils.advertisingid;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.gallador.ogk.ActivityLocator;

import java.io.IOException;

public class AdvertisingID
{
    /**
     * Null before the lookup finishes and after a failed one.
     */
    static public AdvertisingIdClient.Info adClientInfo = null;
    static public final String LOG_TAG = "AdvertisingID";

    static public String getAdvertisingID()
    {
        // Returns an empty string in three cases: no info yet, a failed lookup, or the user has
        // limited ad tracking. Only otherwise is the ID itself returned.
        return adClientInfo != null
                ? (adClientInfo.isLimitAdTrackingEnabled() ? "" : adClientInfo.getId())
                : "";
    }

    static public void init()
    {
        new AsyncTask<Void, Void, AdvertisingIdClient.Info>()
        {
            @Override
            public AdvertisingIdClient.Info doInBackground(Void... params)
            {
                AdvertisingIdClient.Info adInfo = null;

                try
                {
                    Log.d(LOG_TAG, "Trying to get Advertising Client");
                    // This is a blocking call, so it runs in doInBackground instead of on the main
                    // thread.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ActivityLocator.activity);
                }
                catch (IOException e)
                {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: IOException");
                    e.printStackTrace();
                }
                catch (IllegalStateException e)
                {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: IllegalStateException");
                    e.printStackTrace();
                }
                catch (GooglePlayServicesNotAvailableException e)
                {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: GooglePlayServicesNotAvailableException");
                    e.printStackTrace();
                }
                catch (GooglePlayServicesRepairableException e)
                {
                    Log.d(LOG_TAG, "Trying to get Advertising Client: GooglePlayServicesRepairableException");
                    e.printStackTrace();
                }

                // This is null when any of the four caught exceptions occurred. It is still passed
                // on so that native code learns the lookup has ended.
                return adInfo;
            }

            @Override
            public void onPostExecute(final AdvertisingIdClient.Info adInfo)
            {
                saveAdClient(adInfo);
            }
        }.execute();
    }

    public static void saveAdClient(AdvertisingIdClient.Info adInfo)
    {
        adClientInfo = adInfo;
        // The field is assigned first, so a getAdvertisingID call made from the native callback
        // sees the new value.
        nativeOnInfoLoaded();
    }

    public static native void nativeOnInfoLoaded();
}
