package com.gallador.fairbid;

import android.app.Activity;
import android.util.Log;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.internal.Logger;
import com.gallador.ogk.ActivityLocator;

import java.util.HashSet;

/**
 * Drives FairBid rewarded placements, and the listener forwards each event to the native hooks
 * below.
 */
public class FairBidInterstitialAd
{
    /** Logging level.
     */
    static public final int kLogLevelVerbose = 0;
    static public final int kLogLevelInfo    = 1;
    static public final int kLogLevelError   = 2;
    static public final int kLogLevelSilent  = 3;

    /** Initialise FairBid
     *
     * @return          False if there is no activity to start FairBid with, true otherwise
     */
    static public boolean     initialise(String ogkApiKey, boolean log, boolean marketplace)
    {
        Activity activity = ActivityLocator.activity;
        if (activity == null) {
            return false;
        }

        FairBid f = FairBid.configureForAppId(ogkApiKey);
        if (!log && !f.a()) {
            FairBid.config.b |= 1;
        }

        if (!f.a()) {
            Logger.setDebugLogging(true);
        }

        f.start(activity);

        Rewarded.setRewardedListener(new RewardedListener()
        {
            @Override public void onAvailable(String placementId) {
                Log.d(LOG_TAG, "onAvailable");
                adAvailable();
                // Both availability outcomes clear the in-progress mark, so canRequestAd allows a
                // new request for this placement.
                setRequestsCompleted(placementId);
            }
            @Override public void onUnavailable(String placementId) {
                Log.d(LOG_TAG, "onUnavailable");
                adRequestFailed();
                setRequestsCompleted(placementId);
            }

            @Override public void onRequestStart(String placementId) {
                Log.d(LOG_TAG, "onRequestStart");
            }

            @Override public void onShow(String impressionId, ImpressionData impressionData)
            {
                Log.d(LOG_TAG, "onShow");
                adShown(AdImpressionData.FromFyberImpressionData(impressionData));
            }

            @Override public void onShowFailure(String impressionId, ImpressionData impressionData) {
                Log.d(LOG_TAG, "onShowFailure");
                adFailedToShow(AdImpressionData.FromFyberImpressionData(impressionData));
            }

            @Override public void onHide(String placementId) {
                Log.d(LOG_TAG, "onHide");
            }

            @Override public void onClick(String placementId) {
                Log.d(LOG_TAG, "onClick");
                adClicked();
            }
            // An unsuccessful completion is reported as adHidden; onHide itself reaches no native
            // hook.
            @Override public void onCompletion(String placementId, boolean success) {
                if (success)
                {
                    Log.d(LOG_TAG, "onCompletion success");
                    adCompleted();
                }
                else
                {
                    Log.d(LOG_TAG, "onCompletion fail");
                    adHidden();
                }
            }
        });

        return true;
    }

    /** Make the request to show our diagnostics interface
     */
    static public void showDiagnostics()
    {
        FairBid.showTestSuite(ActivityLocator.activity);
    }

    /**
     * This asks FairBid directly and ignores the in-progress set.
     */
    static public boolean isAdAvailable(String placementId) { return Rewarded.isAvailable(placementId); }
    static public boolean canRequestAd(String placementId) { return !isRequestInProgress(placementId); }

    /** Request we try to cache an ad
     *
     * @param  placementId The placement we want to show ads from
     * @return             True - success. The various callbacks will be called when the request completes / fails
     */
    static public boolean requestAd(String placementId)
    {
        // The mark is set before the request, so an availability callback that fires at once
        // clears it. requestAd does not check canRequestAd, so a second call issues a second
        // request. It always returns true.
        setRequestInProgress(placementId);
        Rewarded.request(placementId);
        return true;
    }

    /** If there's an ad currently cached, try to show it
     *
     * @return True if an ad was shown.
     */
    static public boolean tryShowAd(String placementId)
    {
        if (!Rewarded.isAvailable(placementId)) {
            return false;
        }
        // Availability is checked first, so with no activity the cached ad is left in place for a
        // later call.
        Activity activity = ActivityLocator.activity;
        if (activity == null) {
            return false;
        }
        Rewarded.show(placementId, null, activity);

        return true;
    }

    /**
     * This is synchronized on the class, as are the other two methods that touch the set.
     */
    static public synchronized boolean isRequestInProgress(String placementId) {
        return m_requestsInProgress.contains(placementId);
    }

    static public synchronized void setRequestInProgress(String placementId) {
        m_requestsInProgress.add(placementId);
    }

    static public synchronized void setRequestsCompleted(String placementId) {
        m_requestsInProgress.remove(placementId);
    }

    static private final String LOG_TAG = "FairBidRewardedListener";
    /**
     * Holds placements with an outstanding request. requestAd adds an id, and onAvailable or
     * onUnavailable removes it. Because it is a set, repeated requests for one placement leave a
     * single entry.
     */
    static public HashSet<String>  m_requestsInProgress = new HashSet<String>();

    // Hooks to our C++ object
    static public native void adAvailable();
    static public native void adRequestFailed();
    static public native void adClicked();
    static public native void adShown(AdImpressionData data);
    static public native void adCompleted();
    static public native void adFailedToShow(AdImpressionData data);
    static public native void adHidden();
}
