// Stand-in for the TradPlus host SDK's base of interstitial adapters.
package com.tradplus.ads.base.adapter.interstitial;

import com.tradplus.ads.base.adapter.TPBaseAdapter;

public abstract class TPInterstitialAdapter extends TPBaseAdapter {

    public abstract boolean isReady();

    public abstract void showAd();
}
