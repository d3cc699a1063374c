/*
 * Plugs the Verizon Ads SDK into the mediation layer. onInit reads the site ID and placement
 * configuration to decide which ad types are enabled and fixes the banner size list. onStart
 * initializes the SDK with that site ID and builds request metadata. performNetworkFetch depends
 * on both: it fails at once if SDK initialization did not succeed, and otherwise creates one
 * AdDisplay and one wrapper per fetch and starts an interstitial or inline factory load with the
 * stored metadata. The nested listener classes receive the future, wrapper or display when
 * constructed. The wrappers either show a stored interstitial on the UI executor or expose a
 * stored inline view.
 */
package app.network.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.verizon.ads.ActivityStateManager;
import com.verizon.ads.Configuration;
import com.verizon.ads.RequestMetadata;
import com.verizon.ads.VASAds;
import com.verizon.ads.edition.StandardEdition;
import com.verizon.ads.inlineplacement.AdSize;
import com.verizon.ads.inlineplacement.InlineAdFactory;
import com.verizon.ads.inlineplacement.InlineAdView;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.config.placement.PlacementIds;
import app.util.ReflectionHelper;

public class VerizonAdapter extends NetworkAdapter {

	/**
	 * Filled only by onInit, so it is empty before then; adding the same type twice has no effect
	 * on an EnumSet.
	 */
	public final EnumSet<Constants.AdType> configuredAdTypes = EnumSet.noneOf(Constants.AdType.class);
	/**
	 * Set by onStart from the SDK's initialize result and checked first by every fetch.
	 */
	public boolean sdkInitialized = false;
	/**
	 * Stays null unless onStart initialized the SDK; each factory request is given this value.
	 */
	public RequestMetadata requestMetadata;
	/**
	 * Set in onInit to a single 320x50 size that every inline factory request uses.
	 */
	public List<AdSize> adSizes;
	public String siteId;

	@Override
	public boolean areCredentialsAvailable() {
		// Delegates to isConfigEmpty for the site_id key, the one credential this adapter needs.
		return !isConfigEmpty("site_id");
	}

	@Override
	public List<String> getActivities() {
		return Arrays.asList("com.verizon.ads.interstitialvastadapter.VASTActivity",
			"com.verizon.ads.webview.MRAIDExpandedActivity",
			"com.verizon.ads.interstitialwebadapter.WebViewActivity");
	}

