/*
 * Adapts the Mintegral SDK to the mediation layer for interstitial and rewarded video ads,
 * covering both plain placements and programmatic (PMN) bids that carry ad markup. onInit reads
 * and checks the credentials and records which ad types have placements. onStart then initializes
 * the SDK with those credentials and obtains the buyer UID that getPMNNetworkInfo needs.
 * performNetworkFetch builds a per-load handle object on the UI thread, attaches a listener that
 * completes its fetch future, and forwards that future to the caller. On success the listener
 * wraps the same handle object in a cached ad, so later display, click, close and reward events
 * reach the AdDisplay that show returns.
 */
package com.fyber.fairbid.sdk.adcolony;

import android.Manifest;
import android.app.Application;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.ReflectionUtils;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.PlacementsConfiguration;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNEventTracker;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.mintegral.msdk.MIntegralSDK;
import com.mintegral.msdk.interstitialvideo.out.InterstitialVideoListener;
import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;
import com.mintegral.msdk.mtgbid.out.BidManager;
import com.mintegral.msdk.out.ChannelManager;
import com.mintegral.msdk.out.MIntegralSDKFactory;
import com.mintegral.msdk.out.MTGBidRewardVideoHandler;
import com.mintegral.msdk.out.MTGRewardVideoHandler;
import com.mintegral.msdk.out.RewardVideoListener;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

public class MintegralAdapter extends PMNNetworkAdapter {

    /**
     * Fixed set of ad types this adapter can serve at all, independent of configuration;
     * configuredAdTypes is always a subset of it.
     */
    public static final EnumSet<Constants.AdType> allAdTypes =
            EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    /**
     * Starts empty and is only added to by onInit, one entry for each of INTERSTITIAL and REWARDED
     * that has at least one placement.
     */
    public final EnumSet<Constants.AdType> configuredAdTypes =
            EnumSet.noneOf(Constants.AdType.class);
    /**
     * Set and checked as non-empty by onInit, then passed to the SDK in onStart; null until onInit
     * runs.
     */
    public String appId = null;
    public String appKey = null;
    /**
     * Assigned in onStart from the SDK after init; while it is null or empty, getPMNNetworkInfo
     * returns null for every placement.
     */
    public String buyerUid = null;

    @Override
    public List<String> getActivities() {
        return Arrays.asList(
                "com.mintegral.msdk.activity.MTGCommonActivity",
                "com.mintegral.msdk.reward.player.MTGRewardVideoActivity"
        );
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return allAdTypes;
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return configuredAdTypes;
    }

    @Override
    public List<String> getCredentialsInfo() {
        // Plain string concatenation, so before onInit each entry reads "App ID: null" or "App
        // Key: null".
        return Arrays.asList("App ID: " + appId, "App Key: " + appKey);
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_mintegral;
    }

    @Override
    public String getMarketingVersion() {
        // Looks the version constant up by class name through reflection, so this line holds no
        // compile-time reference to that SDK class.
        return ReflectionUtils.getStaticFieldValue("com.mintegral.msdk.out.MTGConfiguration", "SDK_VERSION", "0");
    }

    @Override
    public Network getNetwork() {
        return Network.MINTEGRAL;
    }

