// Stand-in for Google Mobile Ads' response info: who filled, and the filled bid's value per impression ("ad_value", USD).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

public final class ResponseInfo {

    private final AdapterResponseInfo loadedAdapterResponseInfo;
    private final Bundle responseExtras = new Bundle();

    ResponseInfo(AdDemand bid) {
        loadedAdapterResponseInfo = new AdapterResponseInfo("demand of " + bid.adUnitId);
        responseExtras.putDouble("ad_value", bid.ecpmUsd / 1000d);
    }

    public AdapterResponseInfo getLoadedAdapterResponseInfo() {
        return loadedAdapterResponseInfo;
    }

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    public Bundle getResponseExtras() {
        return responseExtras;
    }
}
