/*
 * Connects the marketplace bridge to the FairBid mediation layer as a network adapter. The
 * constructor initializes the bridge, and performNetworkFetch sends each fetch by ad type to one
 * of the bridge's load calls, giving this adapter and the returned future to a type-specific load
 * listener. The interstitial and rewarded wrappers show the loaded ad through its controller and
 * pass show, click and close callbacks into an AdDisplay that is rebuilt on every show. The banner
 * wrapper posts view attachment to the UI executor, wraps the bridge's view in a centered
 * container, and answers size, refresh and destroy queries from the ad's controller.
 */
package app.network.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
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
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.util.IAlog;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdShowError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialDisplayEventsListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedDisplayEventsListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.auction.VampAuctionResponse;

public class FyberMarketplaceAdapter extends NetworkAdapter {

	public MarketplaceBridge bridge;

	public FyberMarketplaceAdapter(ContextReference contextReference) {
		// The bridge is created once, in the constructor, before onInit runs, and every later
		// fetch goes through this same instance.
		bridge = MarketplaceBridge.initialize(
			contextReference.getApp(),
			FairBid.config.a,
			"3.2.0",
			Logger.ENABLED);
		Logger.debug("Starting Fyber Marketplace...");
	}

	@Override
	public void onInit() {
		Logger.debug("Fyber - onInit");
	}

	@Override
	public boolean isOnBoard() {
		// Unconditional: no SDK class check or configuration key is consulted, unlike the
		// credential-based adapters.
		return true;
	}

	@Override
	public boolean areCredentialsAvailable() {
		return true;
	}

	@NonNull
	@Override
	public List<String> getCredentialsInfo() {
		// An empty list, since areCredentialsAvailable checks nothing that could be displayed.
		return Collections.emptyList();
	}

	@Override
	public int getIconResource() {
		return R.drawable.fb_ic_network_default;
	}

	@Override
	public Network getNetwork() {
		return Network.FYBERMARKETPLACE;
	}

	@Override
	public String getMarketingVersion() {
		return "3.2.0";
	}

	@Override
	public List<String> getActivities() {
		// Plain class-name strings, so building this list loads no SDK classes.
		return Arrays.asList(
			"com.fyber.inneractive.sdk.activities.InneractiveInternalBrowserActivity",
			"com.fyber.inneractive.sdk.activities.InneractiveRichMediaVideoPlayerActivityCore",
			"com.fyber.inneractive.sdk.activities.InneractiveFullscreenAdActivity"
		);
	}

	@Override
	public List<String> getPermissions() {
		return Arrays.asList(
			Manifest.permission.ACCESS_NETWORK_STATE,
			Manifest.permission.INTERNET
		);
	}

	@Override
	public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {

		// Requires an auction response on the options; its ad markup and extras go unchanged to
		// whichever bridge load call runs.
		VampAuctionResponse vampAuctionResponse = fetchOptions.getVampAuctionResponse();
		JSONObject adResponse = vampAuctionResponse.adResponse;
		Map<String, String> extras = vampAuctionResponse.extras;

		final SettableFuture<DisplayableFetchResult> future = new SettableFuture<>();
		// The placement's b value is turned into text with String.valueOf, so a numeric 12345
		// reaches the bridge as "12345".
		String placementId = String.valueOf(fetchOptions.getPlacement().b);

		switch (fetchOptions.getAdType()) {
			case INTERSTITIAL:
				bridge.loadInterstitialAd(placementId, adResponse, extras, new FyberInterstitialLoadListener(this, future));
				break;
			case REWARDED:
				bridge.loadRewardedAd(placementId, adResponse, extras, new FyberRewardedLoadListener(this, future));
				break;
			case BANNER:
				bridge.loadBannerAd(placementId,
					adResponse, extras, new FyberBannerLoadListener(this, future));
				break;
			// Any other ad type is only logged, and this method never sets the returned future.
			default:
				Logger.error("¯\\_(ツ)_/¯");
				break;

		}
		return future;
	}

