/*
 * Wraps the Adjust attribution SDK as a service held by ServicesManager. The static
 * setTokenEnvironmentAndSecret looks up the registered instance, starts the SDK, then reloads
 * attribution saved in SharedPreferences and, if a tracker token was stored, reports it to native
 * code as restored. Later attribution callbacks from Adjust are saved to the same file and
 * reported as fresh, both reports running on the GL thread. The static tracking methods need init
 * to have run first and throw IllegalStateException otherwise; the same initialized flag gates
 * pause and resume forwarding.
 */
package com.gallador.netgameskit.external.adjust;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.gallador.ogk.ActivityLocator;
import com.gallador.ogk.Service;
import com.gallador.ogk.ServicesManager;
import com.gallador.ogk.ThreadHelper;

public class AdjustTrackingService extends Service implements OnAttributionChangedListener {

    /**
     * Carries the five numbers passed unchanged to AdjustConfig.setAppSecret in init; a null
     * AppSecret skips that call.
     */
    public static class AppSecret {
        public long secretId;
        public long info1;
        public long info2;
        public long info3;
        public long info4;
    }

    public static final String LOG_TAG = "AdjustTrackingService";
    /**
     * Private preferences file shared by loadAttributionData and saveAttributionData, which use
     * the same six keys.
     */
    public final String PREFS_FILE = "AdjustInfo";

    /**
     * Only these two values are accepted by setTokenEnvironmentAndSecret; any other int makes it
     * throw before the service is touched.
     */
    public static final int ADJUST_ENVIRONMENT_SANDBOX      = 0;
    public static final int ADJUST_ENVIRONMENT_PRODUCTION   = 1;

    /**
     * Set only by init and never cleared; read by the static tracking methods and by onPause and
     * onResume.
     */
    public boolean initialized = false;

    public static AdjustTrackingService.AppSecret createAppSecret(long secretId, long info1, long info2, long info3, long info4){
        AppSecret appSecret = new AppSecret();

        appSecret.secretId = secretId;
        appSecret.info1 = info1;
        appSecret.info2 = info2;
        appSecret.info3 = info3;
        appSecret.info4 = info4;

        return appSecret;
    }

    public static void setTokenEnvironmentAndSecret(String token, int environment, AppSecret appSecret) {
        String adjustEnvironment;

        // Example: environment 1 selects AdjustConfig.ENVIRONMENT_PRODUCTION, while 2 throws
        // IllegalArgumentException.
        switch (environment){
            case ADJUST_ENVIRONMENT_SANDBOX:{
                adjustEnvironment = AdjustConfig.ENVIRONMENT_SANDBOX;
                break;
            }
            case ADJUST_ENVIRONMENT_PRODUCTION:{
                adjustEnvironment = AdjustConfig.ENVIRONMENT_PRODUCTION;
                break;
            }
            default:
                throw new IllegalArgumentException("environment is invalid");
        }

        // The instance must already be registered with ServicesManager; this method does not
        // create one.
        AdjustTrackingService adjustTrackingService = ServicesManager.instance.getService(AdjustTrackingService.class);
        adjustTrackingService.init(token, adjustEnvironment, appSecret);

        // A blank attribution is filled from preferences; if nothing was saved before,
        // trackerToken stays null and nothing is reported.
        AdjustAttribution attributionData = new AdjustAttribution();
        adjustTrackingService.loadAttributionData(attributionData);
        if (attributionData.trackerToken != null)
            adjustTrackingService.reportAttributionData(attributionData, true);
    }

    public static void trackEvent(String token) {
        AdjustTrackingService adjustTrackingService = ServicesManager.instance.getService(AdjustTrackingService.class);

        // Checks both registration and init, so an event sent before setTokenEnvironmentAndSecret
        // throws instead of reaching an unstarted SDK.
        if (adjustTrackingService == null || !adjustTrackingService.isInitialized())
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");

        Adjust.trackEvent(new AdjustEvent(token));
    }