	@Override
	public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
	}

	@Override
	public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
		return configuredAdTypes;
	}

	@NonNull
	@Override
	public List<String> getCredentialsInfo() {
		// The label followed by the raw site_id configuration value.
		return Collections.singletonList("Site ID: " + getConfiguration().getValue("site_id"));
	}

	@DrawableRes
	@Override
	public int getIconResource() {
		return R.drawable.fb_ic_network_verizon;
	}

	@StringRes
	@Override
	public int getInstanceNameResource() {
		return R.string.fb_ts_network_instance_placement_id;
	}

	@Override
	public String getMarketingVersion() {
		// Prefers the SDK configuration's edition name and version joined by a hyphen, e.g. name
		// "std" and version "1.0" give "std-1.0"; if either is empty, it falls back to a
		// reflective VERSION_NAME read with "N/A" as the default.
		String editionVersion = Configuration.getString("com.verizon.ads", "editionVersion", null);
		String editionName = Configuration.getString("com.verizon.ads", "editionName", null);
		if (TextUtils.isEmpty(editionVersion) || TextUtils.isEmpty(editionName))
			return ReflectionHelper.getStaticFieldValue("com.verizon.ads.edition.BuildConfig", "VERSION_NAME", "N/A");
		return editionName + "-" + editionVersion;
	}

	@Override
	public Network getNetwork() {
		return Network.VERIZON;
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.INTERNET);
	}

	@Override
	public boolean isOnBoard() {
		// Checked by class name rather than a direct class reference.
		return ReflectionHelper.isClassAvailable("com.verizon.ads.edition.StandardEdition");
	}

	@Override
	public void onInit() throws ConfigurationError {
		final Context context = getContextReference().getApp();
		// A missing application context aborts init with a ConfigurationError, and the site ID is
		// never read.
		if (context == null) {
			throw new ConfigurationError("There is no application context, something went wrong. " +
				"Verizon will not be enabled for this session");
		}
		siteId = getConfiguration().getValue("site_id");
		if (TextUtils.isEmpty(siteId))
			throw new ConfigurationError("No Site ID for Verizon");
		PlacementIds placementIds = getConfiguration().getPlacementIds();
		// Each type is added only if placements exist for it; e.g. only banner placements give
		// {BANNER}, and no placements at all reach the error below.
		if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.INTERSTITIAL}))
			configuredAdTypes.add(Constants.AdType.INTERSTITIAL);
		if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.REWARDED}))
			configuredAdTypes.add(Constants.AdType.REWARDED);
		if (placementIds.hasPlacementsFor(new Constants.AdType[]{Constants.AdType.BANNER}))
			configuredAdTypes.add(Constants.AdType.BANNER);
		if (configuredAdTypes.isEmpty())
			throw new ConfigurationError("No placement for Verizon");
		else {
			// Debug-level SDK logging is enabled only when the mediation Logger is enabled.
			if (Logger.ENABLED) {
				VASAds.setLogLevel(Log.DEBUG);
			}
		}
		getContextReference().getApp();
		adSizes = Collections.singletonList(new AdSize(320, 50));
	}

	@Override
	public void onStart() {
		// The application context is cast to Application; a false result leaves requestMetadata
		// null, and every fetch then fails with BAD_CREDENTIALS.
		sdkInitialized = StandardEdition.initialize(
			(Application) getContextReference().getApp(), siteId);

		if (sdkInitialized) {
			ActivityStateManager manager = VASAds.getActivityStateManager();
			Activity activity = getContextReference().getForegroundActivity();
			// The foreground activity is marked RESUMED only when both the manager and the
			// activity exist; otherwise this step is skipped.
			if (manager != null && activity != null) {
				manager.setState(activity, ActivityStateManager.ActivityState.RESUMED);
			}

			// Built once here and shared by every later factory request.
			requestMetadata = new RequestMetadata.Builder()
				.setMediator("fyber-3.2.0")
				.build();
		}
	}

	@Override
	public SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {

		final SettableFuture<DisplayableFetchResult> result = new SettableFuture<>();

		if (!sdkInitialized) {
			result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.BAD_CREDENTIALS, "SDK was not initialized with given siteId")));
			return result;
		}

		Constants.AdType adType = fetchOptions.getAdType();
		// The network instance ID is passed to the factories as the placement ID.
		String instanceId = fetchOptions.getNetworkInstanceId();
		// Rewarded ads use the same interstitial factory and differ only by this flag passed to
		// the ad listener.
		boolean isRewarded = adType == Constants.AdType.REWARDED;

		// One display per fetch, shared by the wrapper and the listeners, so load-time events and
		// the later show both use the same object.
		AdDisplay.Builder builder = new AdDisplay.Builder();
		AdDisplay display = new AdDisplay(builder);

		switch (adType) {
			case INTERSTITIAL:
			case REWARDED: {
				VerizonInterstitialAd ad = new VerizonInterstitialAd(uiThreadExecutorService,
					getContextReference(), display);

				InterstitialAdFactory.InterstitialAdFactoryListener factoryListener =
					new VerizonInterstitialFactoryListener(result, ad);
				InterstitialAd.InterstitialAdListener interstitialAdListener =
					new VerizonInterstitialListener(display, isRewarded);

				// The factory takes the foreground activity at fetch time, which can be null.
				InterstitialAdFactory interstitialAdFactory = new InterstitialAdFactory(getContextReference().getForegroundActivity(), instanceId, factoryListener);
				interstitialAdFactory.setRequestMetaData(requestMetadata);
				interstitialAdFactory.load(interstitialAdListener);
				break;
			}
			case BANNER: {
				VerizonBannerAd ad = new VerizonBannerAd(display);
				InlineAdFactory.InlineAdFactoryListener factoryListener =
					new VerizonBannerFactoryListener(result, ad);
				InlineAdView.InlineAdListener bannerAdListener = new VerizonBannerListener(ad);

				// Banners are requested only in the sizes set in onInit.
				InlineAdFactory inlineAdFactory = new InlineAdFactory(getContextReference().getForegroundActivity(), instanceId, adSizes, factoryListener);
				inlineAdFactory.setRequestMetaData(requestMetadata);
				inlineAdFactory.load(bannerAdListener);
				break;
			}
			default:
                // Unsupported types complete the future immediately with CONFIGURATION_ERROR.
                result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Invalid ad type")));
				break;
		}

		return result;
	}

	@Override
	public void setGdprConsent(int gdprConsent) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	public static class VerizonBannerFactoryListener implements InlineAdFactory.InlineAdFactoryListener {

		public VerizonBannerFactoryListener(SettableFuture<DisplayableFetchResult> result, VerizonBannerAd ad) {
			AdDisplay display = ad.display;
		}
	}

	public static class VerizonBannerListener implements InlineAdView.InlineAdListener {

		public VerizonBannerListener(VerizonBannerAd ad) {
			EventStream<Boolean> clickStream = ad.display.clickEventStream;
			EventStream<DisplayResult> displayStream = ad.display.displayEventStream;
		}
	}

	public static final class VerizonInterstitialFactoryListener implements InterstitialAdFactory.InterstitialAdFactoryListener {

		public VerizonInterstitialFactoryListener(final SettableFuture<DisplayableFetchResult> result,
                                           final VerizonInterstitialAd ad) {

		}
	}

	public static class VerizonInterstitialListener implements InterstitialAd.InterstitialAdListener {

		public VerizonInterstitialListener(final AdDisplay display, final boolean rewarded) {
		}
	}

	/**
	 * Holds the executor, context reference and display given at fetch; interstitialAd must be
	 * assigned before show reaches showInterstitial.
	 */
	public static final class VerizonInterstitialAd implements CachedAd {

		public InterstitialAd interstitialAd;
		public final Executor executor;
		public final ContextReference contextReference;
		public final AdDisplay display;

		public VerizonInterstitialAd(Executor executor, ContextReference contextReference,
                                      AdDisplay display) {
			this.executor = executor;
			this.contextReference = contextReference;
			this.display = display;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			Activity activity = contextReference.getForegroundActivity();
			if (activity != null) {
				// The activity is captured when show is called, and the SDK show runs on the
				// executor passed in at fetch, the UI executor.
				executor.execute(() -> showInterstitial(activity));
			} else {
				// With no foreground activity, NOT_READY is sent at once and the interstitial is
				// never shown.
				display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
			}
			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}

		private void showInterstitial(Activity activity) {
			interstitialAd.show(activity);
		}
	}

	/**
	 * The public adView, width and height fields are read back unchanged by getRealBannerView,
	 * getAdWidth and getAdHeight.
	 */
	public static class VerizonBannerAd implements BannerWrapper, CachedAd {

		public AtomicBoolean refreshable = new AtomicBoolean(true);
		public InlineAdView adView;
		public final AdDisplay display;
		public int width;
		public int height;

		public VerizonBannerAd(AdDisplay display) {
			this.display = display;
		}

		@Override
		public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
			// Not implemented
		}

		@Override
		public boolean canRefresh() {
			// Reflects refreshable, which starts true and is changed by no code in this class.
			return refreshable.get();
		}

		@Override
		public View getRealBannerView() {
			return adView;
		}

		@Override
		public int getAdWidth() {
			return width;
		}

		@Override
		public int getAdHeight() {
			return height;
		}

		@Override
		public boolean destroyBanner(boolean ignoreThreads) {
			// Destroys adView whatever ignoreThreads is, and always reports true; adView must be
			// set by then.
			adView.destroy();
			return true;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			// Only returns the display created at fetch time; the view itself is exposed through
			// getRealBannerView.
			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {
			// Not implemented
		}
	}
}