	@Override
	public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
		// Same three types as getAllAdTypeCapabilities, because no placement configuration narrows
		// them.
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
	}

	@Override
	public void setGdprConsent(int gdprConsent) {

	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean shouldRefetchOnExpire(CachedAd cachedAd) {
		// Expired cached ads from this network are not refetched.
		return false;
	}

	@Override
	public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
		return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED, Constants.AdType.BANNER);
	}

	@Override
	public void onStart() {

	}

	/**
	 * Wraps one loaded interstitial; each show call replaces display, and the listener built in
	 * that call writes to the display field.
	 */
	public class FyberInterstitialAd implements CachedAd {

		public MarketplaceInterstitialAd interstitialAd;
		public AdDisplay display;

		public FyberInterstitialAd(MarketplaceInterstitialAd interstitialAd) {
			this.interstitialAd = interstitialAd;
		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			// The application context is passed to controller.show, not the foreground activity.
			final Context context = getContextReference().getApp();

			AdDisplay.Builder builder = new AdDisplay.Builder();
			// The anonymous listener below reads this field rather than a local variable, so after
			// a second show every callback reaches the newest display.
			display = new AdDisplay(builder);

			MarketplaceInterstitialDisplayEventsListener listener = new MarketplaceInterstitialDisplayEventsListener() {
				@Override
				public void onShow() {
					display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
				}

				@Override
				public void onShowError(MarketplaceAdShowError error) {

				}

				@Override
				public void onClick() {
					display.clickEventStream.sendEvent(true);
				}

				@Override
				public void onClose() {
					// Close completes the settable closeListener, while show and click go to event
					// streams.
					display.closeListener.set(true);
				}
			};

			// The cast gives access to the mController and mEventsListener fields; a bridge ad of
			// another type would throw ClassCastException here.
			com.fyber.marketplace.fairbid.a.g fullscreenAd = (com.fyber.marketplace.fairbid.a.g) interstitialAd;
			InneractiveFullscreenUnitController controller = fullscreenAd.mController;
			// With no controller, onShowError is called, but its body is empty, so the returned
			// display receives no event.
			if (controller != null) {
				controller.show(context);
				// The listener is assigned only on the controller path, after show(context) has
				// returned.
				fullscreenAd.mEventsListener = listener;
			} else {
				listener.onShowError(MarketplaceAdShowError.GENERIC_SHOW_ERROR);
			}

			return display;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}
	}

	/**
	 * Same flow as FyberInterstitialAd; the listener forwards show, error, click and close only,
	 * with no reward callback.
	 */
	public class FyberRewardedAd implements CachedAd {

		public MarketplaceRewardedAd rewardedAd;
		public AdDisplay display;

		public FyberRewardedAd(MarketplaceRewardedAd rewardedAd) {
			this.rewardedAd = rewardedAd;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}

		@Override
		public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {
			final Context context = getContextReference().getApp();

			AdDisplay.Builder builder = new AdDisplay.Builder();
			display = new AdDisplay(builder);

			MarketplaceRewardedDisplayEventsListener listener = new MarketplaceRewardedDisplayEventsListener() {
				@Override
				public void onShow() {
					display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
				}

				@Override
				public void onShowError(MarketplaceAdShowError error) {

				}

				@Override
				public void onClick() {
					display.clickEventStream.sendEvent(true);
				}

				@Override
				public void onClose() {
					display.closeListener.set(true);
				}
			};

			com.fyber.marketplace.fairbid.a.g fullscreenAd = (com.fyber.marketplace.fairbid.a.g) rewardedAd;
			InneractiveFullscreenUnitController controller = fullscreenAd.mController;
			if (controller != null) {
				controller.show(context);
				fullscreenAd.mEventsListener = listener;
			} else {
				listener.onShowError(MarketplaceAdShowError.GENERIC_SHOW_ERROR);
			}

			return display;
		}
	}

	/**
	 * Wraps a loaded banner; container is built later on the UI thread, and sizeChangeListener is
	 * whatever setSizeChangeListener last stored.
	 */
	public class FyberBannerAd implements CachedAd, BannerWrapper {

		public MarketplaceBannerAd bannerAd;
		public AdDisplay display;
		public CenteredFrameLayout container;
		public OnSizeChangeListener sizeChangeListener;

		public FyberBannerAd(MarketplaceBannerAd bannerAd) {
			this.bannerAd = bannerAd;
		}

		@Override
		public void setExpiryListener(ExpiryListener expiryListener) {

		}

        @Override
        public AdDisplay show(MediationRequest mediationRequest, MediationResult mediationResult, DisplayOptions displayOptions) {

            AdDisplay.Builder builder = new AdDisplay.Builder();
            display = new AdDisplay(builder);

            // Attachment is posted to the UI executor, so show returns before container exists,
            // and getRealBannerView returns null until attachBannerView has run.
            uiThreadExecutorService.execute(FyberBannerAd.this::attachBannerView);

            DisplayResult displayResult = new DisplayResult(this);

            // Success carrying this wrapper is sent at once, before attachment; if
            // attachBannerView then finds no activity, it sends an INTERNAL_ERROR on the same
            // stream.
            display.displayEventStream.sendEvent(displayResult);

            return display;
        }

        private void attachBannerView() {
            // The container is built with the foreground activity as its context, so a null
            // activity ends attachment here.
            Activity activity = getContextReference().getForegroundActivity();
            if (activity == null) {
                DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "There's no foreground activity to show the banner", null));

                display.displayEventStream.sendEvent(displayResult);

                return;
            }

            container = new CenteredFrameLayout(activity);
            container.setContentDescription("FmpNetwork_Banner");

            MarketplaceBannerDisplayEventsListener listener = new MarketplaceBannerDisplayEventsListener() {
                @Override
                public void onSizeChange(int width, int height) {
                    // Forwards the bridge's width and height unchanged to the listener registered
                    // through setSizeChangeListener.
                    sizeChangeListener.onSizeChange(width, height);
                }
            };

            com.fyber.marketplace.fairbid.a.d banner = (com.fyber.marketplace.fairbid.a.d) bannerAd;
            // Both the controller and adSpot must be present; otherwise the failure is only
            // logged, the container stays empty, and the success already sent stands.
            if (banner.mController != null && banner.adSpot != null) {
                // A new inner view is built on the activity context, and removeAllViews leaves it
                // as the container's only child before the controller binds to it.
                banner.mContainer = new com.fyber.marketplace.fairbid.a.d.a_2(container.getContext());
                container.removeAllViews();
                container.addView(banner.mContainer);
                banner.mController.bindView(banner.mContainer);
                banner.mEventsListener = listener;
            } else {
                IAlog.e("Banner is not ready to be shown");
            }
        }

		@Override
		public void setSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
			this.sizeChangeListener = onSizeChangeListener;
		}

		@Override
		public boolean canRefresh() {
			InneractiveAdViewUnitController controller = ((com.fyber.marketplace.fairbid.a.d) bannerAd).mController;
			// Without a controller this reports true, so refresh is allowed.
			return controller != null ? controller.canRefreshAd() : true;
		}

		@Override
		public View getRealBannerView() {
			return container;
		}

		@Override
		public int getAdWidth() {
			// Returns -1 when a controller exists and 0 when it does not; no real width is read.
			return ((com.fyber.marketplace.fairbid.a.d) bannerAd).mController != null ? -1 : 0;
		}

		@Override
		public int getAdHeight() {
			InneractiveAdViewUnitController controller = ((com.fyber.marketplace.fairbid.a.d) bannerAd).mController;
			// Height comes from the controller's ad content height, or 0 with no controller.
			return controller != null ? controller.getAdContentHeight() : 0;
		}

		@Override
		public boolean destroyBanner(boolean ignoreThreads) {
			// Destroys the bridge ad whatever ignoreThreads is, and always reports true.
			bannerAd.destroy();
			return true;
		}
	}

	/**
	 * Children whose layout params pass through generateLayoutParams get Gravity.CENTER, so the
	 * banner sits in the middle of any larger slot.
	 */
	public static class CenteredFrameLayout extends FrameLayout {

		public CenteredFrameLayout(Context context) {
			super(context);
		}

		@Override
		public ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams layoutParams) {
			// FrameLayout converts foreign params to FrameLayout.LayoutParams, which makes this
			// cast hold.
			LayoutParams params = (LayoutParams) super.generateLayoutParams(layoutParams);
			params.gravity = Gravity.CENTER;
			return params;
		}

		// Once a height is known, measure with exact width and height
		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			if (heightSize > 0) {
				// For example, AT_MOST 1080 by AT_MOST 150 becomes EXACTLY 1080 by EXACTLY 150,
				// while a height size of 0 passes the original specs through unchanged.
				int width = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
				int height = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
				super.onMeasure(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
