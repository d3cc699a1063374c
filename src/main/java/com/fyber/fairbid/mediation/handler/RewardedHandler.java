/*
 * Binds BaseAdHandler to the rewarded ad type and forwards each callback to RewardedListener as a
 * decimal string id. Each method reads listenerRef once and does nothing when no listener is set.
 * On top of the base callbacks, observeDisplay adds a reward callback that reports completion,
 * with a flag telling whether the view earned a reward. The reward callback is independent of the
 * show, hide and click callbacks, so completion may arrive in any order relative to them.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.common.concurrency.PauseController;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public final class RewardedHandler extends BaseAdHandler<RewardedListener> {

    public RewardedHandler(FairBid.Settings fairBidConfig,
                           ScheduledExecutorService scheduledExecutorService,
                           PauseController lifecycleSignal,
                           ExecutorService executorService,
                           MediationHelper mediationHelper) {
        // Fixes adType to REWARDED; the scheduler drives automatic retries and the executor
        // delivers listener callbacks.
        super(Constants.AdType.REWARDED, fairBidConfig, scheduledExecutorService, lifecycleSignal, executorService, mediationHelper);
    }

    @Override
    public final void onShow(int placementId, ImpressionData impressionData) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShow(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public final void onShowFailure(int placementId, ImpressionData impressionData) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onShowFailure(Integer.toString(placementId), impressionData);
        }
    }

    @Override
    public final void onRequestStart(int placementId) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onRequestStart(Integer.toString(placementId));
        }
    }

    @Override public final void onHide(int placementId) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onHide(Integer.toString(placementId));
        }
    }

    @Override
    public final void onClick(int placementId) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            listener.onClick(Integer.toString(placementId));
        }
    }

    @Override
    public final void onAvailabilityChanged(int placementId, boolean available) {
        RewardedListener listener = listenerRef.get();
        if (listener != null) {
            if (available) {
                listener.onAvailable(Integer.toString(placementId));
            } else {
                listener.onUnavailable(Integer.toString(placementId));
            }
        }
    }

    @Override
    public final void observeDisplay(HandlerEvent.DisplayEvent displayEvent) {
        // The base show, hide and click callbacks are attached first; the reward callback is added
        // on the same callbackExecutor.
        super.observeDisplay(displayEvent);

        final int placementId = displayEvent.placementId;
        AdDisplay adDisplay = displayEvent.display;

        adDisplay.rewardListener.addCallback(new SettableFuture.Callback<Boolean>() {
            @Override
            public void onResult(Boolean result, Throwable t) {
                // A null result, such as from a reward future that completed with an error, counts
                // as not rewardable. Example: true gives onCompletion("12", true) for placement
                // 12, and null or false gives onCompletion("12", false).
                boolean isRewardable = (result != null && result);

                // By this point, there's a result, whatever it was
                RewardedListener listener = listenerRef.get();
                if (listener != null) {
                    // onCompletion is called for every outcome of the reward future, so the
                    // listener learns both rewarded and non-rewarded completions.
                    listener.onCompletion(Integer.toString(placementId), isRewardable);
                }
            }
        }, callbackExecutor);
    }
}
