/*
 * Exercises FairBidInterstitialAd on top of FairBid's rewarded ads: initialising, requesting,
 * showing and diagnostics. Each callback reaches native code as a recorded call. Calls the native
 * game would make go through game(), which runs them on the GL thread and waits. FairBid's
 * callbacks are posted to the main looper and land only after idle(). Offers staged with
 * Rewarded.offer decide whether a request fills, and the test drives the on-screen ad to watch,
 * click or close. FairBid's state and the in-progress request set are cleared before each test.
 */
package com.gallador.fairbid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Rewarded;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import nativegame.NativeGame;
import testsupport.Game;

@RunWith(RobolectricTestRunner.class)
public class FairBidInterstitialAdTest {
    private Activity activity;

    @Before
    public void setUp() {
        FairBid.reset();
        // The in-progress request set is static, so a request left open by an earlier test would
        // make canRequestAd return false here.
        FairBidInterstitialAd.m_requestsInProgress.clear();
    }

    /** Launches the game and starts FairBid as the native game does. */
    private void launchAndInitialise() throws Exception {
        activity = Game.launch().get();
        // initialise runs on the GL thread after launch and returns true once FairBid has started.
        assertTrue(game(() -> FairBidInterstitialAd.initialise("app-key", false, false)));
    }

    /** Calls the app as the native game does, on the GL thread, and waits for that call only. */
    private static <T> T game(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Cocos2dxGLSurfaceView.mCocos2dxGLSurfaceView.queueEvent(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /** Lets the main thread hear what FairBid posted. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an offer with the demand source, net payout and currency that the impression data
     * reports later.
     */
    private static Rewarded.Offer offer(String source, double payout, String currency) {
        Rewarded.Offer offer = new Rewarded.Offer();
        offer.demandSource = source;
        offer.netPayout = payout;
        offer.currency = currency;
        return offer;
    }

    /**
     * Method names of the calls recorded from FairBidInterstitialAd, in order, with calls from
     * other classes left out.
     */
    private static List<String> calls() {
        return NativeGame.calls.stream().filter(c -> c.className.equals("FairBidInterstitialAd"))
                .map(c -> c.method).toList();
    }

    @Test
    public void requestedAdIsShownAndRewarded() throws Exception {
        launchAndInitialise();
        Rewarded.offer("101", offer("NetworkA", 0.015, "USD"));

        // While the request is in flight a repeat request for the placement is refused; once the
        // fill arrives on the main looper, the placement can be requested again and reads as
        // available.
        assertTrue(game(() -> FairBidInterstitialAd.requestAd("101")));
        assertFalse(FairBidInterstitialAd.canRequestAd("101"));
        idle();
        assertEquals(List.of("adAvailable"), calls());
        assertTrue(FairBidInterstitialAd.canRequestAd("101"));
        assertTrue(FairBidInterstitialAd.isAdAvailable("101"));

        // Watching to the end and then closing reports adShown then adCompleted, the shown data
        // matches the offer and the impression id, and afterwards the placement is no longer
        // available.
        assertTrue(game(() -> FairBidInterstitialAd.tryShowAd("101")));
        idle();
        Rewarded.Ad ad = Rewarded.onScreen();
        ad.watchToEnd();
        ad.close();
        idle();
        assertEquals(List.of("adAvailable", "adShown", "adCompleted"), calls());
        AdImpressionData shown = (AdImpressionData) NativeGame.callsTo("adShown").get(0).args[0];
        assertEquals("NetworkA", shown.getDemandSource());
        assertEquals(0.015, shown.getNetPayout(), 0);
        assertEquals(ad.impressionData.getImpressionId(), shown.getImpressionId());
        assertFalse(FairBidInterstitialAd.isAdAvailable("101"));
    }

    @Test
    public void initialiseNeedsAnActivity() {
        // With no launched activity, initialise returns false and FairBid does not start.
        assertFalse(FairBidInterstitialAd.initialise("app-key", true, false));
        assertFalse(FairBid.hasStarted());
    }

    @Test
    public void initialiseKeepsFairBidQuietUnlessLogsAreWanted() throws Exception {
        launchAndInitialise();
        assertEquals("app-key", FairBid.config.appId);
        // When logs are not wanted the QUIET bit is set in the config flags; asking for logs
        // leaves it clear.
        assertEquals(FairBid.QUIET, FairBid.config.b & FairBid.QUIET);

        FairBid.reset();
        assertTrue(game(() -> FairBidInterstitialAd.initialise("app-key", true, false)));
        assertEquals(0, FairBid.config.b & FairBid.QUIET);
    }

    @Test
    public void unfilledRequestFailsAndLeavesNothingToShow() throws Exception {
        launchAndInitialise();
        // No offer is staged, so the request stays in progress until idle delivers the failure.
        FairBidInterstitialAd.requestAd("101");
        assertTrue(FairBidInterstitialAd.isRequestInProgress("101"));
        idle();
        assertEquals(List.of("adRequestFailed"), calls());
        assertTrue(FairBidInterstitialAd.canRequestAd("101"));
        assertFalse(FairBidInterstitialAd.isAdAvailable("101"));
        // With nothing to show, tryShowAd returns false and no callback follows.
        assertFalse(FairBidInterstitialAd.tryShowAd("101"));
        idle();
        assertEquals(List.of("adRequestFailed"), calls());
    }

    @Test
    public void adClosedEarlyIsHiddenAndItsDataCopiedAsNativeCodeReadsIt() throws Exception {
        launchAndInitialise();
        // A null source and currency with an estimated payout show how the data is copied: the
        // source and advertiser domain become empty strings, while the currency stays null.
        Rewarded.Offer offer = offer(null, 0.02, null);
        offer.estimated = true;
        offer.creativeId = "creative-9";
        Rewarded.offer("101", offer);
        FairBidInterstitialAd.requestAd("101");
        idle();
        FairBidInterstitialAd.tryShowAd("101");
        idle();
        // Closing without watching to the end reports adHidden instead of adCompleted, after
        // adClicked.
        Rewarded.onScreen().click();
        Rewarded.onScreen().close();
        idle();

        assertEquals(List.of("adAvailable", "adShown", "adClicked", "adHidden"), calls());
        AdImpressionData data = (AdImpressionData) NativeGame.callsTo("adShown").get(0).args[0];
        assertEquals("", data.getDemandSource());
        assertEquals("", data.getAdvertiserDomain());
        assertEquals("creative-9", data.getCreativeId());
        assertNull(data.getCurrency());
        assertEquals(2, data.getPlacementType());   // REWARDED
        assertEquals(1, data.getPriceAccuracy());   // PREDICTED
    }

    @Test
    public void adThatCannotBeShownReachesAdFailedToShow() throws Exception {
        launchAndInitialise();
        Rewarded.offer("101", offer("NetworkA", 0, "EUR"));
        FairBidInterstitialAd.requestAd("101");
        idle();
        // With the activity finished, tryShowAd still returns true, but the show fails as
        // adFailedToShow carrying the offer's data, and the placement is used up.
        activity.finish();

        assertTrue(FairBidInterstitialAd.tryShowAd("101"));
        idle();
        assertEquals(List.of("adAvailable", "adFailedToShow"), calls());
        AdImpressionData data = (AdImpressionData) NativeGame.callsTo("adFailedToShow").get(0).args[0];
        assertEquals("EUR", data.getCurrency());
        assertEquals(0, data.getPriceAccuracy());   // UNDISCLOSED
        assertFalse(FairBidInterstitialAd.isAdAvailable("101"));
    }

    @Test
    public void diagnosticsOpenTheTestSuite() throws Exception {
        launchAndInitialise();
        Rewarded.offer("101", offer("NetworkA", 0.01, "USD"));
        FairBidInterstitialAd.requestAd("101");
        idle();

        // Diagnostics run on the GL thread, and the dialog they open names the app key and the
        // requested placement.
        game(() -> { FairBidInterstitialAd.showDiagnostics(); return null; });
        idle();
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(text, text.contains("app-key") && text.contains("[101]"));
    }
}
