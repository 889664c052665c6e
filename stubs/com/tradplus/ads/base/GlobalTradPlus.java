// Stand-in for the TradPlus host SDK's global state: the version of the host SDK the adapters run in.
package com.tradplus.ads.base;

public final class GlobalTradPlus {

    private static final GlobalTradPlus INSTANCE = new GlobalTradPlus();

    public static GlobalTradPlus getInstance() {
        return INSTANCE;
    }

    public String getSdkVersion() {
        return "16.9.0";
    }
}
