/*
 * Connects the FairBid mediation layer to the AppLovin SDK for interstitial, rewarded and banner
 * ads. onInit checks the sdk_key and trims the configured ad types to those with placements,
 * onStart builds the shared static AppLovinSdk, and performNetworkFetch then creates one cached-ad
 * object per request that also acts as the AppLovin listener. Each fetch returns a SettableFuture
 * that those listener callbacks complete with either the cached ad or a FetchFailure. show later
 * returns an AdDisplay whose event streams are fed by the same callbacks. Banners are created and
 * loaded on the UI thread and wrapped in a centering container whose width is capped at the screen
 * width.
 */
package com.fyber.fairbid.sdk.adcolony;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinErrorCodes;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.PlacementConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.inneractive.sdk.util.ContextHolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static com.fyber.fairbid.internal.Constants.AdType.REWARDED;

public final class ApplovinAdapter extends NetworkAdapter {
    /**
     * Static instance shared by all fetch paths and cached-ad constructors; it stays null until
     * onStart runs, so those paths depend on onStart having run first.
     */
    public static AppLovinSdk sdk = null;

    /**
     * Created on the first setGdprConsent call and kept for later calls, so the version check runs
     * once per adapter.
     */
    public AtomicBoolean gdprSupported;
    /**
     * Read by reflection from AppLovinSdk.VERSION so the class need not be linked here; it falls
     * back to "0" when the field cannot be read.
     */
    public static String sdkVersion = Utils.getStaticFieldValue("com.applovin.sdk.AppLovinSdk", "VERSION", "0");

    /**
     * Mutable set that onInit trims down to the types that have placements;
     * getAllAdTypeCapabilities returns a fresh full set and is not affected by this trimming.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.of(INTERSTITIAL, REWARDED, BANNER);

    /**
     * Returns the instance assigned in onStart, or null before that.
     */
    public static AppLovinSdk getSdk() {
        return sdk;
    }

    @Override
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Only checks that the sdk_key config value is non-empty; it does not check placements.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.applovin.adview.AppLovinInterstitialActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // Reports every type the adapter can handle, whatever the placement configuration holds.
        return EnumSet.of(INTERSTITIAL, REWARDED, BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        // Shows the raw sdk_key value, including "null" text if the key is absent.
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_applovin;
    }

    @Override
    public String getMarketingVersion() {
        return sdkVersion;
    }

