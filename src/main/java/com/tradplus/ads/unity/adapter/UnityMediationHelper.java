/*
 * Builds the Unity Ads mediation details that name TradPlus with its SDK version, and a load
 * configuration for one placement that carries them.
 */
package com.tradplus.ads.unity.adapter;

import android.text.TextUtils;

import com.tradplus.ads.base.GlobalTradPlus;
import com.unity3d.ads.LoadConfiguration;
import com.unity3d.ads.MediationInfo;

public class UnityMediationHelper {

    private static final String MEDIATION_NAME = "TradPlus";

    public static MediationInfo createMediationInfo() {
        String tradPlusVersion = GlobalTradPlus.getInstance().getSdkVersion();
        // A null or empty SDK version is passed as an empty string.
        String version = TextUtils.isEmpty(tradPlusVersion) ? "" : tradPlusVersion;
        return new MediationInfo(MEDIATION_NAME,version,"5.16.9.0.2_4.20.0");
    }

    public static LoadConfiguration createLoadConfiguration(String placementId, String adm) {
        LoadConfiguration.Builder builder = new LoadConfiguration.Builder(placementId)
                .withMediationInfo(createMediationInfo());
        // Ad markup is attached only when non-empty; otherwise the configuration names the
        // placement alone.
        if (!TextUtils.isEmpty(adm)) {
            builder.withAdMarkup(adm);
        }
        return builder.build();
    }
}
