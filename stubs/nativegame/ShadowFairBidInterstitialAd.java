/*
 * Stand-in for the native game's side of FairBidInterstitialAd: each native method records its call.
 */
package nativegame;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ClassName;

@Implements(className = "com.gallador.fairbid.FairBidInterstitialAd")
public class ShadowFairBidInterstitialAd {
    @Implementation
    protected static void adAvailable() {
        NativeGame.record("FairBidInterstitialAd", "adAvailable");
    }

    @Implementation
    protected static void adRequestFailed() {
        NativeGame.record("FairBidInterstitialAd", "adRequestFailed");
    }

    @Implementation
    protected static void adClicked() {
        NativeGame.record("FairBidInterstitialAd", "adClicked");
    }

    @Implementation
    protected static void adShown(@ClassName("com.gallador.fairbid.AdImpressionData") Object data) {
        NativeGame.record("FairBidInterstitialAd", "adShown", data);
    }

    @Implementation
    protected static void adCompleted() {
        NativeGame.record("FairBidInterstitialAd", "adCompleted");
    }

    @Implementation
    protected static void adFailedToShow(@ClassName("com.gallador.fairbid.AdImpressionData") Object data) {
        NativeGame.record("FairBidInterstitialAd", "adFailedToShow", data);
    }

    @Implementation
    protected static void adHidden() {
        NativeGame.record("FairBidInterstitialAd", "adHidden");
    }
}
