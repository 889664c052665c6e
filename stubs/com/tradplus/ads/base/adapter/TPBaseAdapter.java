// Stand-in for the TradPlus host SDK's adapter base class; the host that loads these adapters is not part of this project.
package com.tradplus.ads.base.adapter;

import android.content.Context;

import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import java.util.Map;

public abstract class TPBaseAdapter {

    /** How an adapter reports its load to the host. */
    public interface LoadAdapterListener {
        void loadAdapterLoaded(TPBaseAd ad);

        void loadAdapterLoadFailed(TPError error);
    }

    /** How an adapter reports what its shown ad does. */
    public interface ShowAdListener {
        void onAdShown();

        void onAdClicked();

        void onAdClosed();

        void onAdVideoStart();

        void onAdVideoEnd();

        void onAdVideoError(TPError error);

        void onReward();
    }

    /** Gets a bidding token, or the error instead of one. */
    public interface OnS2STokenListener {
        void onTokenResult(String token, TPError error);
    }

    protected LoadAdapterListener mLoadAdapterListener;
    protected ShowAdListener mShowListener;
    private Object networkObjectAd;

    public void setLoadAdapterListener(LoadAdapterListener listener) {
        mLoadAdapterListener = listener;
    }

    public void setShowListener(ShowAdListener listener) {
        mShowListener = listener;
    }

    public void setNetworkObjectAd(Object ad) {
        networkObjectAd = ad;
    }

    public Object getNetworkObjectAd() {
        return networkObjectAd;
    }

    public abstract void loadCustomAd(Context context, Map<String, Object> localExtras, Map<String, String> serverExtras);

    public abstract void clean();

    public abstract String getNetworkName();

    public abstract String getNetworkVersion();

    public abstract String getAdapterVersion();

    public abstract void getBiddingToken(Context context, Map<String, String> serverExtras, Map<String, Object> localExtras, OnS2STokenListener listener);
}
