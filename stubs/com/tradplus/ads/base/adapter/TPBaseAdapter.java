// Stand-in for the TradPlus host SDK's adapter base class; the host that loads these adapters is not part of this project.
package com.tradplus.ads.base.adapter;

public abstract class TPBaseAdapter {

    public abstract String getNetworkVersion();

    public abstract String getAdapterVersion();
}
