/*
 * Turns handler events for a single ad type into listener callbacks. Request events wait on the
 * placement future. A ready placement cancels any pending retry and posts "available". Otherwise
 * the handler posts "unavailable" and, if the request policy allows, schedules an automated
 * re-request through a per-placement RetryTimer. Display events either report a show failure at
 * once or attach callbacks to the AdDisplay for show, hide and first click. The event path, the
 * timer tasks and pause/resume all share pendingPlacements and retryTimers. Subclasses implement
 * the abstract callbacks and forward them to the listener held in listenerRef.
 */
package com.fyber.fairbid.mediation.handler;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.impressiondata.FallbackImpressionData;
import com.fyber.fairbid.ads.impressiondata.ImpressionDataFactory;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.PauseController;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.RequestPolicy;
import com.fyber.fairbid.internal.RetryTimer;
import com.fyber.fairbid.mediation.MediationHelper;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Ad handler for a certain Ad Type.
 * Each instance should be self contained, so it can be a proper consumer of all the lifecycle events
 */
public abstract class BaseAdHandler<V> implements PauseSignal.Listener, EventStream.Listener<HandlerEvent.Event> {
    public final FairBid.Settings fairBidConfig;
    public final Constants.AdType adType;

    public final ScheduledExecutorService scheduler;
    public final PauseController lifecycleSignal;
    public final Executor callbackExecutor;
    public MediationHelper mediationHelper;

    /**
     * Placement ids whose automatic request is scheduled but has not yet run. An id is added in
     * scheduleAutomaticRequest and removed when the timer task runs or cancelRequest is called.
     * onResume reads it to decide which timers to start again.
     */
    public final Set<Integer> pendingPlacements = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * One RetryTimer per placement id, created the first time that placement needs an automatic
     * request. Entries are never removed here; cancelRequest resets a timer and leaves it in the
     * map for reuse.
     */
    public final Map<Integer, RetryTimer> retryTimers = new ConcurrentHashMap<>();
    /**
     * Every subclass callback reads this once and does nothing while it holds null.
     */
    public final AtomicReference<V> listenerRef = new AtomicReference<>();

