// Stand-in for the Moloco SDK's interstitial ad: shown once per load; a rewarded one plays its video and rewards unless the bid says the viewer skips; the bid also says whether the viewer clicks.
package com.moloco.sdk.publisher;

public class InterstitialAd extends AdLoad {

    InterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public void show(InterstitialAdShowListener listener) {
        MolocoAd ad = new MolocoAd();
        if (!isLoaded()) {
            Moloco.post(() -> listener.onAdShowFailed(new MolocoAdError(MolocoAdError.ErrorType.AD_SHOW_NOT_LOADED)));
            return;
        }
        boolean skipped = bid.optBoolean("skipped");
        boolean clicked = bid.optBoolean("clicked");
        bid = null;
        Moloco.post(() -> {
            listener.onAdShowSuccess(ad);
            if (this instanceof RewardedInterstitialAd && listener instanceof RewardedInterstitialAdShowListener) {
                RewardedInterstitialAdShowListener rewarded = (RewardedInterstitialAdShowListener) listener;
                rewarded.onRewardedVideoStarted(ad);
                if (!skipped) {
                    rewarded.onRewardedVideoCompleted(ad);
                    rewarded.onUserRewarded(ad);
                }
            }
            if (clicked) {
                listener.onAdClicked(ad);
            }
            listener.onAdHidden(ad);
        });
    }
}
