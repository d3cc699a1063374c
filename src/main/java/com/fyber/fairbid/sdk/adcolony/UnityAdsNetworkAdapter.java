/*
 * Connects the Unity Ads SDK to the mediation adapter framework for rewarded and interstitial ads.
 * onInit reads the game id and placement config to decide which ad types are offered, and onStart
 * initializes the SDK with an inner listener, which is the only writer of placement states and the
 * only code that completes parked fetches. performNetworkFetch answers from the last state
 * recorded for a placement, or parks one future per placement that the listener completes once the
 * state leaves WAITING. Fetched ads are CachedUnityAd objects kept per placement; show starts
 * playback, and the listener's start, click and finish callbacks feed each ad's display streams
 * and its reward and close listeners.
 */
package com.fyber.fairbid.sdk.adcolony;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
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
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.services.ads.UnityAdsImplementation;
import com.unity3d.services.core.properties.SdkProperties;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UnityAdsNetworkAdapter extends NetworkAdapter {

    /**
     * Stays empty until onInit runs; getConfiguredAdTypeCapabilities returns this same live set
     * rather than a copy.
     */
    public final EnumSet<Constants.AdType> adTypes = EnumSet.noneOf(Constants.AdType.class);
    /**
     * These three are wrapped as synchronized maps because listener callbacks write to them while
     * performNetworkFetch reads and writes them.
     */
    public Map<String, CachedUnityAd> placementAds = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds the last state the listener reported for each placement; while the map is empty, no
     * state callback has arrived yet.
     */
    public Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds futures for fetches that are waiting on a non-WAITING state; the listener removes each
     * one as it completes it.
     */
    public Map<String, SettableFuture<DisplayableFetchResult>> pendingFetches = Collections.synchronizedMap(new HashMap<>());

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET
        );
    }

    @Override
    public boolean areCredentialsAvailable() {
        // The game id is the only credential this adapter checks for.
        return !isConfigEmpty("game_id");
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @Override
    public boolean isOnBoard() {
        return Utils.isClassAvailable("com.unity3d.ads.UnityAds");
    }

    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Game ID: " + getConfiguration().getValue("game_id"));
    }

    @Override
    public String getMarketingVersion() {
        return SdkProperties.getVersionName();
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        // These are the fixed capabilities; the subset actually configured comes from adTypes.
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return adTypes;
    }

    @Override
    public void onInit() throws ConfigurationError {
        // A missing game id is reported before any placement checks run.
        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        com.fyber.fairbid.mediation.adapter.PlacementConfig adapterConfig = getConfiguration().placementConfig;

        // Each type is then added on its own, so a config with only interstitial placements yields
        // just INTERSTITIAL.
        if (!adapterConfig.hasPlacementsFor(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        }

        if (adapterConfig.hasPlacementsFor(Constants.AdType.INTERSTITIAL)) {
            adTypes.add(Constants.AdType.INTERSTITIAL);
        }

        if (adapterConfig.hasPlacementsFor(Constants.AdType.REWARDED)) {
            adTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public boolean isAdapterStartAsync() {
        // Start completes asynchronously, and onStart reports its outcome through adapterStarted.
        return true;
    }

    @Override
    public void onStart() {
        // The SDK needs a foreground activity; without one, nothing is initialized and
        // adapterStarted is set to false.
        final Activity activity = getContextReference().foregroundActivity;
        if (activity != null) {
            // Mediation name and version metadata is committed before the SDK is initialized.
            MediationMetaData mediationMetaData = new MediationMetaData(activity);
            mediationMetaData.setName("Heyzap");
            mediationMetaData.setVersion("2.6.0");
            mediationMetaData.commit();

            // The listener registered here is the only source of placement states and fetch
            // completions, and test mode follows the activity's test setting.
            UnityAdsImplementation.initialize(
                    activity,
                    getConfiguration().getValue("game_id"),
                    new UnityAdsListener(),
                    Utils.isTestMode(activity),
                    false
            );
            // SDK debug output follows the adapter's own logging switch.
            SdkProperties.setDebugMode(Logger.ENABLED);
            adapterStarted.set(true);
        } else {
            adapterStarted.set(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        // The back press is never consumed by this adapter.
        return false;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();
        String placement = fetchOptions.getCustomPlacementId();

        // Without a custom placement id the fetch fails at once with an already-completed future.
        if (TextUtils.isEmpty(placement)) {
            SettableFuture<DisplayableFetchResult> settableFuture = new SettableFuture<>();
            settableFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));

            return settableFuture;
        }

        // WAITING is the default only while no placement has reported a state; once any has, an
        // unknown placement counts as NOT_AVAILABLE.
        UnityAds.PlacementState state = UnityAds.PlacementState.WAITING;

        if (!placementStates.isEmpty()) {
            // Both branches yield the same state; getOrDefault is used on API 28 and above, and
            // older versions take the explicit null check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                state = placementStates.getOrDefault(placement, UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                UnityAds.PlacementState tempState = placementStates.get(placement);

                if (tempState != null) {
                    state = tempState;
                } else {
                    state = UnityAds.PlacementState.NOT_AVAILABLE;
                }
            }
        }

        SettableFuture<DisplayableFetchResult> settableFuture = new SettableFuture<>();
        DisplayableFetchResult result = null;

        // READY, NOT_AVAILABLE, DISABLED and NO_FILL all produce an immediate result, while
        // WAITING leaves result null so the future stays open for the listener.
        switch (state) {
            case READY:
                CachedUnityAd cachedAd = registerAd(adType, placement);
                result = new DisplayableFetchResult(cachedAd);
                break;
            case NOT_AVAILABLE:
            case DISABLED:
                result = new DisplayableFetchResult(
                        new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")
                );
                break;
            case NO_FILL:
                result = new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill"));
                break;
            case WAITING:
                // The ad is registered even when an earlier future is returned, so the newer ad
                // replaces the older one and the listener resolves the shared future with
                // whichever ad was registered last.
                registerAd(adType, placement);
                // Only one pending future is kept per placement. A second WAITING fetch for the
                // same placement is handed the earlier future, which the callback completes for
                // both callers.
                SettableFuture<DisplayableFetchResult> pendingFetch = pendingFetches.get(placement);
                if (pendingFetch != null) {
                    return pendingFetch;
                }
                pendingFetches.put(placement, settableFuture);
                break;
        }

        // Result is null only in the WAITING case, where the future is completed later by
        // onUnityAdsPlacementStateChanged.
        if (result != null) {
            settableFuture.set(result);
        }

        return settableFuture;
    }

    @Override
    public void setGdprConsent(int gdprStatus) {
        // Consent metadata is built on the application context, so no activity is needed.
        MetaData gdprMetaData = new MetaData(getContextReference().getApp());

        // Any status other than 1 or 0 commits the metadata without setting the consent key.
        switch (gdprStatus) {
            case 1:
                gdprMetaData.set("gdpr.consent", true);
                break;
            case 0:
                gdprMetaData.set("gdpr.consent", false);
                break;
        }
        gdprMetaData.commit();
    }

    /**
     * Keeps one ad per placement, and a later registration replaces the earlier one; for example,
     * an INTERSTITIAL fetch gives rewarded false, so a finished ad sends no reward signal.
     */
    private CachedUnityAd registerAd(Constants.AdType adType, String placementId) {
        CachedUnityAd cachedAd = new CachedUnityAd(placementId, adType == Constants.AdType.REWARDED);

        placementAds.put(placementId, cachedAd);

        return cachedAd;
    }

    private final class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public final void onUnityAdsClick(String placement) {
            // Clicks for placements with no registered ad are ignored.
            if (hasPlacement(placement)) {
                CachedUnityAd ad = placementAds.get(placement);

                ad.display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public final void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            // Errors are only logged; any pending fetch stays open until the placement state
            // changes.
            Logger.error("UnityAds error detected. Error name: " + unityAdsError.name() + ". Message: " + message);
        }

        @Override
        public final void onUnityAdsFinish(String placement, UnityAds.FinishState finishState) {
            // The ad is removed on finish, so later clicks or starts for this placement are
            // ignored until a new fetch registers another one.
            CachedUnityAd ad = placementAds.remove(placement);

            if (ad != null) {
                switch (finishState) {
                    // Only rewarded ads send a reward result: true when completed and false when
                    // skipped.
                    case COMPLETED:
                        if (ad.rewarded) {
                            ad.display.rewardListener.set(true);
                        }
                        break;
                    case SKIPPED:
                        if (ad.rewarded) {
                            ad.display.rewardListener.set(false);
                        }
                        break;
                    // An error reports a failed display and returns early, so the close listener
                    // is not signalled for it.
                    case ERROR:
                        DisplayResult displayResult = new DisplayResult(
                                new DisplayResult.ErrorInfo(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad display failed.", null)
                        );
                        ad.display.displayEventStream.sendEvent(displayResult);
                        return;
                }

                // Close is signalled after COMPLETED, SKIPPED or any other finish state that is
                // not ERROR.
                ad.display.closeListener.set(true);
            }
        }

        @Override
        public final void onUnityAdsPlacementStateChanged(String placement, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            Logger.debug("UnityAds adapter = placement " + placement + " changed state " + oldState.name() + " -> " + newState.name());
            // The state is stored before the WAITING check, so performNetworkFetch also sees a
            // return to WAITING.
            placementStates.put(placement, newState);

            if (newState == UnityAds.PlacementState.WAITING) {
                return;
            }

            // Removing the future means each one is completed once; later state changes with
            // nothing pending only update placementStates.
            final SettableFuture<DisplayableFetchResult> future = pendingFetches.remove(placement);

            if (future == null) {
                return;
            }

            switch (newState) {
                case READY:
                    // The ad comes from the most recent registerAd call; if it has since been
                    // removed, for example by a finish callback, the fetch fails as UNKNOWN.
                    CachedUnityAd cachedAd = placementAds.get(placement);

                    if (cachedAd != null) {
                        future.set(new DisplayableFetchResult(cachedAd));
                    } else {
                        future.set(new DisplayableFetchResult(
                                new FetchFailure(RequestFailure.UNKNOWN, "Some unknown error occurred")
                        ));
                    }
                    break;
                case NOT_AVAILABLE:
                case DISABLED:
                    // Dropping the cached ad makes later clicks and starts for this placement
                    // no-ops.
                    placementAds.remove(placement);
                    future.set(new DisplayableFetchResult(
                            new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")
                    ));
                    break;
                case NO_FILL:
                    placementAds.remove(placement);
                    future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                    break;
            }
        }

        @Override
        public final void onUnityAdsReady(String placement) {

        }

        @Override
        public final void onUnityAdsStart(String placement) {
            if (hasPlacement(placement)) {
                CachedUnityAd ad = placementAds.get(placement);
                // Playback start is what reports a successful display for the ad.
                ad.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        private boolean hasPlacement(String placementId) {
            return placementAds.containsKey(placementId);
        }
    }

    /**
     * Each ad owns one AdDisplay, and the listener's callbacks feed that same object after show
     * returns it.
     */
    private final class CachedUnityAd implements CachedAd {

        public final String placementId;
        public final boolean rewarded;
        public final AdDisplay display;

        public CachedUnityAd(String placementId, boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;
            this.display = new AdDisplay.Builder().build();
        }

        @Override
        public final AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
            Activity activity = getContextReference().foregroundActivity;
            // Showing needs both SDK readiness for the placement and a foreground activity;
            // otherwise FAILURE is sent at once, and the display is still returned so the caller
            // sees that failure on its stream.
            if (UnityAdsImplementation.isReady(placementId) && activity != null) {
                UnityAdsImplementation.show(activity, placementId);
            } else {
                display.displayEventStream.sendEvent(DisplayResult.FAILURE);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
            }

            return display;
        }

        @Override
        public final void setExpiryListener(ExpiryListener expiryListener) {
            // Expiry is not tracked for these ads
        }
    }
}