    public BaseAdHandler(Constants.AdType adType,
            FairBid.Settings fairBidConfig,
            ScheduledExecutorService scheduler,
            PauseController lifecycleSignal,
            Executor callbackExecutor,
            MediationHelper mediationHelper) {
        this.adType = adType;
        this.fairBidConfig = fairBidConfig;
        this.scheduler = scheduler;
        this.lifecycleSignal = lifecycleSignal;
        this.mediationHelper = mediationHelper;

        // This registers for pause and resume before callbackExecutor is assigned. onPause and
        // onResume only touch retryTimers and pendingPlacements, which are already initialised at
        // this point.
        lifecycleSignal.addListener(this);

        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Replaces any earlier listener; passing null turns later callbacks into no-ops.
     */
    public final void setListener(V listener) {
        listenerRef.set(listener);
    }

    @Override
    public final void onEvent(HandlerEvent.Event event) {
        // Each handler acts only on events for its own adType and returns early for the rest.
        if (event.adType != adType) {
            return;
        }

        // Event types: 0 = request, 1 = display, 2 = request start
        if (event.getType() == 0) {
            HandlerEvent.RequestEvent requestEvent = (HandlerEvent.RequestEvent) event;

            // With skipCheck, "unavailable" is posted at once, without waiting on the placement
            // future and without scheduling an automatic request.
            if (requestEvent.skipCheck) {
                postUnavailable(event.placementId);
                return;
            }

            final int placementId = event.placementId;
            // The callback runs on the scheduler once the placement future completes. A null
            // placement, as when the future failed, is treated the same as a placement that is not
            // ready.
            requestEvent.placementFuture.addListener(new FutureUtils.FutureCallback<Placement>(requestEvent.placementFuture) {
                @Override
                public void onComplete(Placement placement, Exception exception) {
                    if (placement == null || !placement.isReady()) {
                        postUnavailable(placementId);
                        // An automatic request is scheduled only when RequestPolicy enables it for
                        // this config and ad type; otherwise the "unavailable" callback is the
                        // only outcome.
                        if (RequestPolicy.isAutomaticRequestEnabled(fairBidConfig, adType)) {
                            scheduleAutomaticRequest(placementId);
                        }
                        return;
                    }

                    // The pending retry is cancelled before "available" is posted, so the timer
                    // does not later fire a second request for a placement that is already ready.
                    cancelRequest(placementId);
                    postAvailable(placementId);

                }
            }, scheduler);
        } else if (event.getType() == 1) {
            HandlerEvent.DisplayEvent displayEvent = (HandlerEvent.DisplayEvent) event;
            if (displayEvent.failed) {
                // A failed display attaches no AdDisplay observers. onShowFailure is called
                // directly on the thread delivering the event, not through callbackExecutor.
                onShowFailure(event.placementId, buildImpressionData(displayEvent, mediationHelper, false));
            } else {
                observeDisplay(displayEvent);
            }
        } else if (event.getType() == 2) {
            final int placementId = event.placementId;
            callbackExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    onRequestStart(placementId);
                }
            });
        }
    }

    public abstract void onRequestStart(int placementId);

    /**
     * Attaches three independent callbacks, each delivered on callbackExecutor. RewardedHandler
     * overrides this and calls it first.
     */
    public void observeDisplay(final HandlerEvent.DisplayEvent displayEvent) {
        final int placementId = displayEvent.placementId;
        AdDisplay adDisplay = displayEvent.display;
        adDisplay.adDisplayedListener.addCallback(new SettableFuture.Callback<Boolean>() {
                @Override
                public void onResult(Boolean result, Throwable t) {
                    // A null result, for example from a future that completed with an error,
                    // counts as not displayed.
                    boolean adDisplayed = result != null && result;

                    if (adDisplayed) {
                        // onShow waits for displayEvent.request to complete as well. Its value and
                        // error are both ignored, so onShow fires either way once the request
                        // settles.
                        displayEvent.request.addCallback(new SettableFuture.Callback<Object>() {
                            @Override
                            public void onResult(Object pricing, Throwable t) {
                                BaseAdHandler.this.onShow(placementId, buildImpressionData(displayEvent, mediationHelper, true));
                            }
                        }, callbackExecutor);
                    } else {
                        BaseAdHandler.this.onShowFailure(placementId, buildImpressionData(displayEvent, mediationHelper, false));
                    }
                }
            }, callbackExecutor);
        adDisplay.closeListener.addListener(new Runnable() {
            @Override
            public void run() {
                BaseAdHandler.this.onHide(placementId);
            }
        }, callbackExecutor);

        // Only the first click is forwarded; later clicks on the same display produce no onClick.
        adDisplay.clickEventStream.getFirstEventFuture().addListener(new Runnable() {
            @Override
            public void run() {
                BaseAdHandler.this.onClick(placementId);
            }
        }, callbackExecutor);
    }

    public abstract void onHide(int placementId);

    public abstract void onShowFailure(int placementId, ImpressionData impressionData);

    public abstract void onShow(int placementId, ImpressionData impressionData);

    public abstract void onClick(int placementId);

    @Override
    public final void onPause(PauseSignal pauseSignal) {
        // Every timer is stopped; onResume starts again those of placements still pending.
        for (RetryTimer retryTimer : retryTimers.values()) {
            retryTimer.stop();
        }
    }

    @Override
    public final void onResume(PauseSignal pauseSignal) {
        // Resume resets every timer's interval back to its schedule's start, and starts again the
        // timers of placements whose automatic request is still pending.
        for (Map.Entry<Integer, RetryTimer> entry : retryTimers.entrySet()) {
            Logger.debug(String.format(Locale.ENGLISH, "Resetting retry interval for placement %d adtype %s", entry.getKey(), adType));
            entry.getValue().reset();
            // The active check keeps a running timer from being started twice. Example: placement
            // 7 is pending when the app pauses, so its timer is stopped. On resume it is reset and
            // started again from the first interval of its schedule.
            if (pendingPlacements.contains(entry.getKey()) && !entry.getValue().active) {
                entry.getValue().start();
            }
        }
    }

    /**
     * For an id with no timer, only the set removal runs, and that does nothing if the id is
     * absent.
     */
    public final void cancelRequest(final int placementId) {
        if (retryTimers.get(placementId) != null) {
            Logger.debug("Cancelling automatic request for " + adType + " - " + placementId);
            retryTimers.get(placementId).reset();
        }

        pendingPlacements.remove(placementId);

    }

    /**
     * Does nothing while the placement is already pending, so repeated "not ready" results do not
     * stack timers or requests.
     */
    private void scheduleAutomaticRequest(final int placementId) {
        if (!pendingPlacements.contains(placementId)) {
            pendingPlacements.add(placementId);

            RetryTimer timer = retryTimers.get(placementId);
            if (timer != null) {
                // A reused timer is stopped first if it is still active, then restarted below.
                if (timer.active) {
                    timer.stop();
                }
            } else {
                // The task sends an automated MediationRequest and then clears the pending flag,
                // so a later "not ready" result can schedule again.
                PausableRunnable autoRequestRunnable = new PausableRunnable(lifecycleSignal, scheduler) {
                    @Override
                    public final void execute() {
                        Logger.debug("Running automatic request for " + adType + " - " + placementId);
                        MediationRequest mediationRequest = new MediationRequest(adType, placementId);
                        mediationRequest.automated = true;
                        MediationManager.getInstance().requestAd(mediationRequest);

                        pendingPlacements.remove(placementId);
                    }
                };

                // Six intervals in seconds, doubling from 10 to 320. The same timer and schedule
                // serve every later retry for this placement.
                long[] intervals = {10L, 20L, 40L, 80L, 160L, 320L};
                RetryTimer.Schedule schedule = new RetryTimer.Schedule(intervals, TimeUnit.SECONDS);
                timer = new RetryTimer(autoRequestRunnable, schedule, scheduler);
                retryTimers.put(placementId, timer);
            }
            timer.start();
        }
    }


    private void postUnavailable(int placementId) {
        // Availability callbacks always go through callbackExecutor, never the scheduler thread
        // that completed the placement future.
        callbackExecutor.execute(new UnavailableTask<>(this, placementId));
    }

    private void postAvailable(int placementId) {
        callbackExecutor.execute(new AvailableTask<>(this, placementId));
    }

    public abstract void onAvailabilityChanged(int placementId, boolean available);

    /**
     * Falls back to FallbackImpressionData, built from the ad type's placement type and the
     * helper's ad info, when the network result is null or a NullPointerException is thrown while
     * building the data. A successful show passes the result's pricing value; a failure uses the
     * failure variant with no pricing argument.
     */
    public static ImpressionData buildImpressionData(HandlerEvent.DisplayEvent displayEvent, MediationHelper mediationHelper, boolean showSuccessful) {
        try {
            NetworkResult result = displayEvent.placement.networkResult;
            if (result != null) {
                if (showSuccessful) {
                    return ImpressionDataFactory.createForShow(result, result.getPricingValue(), mediationHelper);
                } else {
                    return ImpressionDataFactory.createForFailure(result, mediationHelper);
                }
            }
        } catch (NullPointerException e) {
            Logger.error("BaseLifecycleEventConsumer - There was a problem retrieving the Impression Data because the ad has to be requested beforehand", e);
        }

        Constants.AdType adType = displayEvent.adType;
        return new FallbackImpressionData(adType.getPlacementType(), mediationHelper.getAdInfo(adType));
    }

    /**
     * Fixed-value tasks that call onAvailabilityChanged with false here and true in AvailableTask.
     */
    private static class UnavailableTask<V> implements Runnable {

        private final BaseAdHandler<V> adHandler;
        private final int placementId;

        UnavailableTask(BaseAdHandler<V> adHandler, int placementId) {
            this.adHandler = adHandler;
            this.placementId = placementId;
        }

        @Override
        public void run() {
            adHandler.onAvailabilityChanged(placementId, false);
        }
    }

    private static class AvailableTask<V> implements Runnable {

        private final BaseAdHandler<V> adHandler;
        private final int placementId;

        AvailableTask(BaseAdHandler<V> adHandler, int placementId) {
            this.adHandler = adHandler;
            this.placementId = placementId;
        }

        @Override
        public void run() {
            adHandler.onAvailabilityChanged(placementId, true);
        }
    }
}
