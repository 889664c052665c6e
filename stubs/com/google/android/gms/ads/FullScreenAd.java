// Stand-in for Google Mobile Ads: what its interstitial and rewarded ads share, a filled bid that shows once.
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.rewarded.RewardItem;

public abstract class FullScreenAd {

    private final AdDemand bid;
    private final ResponseInfo responseInfo;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;
    private boolean shown;

    protected FullScreenAd(AdDemand bid) {
        this.bid = bid;
        responseInfo = new ResponseInfo(bid);
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback) {
        this.fullScreenContentCallback = fullScreenContentCallback;
    }

    public OnPaidEventListener getOnPaidEventListener() {
        return onPaidEventListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener onPaidEventListener) {
        this.onPaidEventListener = onPaidEventListener;
    }

    /**
     * Shows on the main looper: shown, impression, the paid value (the bid per impression), the
     * viewer's click, the reward when earned, then dismissal. A second show, or none over an
     * activity, fails.
     */
    protected void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
        boolean showing = !shown && activity != null;
        shown |= showing;
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback != null
                    ? fullScreenContentCallback : new FullScreenContentCallback() { };
            if (!showing) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad was already shown or has no activity.", AdDemand.DOMAIN));
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(Math.round(bid.ecpmUsd * 1000)));
            }
            if (bid.clicked) {
                callback.onAdClicked();
            }
            if (rewardListener != null && bid.earnsReward) {
                rewardListener.onUserEarnedReward(new RewardItem() { });
            }
            callback.onAdDismissedFullScreenContent();
        });
    }
}