    @Override
    public Network getNetwork() {
        return Network.APPLOVIN;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET);
    }

    @Override
    public boolean isOnBoard() {
        // Detects the SDK by class lookup, so the adapter can report absence without touching
        // AppLovin types.
        return Utils.isClassPresent("com.applovin.sdk.AppLovinSdk");
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        // A missing or empty key aborts initialisation before any placement checks.
        if (TextUtils.isEmpty(getConfiguration().getValue("sdk_key"))) {
            throw new ApplovinAdapter.ConfigurationError("Applovin SDK key is missing. Applovin SDK will not start.");
        }

        PlacementConfiguration placements = getConfiguration().placements;
        // Fails when the placement configuration reports nothing for the three supported types
        // taken together; the per-type checks below then drop each type that has no placements.
        if (!placements.hasPlacementsFor(REWARDED, INTERSTITIAL, BANNER)) {
            throw new NetworkAdapter.ConfigurationError("No placements for Applovin");
        }

        if (!placements.hasPlacementsFor(INTERSTITIAL)) {
            configuredAdTypes.remove(INTERSTITIAL);
        }

        if (!placements.hasPlacementsFor(REWARDED)) {
            configuredAdTypes.remove(REWARDED);
        }

        if (!placements.hasPlacementsFor(BANNER)) {
            configuredAdTypes.remove(BANNER);
        }
    }

    @Override
    public void onStart() {
        // Verbose logging mirrors the mediation logger's enabled flag.
        AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        appLovinSdkSettings.setVerboseLogging(Logger.ENABLED);
        // Replaces the static sdk each time onStart runs, using the application context from the
        // context reference.
        sdk = AppLovinSdk.getInstance(
                getConfiguration().getValue("sdk_key"),
                appLovinSdkSettings,
                getContextReference().getApp());
        sdk.setPluginVersion("HeyZapBanner-1.0");
        sdk.setMediationProvider("heyzap");
        // Initialisation is started here; fetches only go through the sdk fields after this.
        sdk.initializeSdk();
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // Each branch either completes the future right away or hands it to a listener object that
        // completes it from an AppLovin callback.
        final SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
        String customPlacementId = fetchOptions.getCustomPlacementId();
        // An empty or null custom placement ID completes the future with a configuration failure
        // and issues no request.
        if ( TextUtils.isEmpty( customPlacementId ) ) {
            future.set( new DisplayableFetchResult( new FetchFailure( RequestFailure.CONFIGURATION_ERROR, "No placement found." ) ) );
            return future;
        }
        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                final InterstitialCachedAd interstitialCachedAd = new InterstitialCachedAd();
                interstitialCachedAd.future = future;
                // The cached ad is the load listener, so adReceived or failedToReceiveAd completes
                // this future.
                sdk.getAdService().loadNextAdForZoneId(customPlacementId, interstitialCachedAd);
                break;
            case REWARDED:
                final RewardedCachedAd rewardedCachedAd = new RewardedCachedAd();
                rewardedCachedAd.future = future;
                // A new incentivized interstitial is created for each fetch and is bound to this
                // placement ID as its zone.
                rewardedCachedAd.rewardedAd =
                        com.applovin.adview.AppLovinIncentivizedInterstitial.create(customPlacementId, sdk);
                rewardedCachedAd.rewardedAd.preload(rewardedCachedAd);
                break;
            case BANNER:
                // The constructor queues creation of the AdView on the UI thread; the runnable
                // below is queued after it and reads the adView it sets.
                final BannerCachedAd bannerAd = new BannerCachedAd(customPlacementId);
                bannerAd.future = future;
                bannerAd.display = new AdDisplay.Builder().build();
                // Listener wiring and loading stay on the UI thread, where the AdView was built.
                uiThreadExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // adView stays null when no activity was available at creation time, and
                        // the fetch then fails as a configuration error.
                        if (bannerAd.adView != null) {
                            // One listener object serves load, click and display callbacks and
                            // shares the display object that BannerCachedAd.show returns.
                            bannerAd.listener = new BannerAdListener(bannerAd, bannerAd.adView, bannerAd.display);
                            bannerAd.adView.setAdLoadListener(bannerAd.listener);
                            bannerAd.adView.setAdClickListener(bannerAd.listener);
                            bannerAd.adView.setAdDisplayListener(bannerAd.listener);
                            bannerAd.adView.loadNextAd();
                        } else {
                            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No Activity")));
                        }
                    }
                });
                break;
            default:
                // Any other ad type completes immediately with an internal failure.
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.INTERNAL,
                    "Unsupported Creative Type")));
                break;
        }
        return future;
    }

    @Override
    public void setGdprConsent(int gdprConsent) {
        Logger.debug(String.format(
                Locale.ENGLISH,
                "AppLovin SDK v%s called with gdprConsent = %s",
                getMarketingVersion(),
                gdprConsent));

        // The flag becomes true only if the marketing version matches Utils.VERSION_PATTERN and
        // its first group parses to 8 or more. A first group of "9" enables consent calls, "7"
        // does not, and a version that does not match leaves the flag false.
        if (gdprSupported == null) {
            gdprSupported = new AtomicBoolean(false);

            Matcher matcher = Utils.VERSION_PATTERN.matcher(getMarketingVersion());
            if (matcher.matches()) {
                // Integer.parseInt would throw if the first group held non-digits; the result is
                // cached in the flag for every later call.
                gdprSupported.set(Integer.parseInt(matcher.group(1)) >= 8);
            }
        }

        if (gdprSupported.get()) {
            Context context = getContextReference().getApp();
            if (context != null) {
                // Only 0 and 1 are forwarded; any other consent value is logged above and
                // otherwise ignored.
                switch (gdprConsent) {
                    case 0:
                        AppLovinPrivacySettings.setHasUserConsent(false, context);
                        break;
                    case 1:
                        AppLovinPrivacySettings.setHasUserConsent(true, context);
                        break;
                }
            } else {
                Logger.warn("There was no `context`, not calling AppLovin for gdpr consent = " + gdprConsent);
            }
        } else {
            Logger.warn(String.format(
                    Locale.ENGLISH,
                    "This version of AppLovin SDK - v%s - is not supporting GDPR yet.\nPlease update to 8.+",
                    getMarketingVersion()));
        }
    }

    /**
     * Maps AppLovin error codes onto mediation failure kinds and falls back to UNKNOWN for
     * unlisted codes. Only the banner listener uses it; the interstitial and rewarded load
     * failures always report NO_FILL.
     */
    public static RequestFailure toRequestFailure(int i) {
        switch (i) {
            case AppLovinErrorCodes.INCENTIVIZED_NO_AD_PRELOADED:
                return RequestFailure.NO_FILL;
            case AppLovinErrorCodes.UNABLE_TO_RENDER_AD:
                return RequestFailure.CONFIGURATION_ERROR;
            case AppLovinErrorCodes.NO_FILL:
                return RequestFailure.NO_FILL;
            case AppLovinErrorCodes.INCENTIVIZED_UNKNOWN_SERVER_ERROR:
            case AppLovinErrorCodes.FETCH_AD_TIMEOUT:
            case AppLovinErrorCodes.INCENTIVIZED_SERVER_TIMEOUT:
                return RequestFailure.REMOTE_ERROR;
            case AppLovinErrorCodes.NO_NETWORK:
                return RequestFailure.NETWORK_ERROR;
            default:
                return RequestFailure.UNKNOWN;
        }
    }

    /**
     * Holds one loaded interstitial and acts as its load, display and click listener, so a single
     * object carries the fetch future and the display events.
     */
    private final class InterstitialCachedAd implements CachedAd, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener {
        public SettableFuture<DisplayableFetchResult> future;
        public AppLovinInterstitialAdDialog dialog;
        public AppLovinAd ad;
        /**
         * Created up front so show can return it even when no ad was loaded.
         */
        public AdDisplay display = new AdDisplay.Builder().build();

        public InterstitialCachedAd() {
            // The dialog is built against the static sdk and the application context, which is why
            // onStart must precede construction.
            this.dialog = AppLovinInterstitialAd.create(sdk, getContextReference().getApp());
            this.dialog.setAdClickListener(this);
            this.dialog.setAdDisplayListener(this);
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // ad is set only by adReceived, so showing before a successful load sends FAILURE on
            // the display stream instead.
            if (ad != null) {
                dialog.showAndRender(this.ad);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.FAILURE);
                Logger.error("Ad is not ready");
            }
            return display;
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            ad = appLovinAd;
            // The future is completed with this object, which the mediation layer later calls show
            // on.
            future.set(new DisplayableFetchResult(this));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin")));
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            String zoneId = appLovinAd.getZoneId();
            if (!TextUtils.isEmpty(zoneId)) {
                Logger.debug("Showing Applovin interstitial with custom placement ID: " + zoneId);
            }
            // SUCCESS is reported when AppLovin actually displays the ad, not when show is called.
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // Hiding the dialog is treated as the close event.
            display.closeListener.set(true);
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            display.clickEventStream.sendEvent(true);
        }
    }

    /**
     * Holds one preloaded incentivized ad and acts as every listener that its show call needs. It
     * tracks reward verification and video completion separately, and adHidden combines the two.
     */
    private final class RewardedCachedAd implements CachedAd, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdRewardListener, AppLovinAdVideoPlaybackListener {
        public SettableFuture<DisplayableFetchResult> future;
        public com.applovin.adview.AppLovinIncentivizedInterstitial rewardedAd;
        public AdDisplay display = new AdDisplay.Builder().build();
        /**
         * Both flags are written by AppLovin callbacks during a display and read together in
         * adHidden.
         */
        public boolean rewardEarned = false;
        public boolean videoEnded = false;

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // When the ad is not ready, FAILURE goes out on the display stream and the SDK is not
            // called.
            if (rewardedAd.isAdReadyToDisplay()) {
                // Passes this object for every listener slot, so reward, playback, display and
                // click callbacks all arrive here.
                rewardedAd.show(getContextReference().getApp(), this, this, this, this);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.FAILURE);
                Logger.error("Ad is not ready");
            }
            return display;
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            // The loaded ad stays inside rewardedAd, so only the future needs completing.
            future.set(new DisplayableFetchResult(this));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No ads available from Applovin")));
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {
            String zoneId = appLovinAd.getZoneId();
            if (!TextUtils.isEmpty(zoneId)) {
                Logger.debug("Showing Applovin rewarded video with custom placement ID: " + zoneId);
            }
            display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {
            // A reward needs both a verified reward and an ended video. For example,
            // userRewardVerified followed by videoPlaybackEnded then adHidden reports true, while
            // a verified reward with no playback-ended callback reports false.
            if (rewardEarned && videoEnded) {
                display.rewardListener.set(true);
            } else {
                display.rewardListener.set(false);
            }

            // Reset the flags for the next display.
            rewardEarned = false;
            videoEnded = false;

            // The close event is sent after the reward result, so listeners on close can already
            // see the reward outcome.
            display.closeListener.set(true);
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            display.clickEventStream.sendEvent(true);
        }

        /**
         * Only the verified callback sets the flag; over-quota and failed validation leave it
         * false.
         */
        @Override
        public void userRewardVerified(AppLovinAd appLovinAd, Map<String, String> response) {
            rewardEarned = true;
        }

        @Override
        public void userOverQuota(AppLovinAd appLovinAd, Map<String, String> response) {

        }

        @Override
        public void userRewardRejected(AppLovinAd appLovinAd, Map<String, String> response) {
            // Reports no reward at once; adHidden later sets false again because rewardEarned was
            // never set.
            display.rewardListener.set(false);
        }

        @Override
        public void validationRequestFailed(AppLovinAd appLovinAd, int responseCode) {

        }

        @Override
        public void userDeclinedToViewAd(AppLovinAd appLovinAd) {

        }

        @Override
        public void videoPlaybackBegan(AppLovinAd appLovinAd) {

        }

        /**
         * Any ending counts, whatever percentViewed or fullyWatched say.
         */
        @Override
        public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
            videoEnded = true;
        }
    }

    /**
     * Turns banner view callbacks into fetch completion and display events. Display here happens
     * as soon as the ad loads, because the AdView is already attached to its container when it is
     * wrapped.
     */
    final class BannerAdListener implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener {
        public AppLovinBanner banner;
        public BannerCachedAd bannerAd;
        public AdDisplay display;
        /**
         * The view this listener was registered on; the failure path destroys it.
         */
        public final AppLovinAdView adView;

        public BannerAdListener(BannerCachedAd bannerAd, AppLovinAdView appLovinAdView, AdDisplay display) {
            this.bannerAd = bannerAd;
            this.adView = appLovinAdView;
            this.display = display;
        }

        @Override
        public void adClicked(AppLovinAd appLovinAd) {
            display.clickEventStream.sendEvent(true);
        }

        @Override
        public void adReceived(AppLovinAd appLovinAd) {
            // The fetch completes with the BannerCachedAd, whose show returns the same display
            // object that receives the banner below.
            bannerAd.future.set(new DisplayableFetchResult(bannerAd));
            // Wrapping moves the AdView into a new BannerContainer, which BannerWrapper consumers
            // get through getRealBannerView.
            banner = new AppLovinBanner(adView);
            display.displayEventStream.sendEvent(new DisplayResult(banner));
        }

        @Override
        public void failedToReceiveAd(int errorCode) {
            // The error code is mapped once for the fetch failure and again for the display error,
            // so both carry the same failure kind.
            bannerAd.future.set(new DisplayableFetchResult(new FetchFailure(
                    toRequestFailure(errorCode),
                    "Banner failed to load")));
            display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.ErrorInfo(
                    DisplayResult.ErrorType.REQUEST_ERROR,
                    toRequestFailure(errorCode).toString(),
                    toRequestFailure(errorCode))));
            // No banner wrapper exists to destroy the view later, so it is destroyed here.
            adView.destroy();
        }

        @Override
        public void adDisplayed(AppLovinAd appLovinAd) {

        }

        @Override
        public void adHidden(AppLovinAd appLovinAd) {

        }
    }

    final class BannerCachedAd implements CachedAd {
        public SettableFuture<DisplayableFetchResult> future;
        public AppLovinAdView adView;
        public BannerAdListener listener;
        public AdDisplay display;

        /**
         * The AdView is built asynchronously on the UI thread because it needs the current
         * activity. Until that runnable runs, adView is null.
         */
        public BannerCachedAd(final String placementId) {
            uiThreadExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getContextReference().activity;

                    if (activity != null) {
                        // An empty placement ID builds a banner without a zone; this path is only
                        // reachable when the ID passed in is empty.
                        if (TextUtils.isEmpty(placementId)) {
                            adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, activity);
                        } else {
                            Logger.debug("Requesting Applovin banner with placement ID: " + placementId);
                            adView = new AppLovinAdView(sdk, AppLovinAdSize.BANNER, placementId, activity);
                        }
                        // Automatic destruction is turned off, so the view is destroyed only by
                        // destroyBanner or by the load-failure path in the listener.
                        adView.setAutoDestroy(false);
                    } else {
                        Logger.debug("No activity for requesting an AppLovin Ad");
                    }
                }
            });
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {

        }

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            // Returns the display assigned in performNetworkFetch; its events are sent by
            // BannerAdListener at load time rather than here.
            return this.display;
        }

    }

    /**
     * Exposes a loaded AdView through a BannerContainer and owns its teardown through
     * destroyBanner.
     */
    public final class AppLovinBanner implements BannerWrapper {
        public AppLovinAdView adView;
        public BannerContainer container;

        public AppLovinBanner(AppLovinAdView adView) {
            this.adView = adView;
            container = new BannerContainer(adView.getContext());
            container.addView(adView);
        }

        @Override
        public void setSizeChangeListener(BannerWrapper.OnSizeChangeListener listener) {
        }

        @Override
        public boolean isUsingFullWidth() {
            return false;
        }

        @Override
        public View getRealBannerView() {
            return container;
        }

        @Override
        public int getAdWidth() {
            // Uses the AdView's declared width in dp when it is positive and converts it with
            // Utils.dpToPx. Otherwise it falls back to the container's measured width. A declared
            // width of -1 before layout, with a measured width of 0, returns -1 unchanged.
            int width = adView != null ? adView.getSize().getWidth() : 0;
            if (width > 0) {
                return Utils.dpToPx(getContextReference().getApp(), width);
            }
            int measuredWidth = container.getMeasuredWidth();
            if (measuredWidth > 0) {
                return measuredWidth;
            } else {
                return width;
            }
        }

        @Override
        public int getAdHeight() {
            // A destroyed view (adView null) gives dpToPx of 0.
            return Utils.dpToPx(getContextReference().getApp(), adView != null ? adView.getSize().getHeight() : 0);
        }

        @Override
        public boolean destroyBanner(boolean ignoreThreads) {
            // Destroys the view at most once; later calls find adView null and do nothing, and the
            // method returns its argument unchanged.
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            return ignoreThreads;
        }
    }

    /**
     * Hosts the banner view, forces left-to-right layout, centres its child and never measures
     * wider than the screen.
     */
    private static final class BannerContainer extends FrameLayout {
        /**
         * A single static Point is shared by every container and overwritten on each measure pass.
         */
        public static Point size = new Point();

        public BannerContainer(Context context) {
            super(context);

            // setLayoutDirection exists only from API 17, so older devices keep their default
            // direction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                setLayoutDirection( LAYOUT_DIRECTION_LTR );
        }

        @Override
        public FrameLayout.LayoutParams generateLayoutParams( ViewGroup.LayoutParams source ) {
            // Center the child inside the container.
            LayoutParams layoutParams = (LayoutParams) super.generateLayoutParams( source );
            // Every child added through addView gets its layout params generated here, which is
            // how the banner ends up centred.
            layoutParams.gravity = Gravity.CENTER;
            return layoutParams;
        }

        @Override
        public void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
            // Only the sizes from the parent's specs are used; their modes are discarded.
            int measuredWidth = MeasureSpec.getSize( widthMeasureSpec );
            int measuredHeight = MeasureSpec.getSize( heightMeasureSpec );

            // Limit the width to the screen width.
            ((WindowManager) ContextHolder.appContext.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getSize( size );
            // Both dimensions become AT_MOST limits. For example, a 1440 px wide parent spec on a
            // 1080 px wide screen measures the children against at most 1080 px, while a 400 px
            // spec stays at 400 px.
            super.onMeasure( MeasureSpec.makeMeasureSpec( Math.min( size.x, measuredWidth ), MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( measuredHeight, MeasureSpec.AT_MOST ) );
        }
    }
}
