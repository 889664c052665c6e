// Stand-in for the Moloco SDK's listener of a shown interstitial.
package com.moloco.sdk.publisher;

public interface InterstitialAdShowListener {
    void onAdShowSuccess(MolocoAd ad);

    void onAdShowFailed(MolocoAdError error);

    void onAdHidden(MolocoAd ad);

    void onAdClicked(MolocoAd ad);
}
