/*
 * Logs, at most once per platform name for the process lifetime, which adapter version and
 * third-party SDK version a bidding or waterfall source uses, in Chinese or English depending on
 * CustomLogUtils. printAdapterVersion reads both versions from the adapter. An adapter version of
 * the form "A_B" is split so that A is reported as the adapter version and B as the integrated
 * third-party version. Any failure while building the message is swallowed, so logging can never
 * disturb the ad request that triggered it.
 */
package com.tradplus.ads.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.common.util.CustomLogUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AdapterVersionLogUtil {

    /**
     * Names already handled; synchronized because printAdapterVersion may run from several request
     * threads at once.
     */
    private static final Set<String> PRINTED_PLATFORM_NAMES = Collections.synchronizedSet(new HashSet<>());

    private AdapterVersionLogUtil() {
    }

    /**
     * A null adapter or empty platform name returns before the name is recorded, so a later valid
     * call for that name can still print.
     */
    public static void printAdapterVersion(TPBaseAdapter adapter, String platformName) {
        if (adapter == null || TextUtils.isEmpty(platformName)) {
            return;
        }

        // add returns false when the name is already present, which gives the once-only behaviour;
        // the name is recorded before the version check, so a platform whose adapter version is
        // empty is never retried.
        if (!PRINTED_PLATFORM_NAMES.add(platformName)) {
            return;
        }

        // Throwable is caught, not just Exception, so even errors thrown by adapter getters cannot
        // escape logging.
        try {
            String adapterVersion = adapter.getAdapterVersion();
            if (TextUtils.isEmpty(adapterVersion)) {
                return;
            }

            String integratedVersion = adapter.getNetworkVersion();
            StringBuilder tradPlusLogBuilder = new StringBuilder();
            boolean isCN = CustomLogUtils.getInstance().isLogCNLanguage();
            // Example: "1.2_3.4" splits to ["1.2", "3.4"], logging adapter 1.2 and integrated SDK
            // 3.4.
            if (adapterVersion.contains("_")) {
                String[] adapterVersionArray = adapterVersion.split("_");
                // split drops trailing empty strings, so "1.2_" gives one element and "_" gives
                // none; these fall back to printing the unsplit version.
                if (adapterVersionArray.length < 2) {
                    if (isCN) {
                        tradPlusLogBuilder.append("当前竞价请求或瀑布流请求的源为").append(platformName).append("，adapter版本为").append(adapterVersion).append("，适配三方版本为").append(integratedVersion);
                    } else {
                        tradPlusLogBuilder.append("The currently bidding or loading source is ").append(platformName).append(", \n").append("the adapter version is ").append(adapterVersion).append(", \n").append("the adapted third-party version is ").append(integratedVersion);
                    }

                    Log.i("TradPlusLog", tradPlusLogBuilder.toString());
                    return;
                }

                if (isCN) {
                    tradPlusLogBuilder.append("当前竞价请求或瀑布流请求的源为").append(platformName).append("，adapter版本为").append(adapterVersionArray[0]).append("，适配三方版本为").append(integratedVersion).append("，当前集成的三方版本为").append(adapterVersionArray[1]);
                } else {
                    tradPlusLogBuilder.append("The currently bidding or loading source is ").append(platformName).append(", \n").append("the adapter version is ").append(adapterVersionArray[0]).append(", \n").append("the adapted third-party version is ").append(integratedVersion).append(", \n").append("and the currently integrated third-party version is ").append(adapterVersionArray[1]);
                }
            } else {
                if (isCN) {
                    tradPlusLogBuilder.append("当前竞价请求或瀑布流请求的源为").append(platformName).append("，adapter版本为").append(adapterVersion).append("，适配三方版本为").append(integratedVersion);
                } else {
                    tradPlusLogBuilder.append("The currently bidding or loading source is ").append(platformName).append(", \n").append("the adapter version is ").append(adapterVersion).append(", \n").append("the adapted third-party version is ").append(integratedVersion);
                }
            }

            Log.i("TradPlusLog", tradPlusLogBuilder.toString());
        } catch (Throwable ignored) {
        }
    }
}
