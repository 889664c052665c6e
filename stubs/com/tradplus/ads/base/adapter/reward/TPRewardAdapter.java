// Stand-in for the TradPlus host SDK's base of rewarded adapters.
package com.tradplus.ads.base.adapter.reward;

import com.tradplus.ads.base.adapter.TPBaseAdapter;

public abstract class TPRewardAdapter extends TPBaseAdapter {

    public abstract boolean isReady();

    public abstract void showAd();
}