    public static void trackPushNoteToken(String pushToken) {
        AdjustTrackingService adjustTrackingService = ServicesManager.instance.getService(AdjustTrackingService.class);
        if(adjustTrackingService == null || !adjustTrackingService.isInitialized())
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");
        Adjust.setPushToken(pushToken, ActivityLocator.getAppContext());
    }

    public static void trackRevenueEvent(String eventToken, String orderId, double revenueCents, String currencyCode) {
        AdjustTrackingService adjustTrackingService = ServicesManager.instance.getService(AdjustTrackingService.class);

        if (adjustTrackingService == null || !adjustTrackingService.isInitialized())
            throw new IllegalStateException("AdjustTrackingService has not been initialized yet.");

        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(revenueCents, currencyCode);
        Adjust.trackEvent(event);
    }

    public AdjustTrackingService() {

    }

    public void init(String token, String environment, AppSecret appSecret) {
        // Uses the application context and registers this object so Adjust calls
        // onAttributionChanged when attribution arrives.
        AdjustConfig config = new AdjustConfig(ActivityLocator.getAppContext(), token, environment);
        config.setOnAttributionChangedListener(this);
        config.setLogLevel(LogLevel.VERBOSE);

        if(appSecret != null)
            config.setAppSecret(appSecret.secretId, appSecret.info1, appSecret.info2, appSecret.info3, appSecret.info4);

        // Adjust.onResume is called directly here because the service's own onResume only forwards
        // once initialized is true, which is set after this point.
        Adjust.onCreate(config);
        Adjust.onResume();

        initialized = true;
    }

    public boolean isInitialized(){
        return initialized;
    }

    public void loadAttributionData(AdjustAttribution attribution) {
        // Needs ActivityLocator.activity to be non-null; keys missing from the file come back as
        // null.
        SharedPreferences prefs = ActivityLocator.activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        attribution.trackerToken = prefs.getString("trackerToken", null);
        attribution.trackerName = prefs.getString("trackerName", null);
        attribution.network = prefs.getString("network", null);
        attribution.campaign = prefs.getString("campaign", null);
        attribution.adgroup = prefs.getString("adgroup", null);
        attribution.creative = prefs.getString("creative", null);
    }

    @Override
    public void onAttributionChanged(AdjustAttribution attr)
    {
        Log.d(LOG_TAG, "Adjust attribution received");

        // Saving needs the activity for SharedPreferences; with no activity the callback is
        // dropped, neither stored nor reported.
        if(ActivityLocator.activity != null){
            saveAttributionData(attr);
            // false marks this as new data, unlike the true used when replaying stored values
            // during setup.
            reportAttributionData(attr, false);
        }
    }

    @Override
    public void onPause() {
        if(initialized)
            Adjust.onPause();
    }

    @Override
    public void onResume() {
        if(initialized)
            Adjust.onResume();
    }

    public void reportAttributionData(AdjustAttribution attribution, final boolean restoredData) {
        // Fields are copied now, in the fixed order token, name, network, campaign, adgroup,
        // creative, which is the order the native side receives.
        final String[] data = new String[]{
                attribution.trackerToken,
                attribution.trackerName,
                attribution.network,
                attribution.campaign,
                attribution.adgroup,
                attribution.creative
        };

        Runnable reportAttributionRunnable = new Runnable() {
            @Override
            public void run() {
                reportTrackingResult(data, restoredData);
            }
        };

        // The native report runs on the GL thread via ThreadHelper, not on the thread that
        // delivered the attribution.
        ThreadHelper.impl.callOnGLThread(reportAttributionRunnable);
    }

    public void saveAttributionData(AdjustAttribution attribution) {
        SharedPreferences prefs = ActivityLocator.activity.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("trackerToken", attribution.trackerToken);
        editor.putString("trackerName", attribution.trackerName);
        editor.putString("network", attribution.network);
        editor.putString("campaign", attribution.campaign);
        editor.putString("adgroup", attribution.adgroup);
        editor.putString("creative", attribution.creative);
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later loadAttributionData in the same process sees the new values.
        editor.apply();
    }

    private native void reportTrackingResult(String[] data, boolean restoredData);
}
