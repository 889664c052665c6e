// Stand-in for the TradPlus host SDK's log settings: logs are in Chinese when the device language is Chinese.
package com.tradplus.ads.common.util;

import java.util.Locale;

public final class CustomLogUtils {

    private static final CustomLogUtils INSTANCE = new CustomLogUtils();

    public static CustomLogUtils getInstance() {
        return INSTANCE;
    }

    public boolean isLogCNLanguage() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }
}
