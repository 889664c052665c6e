// Stand-in for the Moloco SDK's ad loading, shared by its ad objects: an ad loads the bid payload won for its ad unit.
package com.moloco.sdk.publisher;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdLoad {

    public interface Listener {
        void onAdLoadSuccess(MolocoAd ad);

        void onAdLoadFailed(MolocoAdError error);
    }

    final String adUnitId;
    /** The loaded bid, e.g. {"adUnit":"interstitial_home"} (native ads add their assets); null when not loaded. */
    JSONObject bid;

    AdLoad(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load(String bidPayload, Listener listener) {
        Moloco.post(() -> {
            MolocoAdError.ErrorType error = MolocoAdError.ErrorType.AD_LOAD_NO_BID;
            if (!TextUtils.isEmpty(bidPayload)) {
                try {
                    JSONObject json = new JSONObject(bidPayload);
                    if (adUnitId.equals(json.optString("adUnit"))) {
                        bid = json;
                        listener.onAdLoadSuccess(new MolocoAd());
                        return;
                    }
                    error = MolocoAdError.ErrorType.AD_LOAD_OTHER_AD_UNIT;
                } catch (JSONException e) {
                    error = null; // an unreadable payload fails without a type
                }
            }
            listener.onAdLoadFailed(new MolocoAdError(error));
        });
    }

    public boolean isLoaded() {
        return bid != null;
    }

    public void destroy() {
        bid = null;
    }
}
