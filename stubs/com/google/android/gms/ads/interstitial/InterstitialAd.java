// Stand-in for Google Mobile Ads' interstitial ad.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdDemand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;

/**
 * Load ignores the context and fills from AdDemand's arranged demand rather than the network.
 */
public class InterstitialAd extends FullScreenAd {

    private InterstitialAd(AdDemand bid) {
        super(bid);
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        AdDemand.load(adUnitId, request, callback, InterstitialAd::new);
    }

    public void show(Activity activity) {
        show(activity, null);
    }
}
