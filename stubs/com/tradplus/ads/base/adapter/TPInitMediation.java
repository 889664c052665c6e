// Stand-in for the TradPlus host SDK's base of network init managers, with the callback an init answers.
package com.tradplus.ads.base.adapter;

public abstract class TPInitMediation {

    public interface InitCallback {
        void onSuccess();

        void onFailed(String errorCode, String errorMsg);
    }
}
