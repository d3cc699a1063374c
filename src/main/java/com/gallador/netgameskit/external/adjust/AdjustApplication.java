/*
 * Application subclass that installs multidex while attaching, stores itself in a static field,
 * and registers a tracking service with the shared ServicesManager once per process.
 */
package com.gallador.netgameskit.external.adjust;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.gallador.ogk.ServicesManager;

public class AdjustApplication extends MultiDexApplication
{
    public static AdjustApplication instance;

    @Override
    public void attachBaseContext(Context base)
    {
        MultiDex.install(this);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The instance field stays null until super.onCreate has run.
        instance = this;
        ServicesManager sm = ServicesManager.getInstance();
        sm.addService(new AdjustTrackingService());
    }
}
