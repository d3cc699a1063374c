/*
 * Holds the activity setup that subclasses such as Match3PiratesActivity share: the splash layout,
 * portrait orientation, and the Facebook and S3 services registered by startServices, which a
 * subclass keeps by calling super.startServices() before adding its own.
 */
package com.gallador.match3pirates.common;

import com.gallador.cocoskit.OutplayActivity;
import com.gallador.cocoskit.services.aws.S3InterfaceService;
import com.gallador.netgameskit.social.facebook.FacebookService;
import com.gallador.ogk.ServicesManager;

public class Match3PiratesActivityCommon extends OutplayActivity {

    @Override
    public int getResourceForSplashScreen() {
        return R.layout.splash_layout;
    }

    @Override
    public void startServices(){
        ServicesManager servicesManager = ServicesManager.instance;
        servicesManager.addService(new FacebookService());
        servicesManager.addService(new S3InterfaceService());
    }

    /**
     * Declared native, so a loaded native library must supply it before any call, or Java throws
     * UnsatisfiedLinkError.
     */
    public static native void setUpBreakpad(String dumpLogsPath);

    @Override
    public int getOrientation() {
        return ORIENTATION_PORTRAIT;
    }
}
