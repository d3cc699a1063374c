/*
 * Stand-in for FairBid's rewarded ad listener (com.fyber.fairbid.ads.rewarded.RewardedListener):
 * the events of a rewarded placement, heard on the main thread.
 */
package com.fyber.fairbid.ads.rewarded;

import com.fyber.fairbid.ads.ImpressionData;

public interface RewardedListener {
    void onRequestStart(String placementId);

    void onAvailable(String placementId);

    void onUnavailable(String placementId);

    void onShow(String placementId, ImpressionData impressionData);

    void onShowFailure(String placementId, ImpressionData impressionData);

    void onClick(String placementId);

    void onCompletion(String placementId, boolean userRewarded);

    void onHide(String placementId);
}
