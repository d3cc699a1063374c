/*
 * Binds BaseAdHandler to the interstitial ad type and forwards each callback to
 * InterstitialListener, turning the int placement id into its decimal string, for example 42 into
 * "42". Each method reads listenerRef once and drops the callback when no listener is set. The
 * ExecutorService becomes the base class's callbackExecutor, so callbacks the base class posts run
 * on it.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.common.concurrency.PauseController;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class InterstitialHandler extends BaseAdHandler<InterstitialListener>{

    public InterstitialHandler(FairBid.Settings fairBidConfig,
                               ScheduledExecutorService scheduler,
                               PauseController lifecycleSignal,
                               ExecutorService executorService,
                               MediationHelper mediationHelper) {

        // Fixes adType to INTERSTITIAL, so onEvent ignores events for every other ad type.
        super(Constants.AdType.INTERSTITIAL, fairBidConfig, scheduler, lifecycleSignal, executorService, mediationHelper);
    }

    @Override
    public final void onShow(int placementId, ImpressionData impressionData) {
        // A single read into a local means a concurrent setListener(null) cannot clear the
        // listener between the null check and the call.
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public final void onShowFailure(int placementId, ImpressionData impressionData) {
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public final void onRequestStart(int placementId) {
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override public final void onHide(int placementId) {
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    public final void onClick(int placementId) {
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    public final void onAvailabilityChanged(int placementId, boolean available) {
        InterstitialListener listener = listenerRef.get();
        if (listener != null) {
            // The base class passes true only when the placement future yields a ready placement;
            // every other case, including skipCheck, passes false.
            if (available) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

}
