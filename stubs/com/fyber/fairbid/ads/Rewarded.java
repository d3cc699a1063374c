/*
 * Stand-in for FairBid's rewarded placements (com.fyber.fairbid.ads.Rewarded), an ad service. A
 * request is filled from an offer the ad networks have made for that placement (each offer fills
 * one request; with none, the placement is unavailable); the ad is kept until shown. It shows on
 * the activity it is given, or fails to if that activity is finishing. The listener hears each
 * event on the main thread, as FairBid's does. The outside world's part: offer() is an ad network
 * bidding, onScreen() the ad the user sees, which they click, watch to the end and close.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Logger;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.TreeSet;
import java.util.function.Consumer;

public final class Rewarded {
    /** An ad network's bid for one ad: who serves it, what it pays; what it does not tell, null. */
    public static final class Offer {
        public String demandSource, networkInstanceId, renderingSdk, renderingSdkVersion,
                advertiserDomain, campaignId, creativeId, currency;
        public double netPayout;
        /** The payout is the network's estimate, not its bid. */
        public boolean estimated;
    }

    /** A filled ad; once on screen, the user's part. */
    public static final class Ad {
        public final String placementId;
        public final ImpressionData impressionData;
        private boolean watchedToEnd;

        Ad(String placementId, ImpressionData impressionData) {
            this.placementId = placementId;
            this.impressionData = impressionData;
        }

        public void click() {
            tell(listener -> listener.onClick(placementId));
        }

        public void watchToEnd() {
            watchedToEnd = true;
        }

        /** The user closes the ad: rewarded only if they watched it to the end. */
        public void close() {
            synchronized (Rewarded.class) {
                if (onScreen == this)
                    onScreen = null;
            }
            boolean rewarded = watchedToEnd;
            tell(listener -> {
                listener.onCompletion(placementId, rewarded);
                listener.onHide(placementId);
            });
        }
    }

    private static RewardedListener listener;
    private static final Map<String, Queue<Offer>> offers = new HashMap<>();
    private static final Map<String, Ad> filled = new HashMap<>();
    private static Ad onScreen;

    private Rewarded() {}

    public static synchronized void setRewardedListener(RewardedListener rewardedListener) {
        listener = rewardedListener;
    }

    public static void request(String placementId) {
        Logger.debug("request " + placementId);
        tell(listener -> {
            listener.onRequestStart(placementId);
            if (fill(placementId))
                listener.onAvailable(placementId);
            else
                listener.onUnavailable(placementId);
        });
    }

    private static synchronized boolean fill(String placementId) {
        if (filled.containsKey(placementId))
            return true;
        Queue<Offer> queue = offers.get(placementId);
        Offer offer = queue == null ? null : queue.poll();
        if (offer == null || !FairBid.hasStarted())
            return false;
        filled.put(placementId, new Ad(placementId,
                new ImpressionData(ImpressionData.PlacementType.REWARDED, offer)));
        return true;
    }

    public static synchronized boolean isAvailable(String placementId) {
        return filled.containsKey(placementId);
    }

    /** Shows the placement's ad on the activity; options: none are used here. */
    public static void show(String placementId, Object options, Activity activity) {
        Ad ad;
        synchronized (Rewarded.class) {
            ad = filled.remove(placementId);
        }
        if (ad == null)
            return;
        Logger.debug("show " + placementId);
        tell(listener -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                listener.onShowFailure(placementId, ad.impressionData);
                return;
            }
            synchronized (Rewarded.class) {
                onScreen = ad;
            }
            listener.onShow(placementId, ad.impressionData);
        });
    }

    /** An ad network offers an ad for the placement. */
    public static synchronized void offer(String placementId, Offer offer) {
        offers.computeIfAbsent(placementId, id -> new ArrayDeque<>()).add(offer);
    }

    /** The ad the user sees now, or null. */
    public static synchronized Ad onScreen() {
        return onScreen;
    }

    public static synchronized TreeSet<String> readyPlacements() {
        return new TreeSet<>(filled.keySet());
    }

    public static synchronized void reset() {
        listener = null;
        offers.clear();
        filled.clear();
        onScreen = null;
    }

    private static void tell(Consumer<RewardedListener> event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            RewardedListener current;
            synchronized (Rewarded.class) {
                current = listener;
            }
            if (current != null)
                event.accept(current);
        });
    }
}
