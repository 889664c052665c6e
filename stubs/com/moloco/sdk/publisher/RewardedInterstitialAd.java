// Stand-in for the Moloco SDK's rewarded interstitial ad (see InterstitialAd.show).
package com.moloco.sdk.publisher;

public class RewardedInterstitialAd extends InterstitialAd {

    RewardedInterstitialAd(String adUnitId) {
        super(adUnitId);
    }
}
