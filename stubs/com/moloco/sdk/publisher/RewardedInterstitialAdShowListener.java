// Stand-in for the Moloco SDK's listener of a shown rewarded interstitial.
package com.moloco.sdk.publisher;

public interface RewardedInterstitialAdShowListener extends InterstitialAdShowListener {
    void onUserRewarded(MolocoAd ad);

    void onRewardedVideoStarted(MolocoAd ad);

    void onRewardedVideoCompleted(MolocoAd ad);
}