    @Override
    public PMNNetworkInfo getPMNNetworkInfo(NetworkModel placement, Constants.AdType adType) {
        // The placement's instanceId serves as the Mintegral placement ID for the bid info.
        String placementId = placement.instanceId;
        // Returns null, meaning no programmatic info, in three cases: the placement has no ID,
        // onStart has not yet produced a buyer UID, or the configuration does not mark this
        // placement as programmatic.
        if (TextUtils.isEmpty(placementId) || TextUtils.isEmpty(buyerUid) || !getConfiguration().isProgrammatic(placementId)) {
            return null;
        }
        return new PMNNetworkInfo(getCanonicalName(), adType, appId, placementId, buyerUid);
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @Override
    public boolean isOnBoard() {
        // The SDK counts as onboard when one of its activity classes can be found at runtime.
        return ReflectionUtils.classExists("com.mintegral.msdk.activity.MTGCommonActivity");
    }

    @Override
    public void onInit() throws NetworkAdapter.ConfigurationError {
        // Both credentials must be non-empty; the first one missing throws a ConfigurationError
        // and stops init before any ad type is recorded.
        appId = getConfiguration().getValue("app_id");
        if (TextUtils.isEmpty(appId)) {
            throw new ConfigurationError("No App ID for Mintegral");
        }
        appKey = getConfiguration().getValue("app_key");
        if (TextUtils.isEmpty(appKey)) {
            throw new ConfigurationError("No App key for Mintegral");
        }

        // A configuration that only has placements of other ad types is rejected, since this
        // adapter serves only rewarded and interstitial.
        PlacementsConfiguration placements = getConfiguration().placements;
        if (!placements.hasAnyOf(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for Mintegral");
        }

        // Each type is added independently, so a configuration with both kinds of placement
        // enables both.
        if (placements.hasAnyOf(Constants.AdType.INTERSTITIAL)) {
            configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placements.hasAnyOf(Constants.AdType.REWARDED)) {
            configuredAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStart() {
        // Uses the appId and appKey stored by onInit, so onInit must have completed first or the
        // SDK is given null credentials.
        MIntegralSDK mMIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        Map<String, String> config = mMIntegralSDK.getMTGConfigurationMap(appId, appKey);
        // Sets a fixed channel value on the SDK before init is called.
        ChannelManager.setChannel("Y+H6DFttYrPQYcI2+F2F+F5/Hv==");
        mMIntegralSDK.init(config, (Application) getContextReference().getApp());
        // Read only after init, and used by getPMNNetworkInfo to gate programmatic bidding.
        buyerUid = BidManager.getBuyerUid(getContextReference().getApp());
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Same non-empty test that onInit applies before it accepts the credentials.
        return !TextUtils.isEmpty(appId) &&
                !TextUtils.isEmpty(appKey);
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        // Returned at once and completed later, either directly below or by forwarding from the
        // listener's future.
        SettableFuture<DisplayableFetchResult> resultFuture = new SettableFuture<>();

        Constants.AdType adType = fetchOptions.getAdType();
        final String placementId = fetchOptions.getCustomPlacementId();
        // An empty custom placement ID fails the fetch right away with CONFIGURATION_ERROR, and no
        // SDK handler is created.
        if (TextUtils.isEmpty(placementId)) {
            resultFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return resultFuture;
        }

        // Only the two supported types start a load; nothing in this switch completes resultFuture
        // for any other type.
        switch (adType) {
            case INTERSTITIAL:
                // Handler creation and load run as a task on the UI thread executor, so
                // performNetworkFetch itself does not block.
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        PMNAd pmn = fetchOptions.getPMNAd();
                        final InterstitialHandles handles;

                        // A PMN ad means a bid won; the bid handler loads its markup. Without one,
                        // the plain handler loads by placement ID.
                        if (pmn != null) {
                            PMNEventTracker.trackRequest(pmn, placementId);
                            MTGBidInterstitialVideoHandler pmnInterstitialHandle =
                                    new MTGBidInterstitialVideoHandler(getContextReference().getApp(), placementId);

                            // The bid handler goes in the second slot and the first stays null;
                            // CachedInterstitialAd.isReady and showAd pick a slot by whether pmnAd
                            // is null, matching this choice.
                            handles = new InterstitialHandles(null, pmnInterstitialHandle);
                            // The listener is attached before loadFromBid so that no load callback
                            // can be missed.
                            pmnInterstitialHandle.setInterstitialVideoListener(new MintegralInterstitialListener(handles, pmn));
                            pmnInterstitialHandle.loadFromBid(pmn.markup);


                        } else {
                            MTGInterstitialVideoHandler interstitialVideoHandler =
                                    new MTGInterstitialVideoHandler(getContextReference().getApp(), placementId);

                            handles = new InterstitialHandles(interstitialVideoHandler, null);
                            interstitialVideoHandler.setInterstitialVideoListener(new MintegralInterstitialListener(handles, pmn));
                            interstitialVideoHandler.load();
                        }

                        // The listener sets handles.fetchFuture on load success or failure; its
                        // value is copied into resultFuture through executorService.
                        FutureUtils.forward(handles.fetchFuture, resultFuture, executorService);
                    }
                });
                break;
            case REWARDED:
                uiThreadExecutorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        PMNAd pmn = fetchOptions.getPMNAd();
                        final RewardedHandles handles;
                        // Same split as the interstitial branch: a bid handler loaded from markup,
                        // or a plain handler loaded by placement ID.
                        if (pmn != null) {
                            PMNEventTracker.trackRequest(pmn, placementId);
                            MTGBidRewardVideoHandler mtgRewardVideoHandler =
                                    new MTGBidRewardVideoHandler(getContextReference().getApp(), placementId);
                            // Only the bid slot is filled here; CachedRewardedAd uses pmnAd to
                            // choose which slot to read.
                            handles = new RewardedHandles(null, mtgRewardVideoHandler);
                            mtgRewardVideoHandler.setRewardVideoListener(new MintegralRewardedListener(handles, pmn));
                            mtgRewardVideoHandler.loadFromBid(pmn.markup);
                        } else {
                            MTGRewardVideoHandler mtgRewardVideoHandler =
                                    new MTGRewardVideoHandler(getContextReference().getApp(), placementId);
                            handles = new RewardedHandles(mtgRewardVideoHandler, null);
                            mtgRewardVideoHandler.setRewardVideoListener(new MintegralRewardedListener(handles, pmn));
                            mtgRewardVideoHandler.load();
                        }

                        // resultFuture gets whatever the rewarded listener sets: a
                        // CachedRewardedAd on success, a FetchFailure on failure.
                        FutureUtils.forward(handles.fetchFuture, resultFuture, executorService);
                    }
                });
                break;
        }

        return resultFuture;
    }

    @Override
    public void setGdprConsent(int consent) {
        MIntegralSDK mMIntegralSDK = MIntegralSDKFactory.getMIntegralSDK();
        // Only 0 and 1 reach the SDK; any other consent value leaves the SDK's consent status
        // unchanged.
        switch (consent) {
            case 0:
                mMIntegralSDK.setConsentStatus(getContextReference().getApp(), 0);
                break;
            case 1:
                mMIntegralSDK.setConsentStatus(getContextReference().getApp(), 1);
                break;
        }
    }

    // Maps the error code at the end of a Mintegral error message to a request failure.
    public static RequestFailure requestFailureFromError(String err) {
        // Takes the text after the last "errorMsg is ", or the whole message if that marker is
        // absent. For example "load failed, errorMsg is EXCEPTION_TIMEOUT" gives the code
        // EXCEPTION_TIMEOUT and so TIMEOUT. Null, empty or unmatched codes give UNKNOWN.
        if (!TextUtils.isEmpty(err)) {
            String[] components = err.split("errorMsg is ");
            String code = components[components.length - 1];
            switch (code) {
                case "EXCEPTION_UNIT_NOT_FOUND":
                case "EXCEPTION_UNIT_ID_EMPTY":
                case "EXCEPTION_UNIT_NOT_FOUND_IN_APP":
                case "EXCEPTION_UNIT_ADTYPE_ERROR":
                case "EXCEPTION_APP_ID_EMPTY":
                case "EXCEPTION_APP_NOT_FOUND":
                    return RequestFailure.CONFIGURATION_ERROR;
                case "EXCEPTION_TIMEOUT":
                    return RequestFailure.TIMEOUT;
                case "EXCEPTION_RETURN_EMPTY":
                    return RequestFailure.NO_FILL;
                default:
                    break;
            }
        }
        return RequestFailure.UNKNOWN;
    }

    /**
     * Per-load signal holder shared by the SDK listener, which writes to it, and the cached ad,
     * which hands the same objects to AdDisplay.
     */
    private class AdState {
        public final SettableFuture<DisplayableFetchResult> fetchFuture;
        public final EventStream<DisplayResult> displayStream;
        public final SettableFuture<Boolean> closedFuture;
        public final EventStream<Boolean> clickStream;
        public final SettableFuture<Boolean> completedFuture;

        public AdState() {
            fetchFuture = new SettableFuture<>();
            displayStream = new EventStream<>();
            closedFuture = new SettableFuture<>();
            clickStream = new EventStream<>();
            completedFuture = new SettableFuture<>();
        }
    }

    /**
     * Exactly one of the two handlers is non-null: the bid handler for PMN loads, the plain
     * handler otherwise.
     */
    private final class RewardedHandles extends AdState {
        public final MTGRewardVideoHandler rewardedHandler;
        public final MTGBidRewardVideoHandler bidRewardedHandler;

        public RewardedHandles(MTGRewardVideoHandler rewardedHandler, MTGBidRewardVideoHandler bidHandler) {
            super();
            this.rewardedHandler = rewardedHandler;
            this.bidRewardedHandler = bidHandler;
        }
    }

    /**
     * Same one-non-null rule as RewardedHandles, for interstitial handlers.
     */
    private final class InterstitialHandles extends AdState {

        public final MTGInterstitialVideoHandler interstitialHandler;
        public final MTGBidInterstitialVideoHandler bidInterstitialHandler;

        public InterstitialHandles(MTGInterstitialVideoHandler interstitialHandler, MTGBidInterstitialVideoHandler bidInterstitialHandler) {
            super();
            this.interstitialHandler = interstitialHandler;
            this.bidInterstitialHandler = bidInterstitialHandler;
        }
    }

    /**
     * Shared show logic for both ad types; subclasses supply only the readiness check and the SDK
     * show call for their handler.
     */
    public abstract class CachedAdBase implements CachedAd {
        public final PMNAd pmnAd;
        public final AdState state;

        public CachedAdBase(AdState handles, PMNAd pmnAd) {
            state = handles;
            this.pmnAd = pmnAd;
        }

        @Override
        public void setExpiryListener(ExpiryListener listener) {
            this.expiryListener = listener;
        }

        public ExpiryListener expiryListener;

        @Override
        public AdDisplay show(MediationRequest request, MediationResult result, DisplayOptions displayOptions) {
            // The show request is tracked for PMN ads before readiness is known, so a not-ready
            // show is also recorded.
            if (pmnAd != null) {
                PMNEventTracker.trackShowRequest(pmnAd);
            }
            AdDisplay display;

            // When ready, the returned display is wired to the same streams and futures the
            // listener writes to, so SDK events raised during playback reach the caller.
            if (isReady()) {
                AdDisplay.Builder builder = new AdDisplay.Builder();
                builder.displayEventStream = state.displayStream;
                builder.clickEventStream = state.clickStream;
                builder.closeListener = state.closedFuture;
                builder.rewardListener = state.completedFuture;
                display = builder.build();
                showAd();
            } else {
                // When not ready, an unwired display gets NOT_READY at once and the SDK is never
                // asked to show.
                display = new AdDisplay.Builder().build();
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                if (pmnAd != null) {
                    PMNEventTracker.trackShowFailure(pmnAd, "Ad is not ready");
                }
            }
            return display;
        }

        /**
         * Must report whether the handler matching the load path, bid or plain, has an ad ready.
         */
        public abstract boolean isReady();

        /**
         * Called from show only after isReady returned true.
         */
        public abstract void showAd();
    }

    public final class CachedRewardedAd extends CachedAdBase {
        public final RewardedHandles handles;

        public CachedRewardedAd(RewardedHandles handles, PMNAd pmnAd) {
            super(handles, pmnAd);
            this.handles = handles;
        }

        @Override
        public boolean isReady() {
            // A PMN ad means the bid handler was used, so only that slot is checked; a null
            // handler counts as not ready.
            if (pmnAd != null) {
                return handles.bidRewardedHandler != null && handles.bidRewardedHandler.isBidReady();
            }
            return handles.rewardedHandler != null && handles.rewardedHandler.isReady();
        }

        @Override
        public void showAd() {
            Logger.debug("MintegralCachedRewardedVideoAd - show");
            // Follows the same bid-or-plain choice as isReady, so the handler used here is the
            // non-null one.
            if (pmnAd != null) {
                checkForActivityInstance(pmnAd);
                handles.bidRewardedHandler.showFromBid("");
            } else {
                handles.rewardedHandler.show("");
            }
        }
    }

    public final class CachedInterstitialAd extends CachedAdBase {
        public final InterstitialHandles handles;

        public CachedInterstitialAd(InterstitialHandles handles, PMNAd pmnAd) {
            super(handles, pmnAd);
            this.handles = handles;
        }

        @Override
        public boolean isReady() {
            // Mirrors the rewarded check: the bid handler for PMN ads, the plain handler
            // otherwise, and null means not ready.
            if (pmnAd != null) {
                return handles.bidInterstitialHandler != null && handles.bidInterstitialHandler.isBidReady();
            }

            return handles.interstitialHandler != null && handles.interstitialHandler.isReady();
        }

        @Override
        public void showAd() {
            Logger.debug("MintegralCachedInterstitialVideoAd - show()");
            // Bid path shows from the bid handler, then runs the activity check for the PMN ad.
            if (pmnAd != null) {
                handles.bidInterstitialHandler.showFromBid();
                checkForActivityInstance(pmnAd);
            } else {
                handles.interstitialHandler.show();
            }
        }
    }

    /**
     * Turns rewarded SDK callbacks into updates on one RewardedHandles; pmnAd is null for plain
     * loads and then suppresses PMN tracking.
     */
    private final class MintegralRewardedListener implements RewardVideoListener {
        public final RewardedHandles handles;

        public final PMNAd pmnAd;

        public MintegralRewardedListener(RewardedHandles handles,
                                         PMNAd pmnAd) {
            this.handles = handles;
            this.pmnAd = pmnAd;
        }

        public void onVideoLoadSuccess(String unitId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            // Completes the fetch with a cached ad that shares these handles, which links the
            // later display events to this load.
            handles.fetchFuture.set(new DisplayableFetchResult(new CachedRewardedAd(handles, pmnAd)));
            if (pmnAd != null) {
                PMNEventTracker.trackLoadSuccess(pmnAd);
            }
        }

        public void onVideoLoadFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // The SDK message is mapped with requestFailureFromError and is also kept as the
            // failure text.
            handles.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(requestFailureFromError(errorMsg), errorMsg)));
            if (pmnAd != null) {
                PMNEventTracker.trackLoadFailure(pmnAd, pmnAd.placementId, errorMsg);
            }
        }

        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            // Display success is signalled when the SDK reports the ad shown, and a PMN impression
            // is tracked at the same point.
            handles.displayStream.sendEvent(DisplayResult.SUCCESS);
            if (pmnAd != null) {
                PMNEventTracker.trackImpression(pmnAd);
            }
        }

        public void onAdClose(boolean isCompleteView, String rewardName, float rewardAmount) {
            Logger.debug("MintegralAdapter: onAdClose called. isCompleteView = " + isCompleteView);
            // A close without a complete view settles the reward as not earned; a complete view
            // relies on onVideoComplete for the true value.
            if (!isCompleteView) {
                // Set false if reward wasn't earned.
                handles.completedFuture.set(false);
            }
            // Close is signalled for every close, whether the reward was earned or not.
            handles.closedFuture.set(true);
        }

        public void onVideoAdClicked(String unitId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called.");
            handles.clickStream.sendEvent(true);
        }

        public void onVideoComplete(String unitId) {
            // Marks the reward earned once playback completes.
            handles.completedFuture.set(true);
        }

        public void onShowFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // Show failures travel down the display stream as INTERNAL_ERROR with the SDK message,
            // not as a failed fetch.
            handles.displayStream.sendEvent(new DisplayResult(
                    new DisplayResult.ErrorInfo(DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, null)));
            if (pmnAd != null) {
                PMNEventTracker.trackShowFailure(pmnAd, errorMsg);
            }
        }

        public void onLoadSuccess(String unitId) {
            // We already receive onVideoLoadSuccess, so onLoadSuccess is ignored
        }

        /**
         * End card display has no counterpart signal in AdState.
         */
        public void onEndcardShow(String unitId) {

        }
    }

    /**
     * Interstitial counterpart of the rewarded listener; it has no reward step, so completedFuture
     * is never set here.
     */
    private final class MintegralInterstitialListener implements InterstitialVideoListener {
        public final InterstitialHandles handles;

        public boolean loadSucceeded;

        public final PMNAd pmnAd;

        public MintegralInterstitialListener(InterstitialHandles handles, PMNAd pmnAd) {
            this.loadSucceeded = false;
            this.handles = handles;
            this.pmnAd = pmnAd;
        }

        public void onAdShow() {
            Logger.debug("MintegralAdapter: onAdShow called. PMN = " + pmnAd);
            handles.displayStream.sendEvent(DisplayResult.SUCCESS);
            if(pmnAd != null){
                PMNEventTracker.trackImpression(pmnAd);
            }
        }

        public void onVideoLoadSuccess(String unitId) {
            Logger.debug("MintegralAdapter: onVideoLoadSuccess called. PMN = " + pmnAd);
            // Success gives a CachedInterstitialAd sharing these handles, then records
            // loadSucceeded.
            handles.fetchFuture.set(new DisplayableFetchResult(new CachedInterstitialAd(handles, pmnAd)));
            if (pmnAd != null) {
                PMNEventTracker.trackLoadSuccess(pmnAd);
            }
            this.loadSucceeded = true;
        }

        public void onLoadSuccess(String unitId) {
            // We already receive onVideoLoadSuccess, so onLoadSuccess is ignored
        }

        public void onVideoLoadFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onVideoLoadFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // Failure reason comes from the same error-code mapping used for rewarded loads.
            handles.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(requestFailureFromError(errorMsg), errorMsg)));
            if (pmnAd != null) {
                PMNEventTracker.trackLoadFailure(pmnAd, pmnAd.placementId, errorMsg);
            }
        }

        public void onAdClose(boolean rewardInfoIsCompleteViewOrNot) {
            Logger.debug("MintegralAdapter: onAdClose called. PMN = " + pmnAd);
            // The completion flag is ignored for interstitials; only the close itself is
            // signalled.
            handles.closedFuture.set(true);
        }

        public void onShowFail(String errorMsg) {
            Logger.debug("MintegralAdapter: onShowFail called. PMN = " + pmnAd + ", err = " + errorMsg);
            // Reported as an INTERNAL_ERROR display result carrying the SDK's message.
            handles.displayStream.sendEvent(new DisplayResult(
                    new DisplayResult.ErrorInfo(DisplayResult.ErrorType.INTERNAL_ERROR, errorMsg, null)));
            if (pmnAd != null) {
                PMNEventTracker.trackShowFailure(pmnAd, errorMsg);
            }
        }

        public void onVideoAdClicked(String unitId) {
            Logger.debug("MintegralAdapter: onVideoAdClicked called. PMN = " + pmnAd);
            handles.clickStream.sendEvent(true);
        }

        /**
         * Video completion carries no reward for interstitials, so nothing is set.
         */
        public void onVideoComplete(String unitId) {

        }

        public void onEndcardShow(String unitId) {

        }
    }

}
