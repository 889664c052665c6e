// Stand-in for Google Mobile Ads' per-adapter response info: the ad source that filled.
package com.google.android.gms.ads;

public final class AdapterResponseInfo {

    private final String adSourceName;

    AdapterResponseInfo(String adSourceName) {
        this.adSourceName = adSourceName;
    }

    public String getAdSourceName() {
        return adSourceName;
    }
}
