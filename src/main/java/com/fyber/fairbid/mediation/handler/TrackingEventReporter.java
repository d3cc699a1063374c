/*
 * Listens for display events and reports tracking for each one that was not marked failed and
 * whose placement is ready. It sends analytics events for show success, show error and show
 * timeout, and HTTP requests to the impression, click and completion URLs from the placement's
 * network result. It does not filter by ad type; the ad type only decides whether every click or
 * just the first is tracked, and whether completion is tracked. All callbacks are attached to the
 * AdDisplay and run on reportExecutor, which also runs the dispatched HTTP requests.
 */
package com.fyber.fairbid.mediation.handler;

import android.text.TextUtils;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.AbstractFuture;
import com.fyber.fairbid.common.concurrency.FutureUtils;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.EventStream;
import com.fyber.fairbid.request.JsonBody;
import com.fyber.fairbid.http.HttpClient;
import com.fyber.fairbid.http.HttpRequest;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.RequestPolicy;
import com.fyber.fairbid.mediation.TrackingUrls;
import com.fyber.fairbid.mediation.events.EventParamsBuilder;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.placements.Placement;
import com.fyber.fairbid.tracking.completion.CompletionPayloadBuilder;
import com.fyber.inneractive.sdk.events.SdkEvent;

import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class TrackingEventReporter implements EventStream.Listener<HandlerEvent.Event> {
    public TrackingEventReporter(ExecutorService reportExecutor,
                                 EventParamsBuilder eventParamsBuilder,
                                 RequestPolicy.Config trackingConfig) {
        this.reportExecutor = reportExecutor;
        this.eventParamsBuilder = eventParamsBuilder;
        this.trackingConfig = trackingConfig;
    }

    /**
     * Runs both the display callbacks and the submitted tracking requests.
     */
    public final ExecutorService reportExecutor;
    public final EventParamsBuilder eventParamsBuilder;
    public final RequestPolicy.Config trackingConfig;

    @Override
    public final void onEvent(HandlerEvent.Event event) {
        // Event type 1 = display
        if (event.getType() != 1) {
            return;
        }

        HandlerEvent.DisplayEvent displayEvent = (HandlerEvent.DisplayEvent) event;
        // Failed display events produce no tracking here.
        if (displayEvent.failed) {
            return;
        }

        final Placement placement = displayEvent.placement;
        final AdDisplay adDisplay = displayEvent.display;
        final MediationRequest request = displayEvent.request;

        // Nothing is attached when the placement is not ready, so tracking URLs are only read from
        // ready placements.
        if (!placement.isReady()) {
            return;
        }

        final Constants.AdType adType = placement.details.adType;

        TrackingUrls trackingUrls = placement.networkResult.getTrackingUrls();

        final String impressionUrl = trackingUrls.impressionUrl;

        adDisplay.adDisplayedListener.addCallback(new SettableFuture.Callback<Boolean>() {
            @Override
            public void onResult(Boolean result, Throwable t) {
                Logger.debug("TrackingEventReporter - result: " + result);
                // Both null and false skip impression tracking and the success event.
                if (result == Boolean.TRUE) {

                    // suppressEvents skips only the analytics event; the impression URL is still
                    // requested.
                    if (!request.suppressEvents) {
                        reportEvent(EventType.SHOW_SUCCESS, placement, request, null);
                    }

                    if (!TextUtils.isEmpty(impressionUrl)) {
                        Logger.automation("Reporting 'impression': " + impressionUrl);
                        HttpRequest impressionRequest = HttpClient.newRequest(impressionUrl).dispatch();
                        reportExecutor.submit(impressionRequest);
                    } else {
                        Logger.debug("TrackingEventReporter - impression not being tracked for successfully shown ad because impression URL was not found");
                    }
                }
            }

        }, reportExecutor);
        adDisplay.displayEventStream.addListener(new EventStream.Listener<DisplayResult>() {
            @Override
            public void onEvent(DisplayResult displayResult) {
                Logger.debug("TrackingEventReporter - DisplayResult: " + displayResult);
                // Successful results are ignored here because the success event comes from
                // adDisplayedListener. A TIMEOUT failure gives SHOW_FAIL_TIMEOUT with no message;
                // any other failure, including a null failure, gives SHOW_FAIL_ERROR with the
                // result's message.
                if (!displayResult.success) {
                    DisplayResult.Failure failure = displayResult.failure;
                    if (failure != null && failure.reason == DisplayResult.Reason.TIMEOUT) {
                        reportEventFor(EventType.SHOW_FAIL_TIMEOUT, placement, request);
                    } else {
                        String error = displayResult.getMessage();
                        reportEvent(EventType.SHOW_FAIL_ERROR, placement, request, error);
                    }
                }
            }
        }, reportExecutor);

        final String clickUrl = trackingUrls.clickUrl;
        // A null or empty click URL disables click tracking for this display.
        if (!TextUtils.isEmpty(clickUrl)) {
            if (adType == Constants.AdType.BANNER) {
                // Report all clicks
                adDisplay.clickEventStream.addListener(new BannerClickTracker(this, clickUrl), reportExecutor);
            } else {
                // Report only the first click for all other ad types
                adDisplay.clickEventStream.getFirstEventFuture().addListener(
                        new FirstClickTracker(this, adDisplay.clickEventStream.getFirstEventFuture(), clickUrl), reportExecutor);
            }
        }

        final String completionUrl = trackingUrls.completionUrl;

        // Completion is tracked only for rewarded placements that have a completion URL. When the
        // reward future yields true, a JSON body built from the request's rewardedOptions and the
        // URL is posted. Otherwise the exception, possibly null, is only logged.
        if (!TextUtils.isEmpty(completionUrl) && adType == Constants.AdType.REWARDED) {

            AbstractFuture<Boolean> rewardFuture = adDisplay.rewardListener;
            FutureUtils.FutureCallback<Boolean> callback = new FutureUtils.FutureCallback<Boolean>(rewardFuture) {
                @Override
                public void onComplete(Boolean result, Exception e) {
                    if (result == Boolean.TRUE) {
                        RewardedOptions options = request.rewardedOptions;
                        CompletionPayloadBuilder payloadBuilder = new CompletionPayloadBuilder().withOptions(options).withUrl(completionUrl);
                        Logger.automation("Reporting 'completion': " + completionUrl);
                        HttpRequest completionRequest = HttpClient.newRequest(completionUrl)
                                .withBody(new JsonBody(payloadBuilder.payload))
                                .dispatch();
                        reportExecutor.submit(completionRequest);
                    } else {
                        Logger.debug("TrackingEventReporter - Completion callback not successful - " + e);
                    }
                }
            };

            rewardFuture.addListener(callback, reportExecutor);
        }

    }

    /**
     * Both times are milliseconds since the current time. Example: request createdAt 1000, shownAt
     * 4000, now 5000 gives timeSinceRequest 4000 and timeSinceOpen 1000. Only SHOW_FAIL_ERROR adds
     * error_message, and an eventType outside the three constants sends nothing.
     */
    public final void reportEvent(int eventType, Placement placement, MediationRequest request, String errorMessage) {
        final long currentTime = System.currentTimeMillis();
        long showTime = placement.shownAt;
        long timeSinceRequest = currentTime - request.createdAt;
        long timeSinceOpen = currentTime - showTime;

        Map<String, Object> parameters;

        switch (eventType) {
            case EventType.SHOW_SUCCESS:
                parameters = eventParamsBuilder.build(placement, timeSinceRequest, timeSinceOpen);
                EventParamsBuilder.send(SdkEvent.FAIRBID_SHOW_SUCCESS, parameters, null);
                break;
            case EventType.SHOW_FAIL_ERROR:
                parameters = eventParamsBuilder.build(placement, timeSinceRequest, timeSinceOpen);
                parameters.put("error_message", errorMessage);
                EventParamsBuilder.send(SdkEvent.FAIRBID_SHOW_FAIL_ERROR, parameters, null);
                break;
            case EventType.SHOW_FAIL_TIMEOUT:
                parameters = eventParamsBuilder.build(placement, timeSinceRequest, timeSinceOpen);
                EventParamsBuilder.send(SdkEvent.FAIRBID_SHOW_FAIL_TIMEOUT, parameters, null);
                break;
        }
    }

    /**
     * Shorthand for reportEvent with no error message.
     */
    private void reportEventFor(int eventType, Placement placement, MediationRequest request) {
        reportEvent(eventType, placement, request, null);
    }

    /**
     * Logs the click URL, then builds the request and submits it on the given reporter's executor.
     */
    public static void submitTrackingUrl(TrackingEventReporter reporter, String url) {
        Logger.automation("Reporting 'click': " + url);
        HttpRequest clickRequest = HttpClient.newRequest(url).dispatch();
        reporter.reportExecutor.submit(clickRequest);
    }

    /**
     * Int constants for reportEvent. values returns a copy, so changing the returned array leaves
     * VALUES untouched.
     */
    static final class EventType {
        public static final int SHOW_SUCCESS = 1;
        public static final int SHOW_FAIL_ERROR = 2;
        public static final int SHOW_FAIL_TIMEOUT = 3;
        public static final int[] VALUES = new int[]{SHOW_SUCCESS, SHOW_FAIL_ERROR, SHOW_FAIL_TIMEOUT};

        public static int[] values() {
            return VALUES.clone();
        }

        protected EventType() {
        }
    }

}
