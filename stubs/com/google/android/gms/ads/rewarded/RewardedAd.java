// Stand-in for Google Mobile Ads' rewarded ad.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdDemand;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/**
 * Load ignores the context and fills from AdDemand's arranged demand rather than the network.
 */
public class RewardedAd extends FullScreenAd {

    private RewardedAd(AdDemand bid) {
        super(bid);
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        AdDemand.load(adUnitId, request, callback, RewardedAd::new);
    }

    @Override
    public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        super.show(activity, rewardListener);
    }
}
