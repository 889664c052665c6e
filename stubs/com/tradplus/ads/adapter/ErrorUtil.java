// Stand-in for the TradPlus host SDK's adapter error helper: a failed bidding token goes to the token listener as an error.
package com.tradplus.ads.adapter;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.common.TPError;

public final class ErrorUtil {

    private ErrorUtil() {
    }

    public static void biddingTokenError(TPBaseAdapter.OnS2STokenListener listener, int errorCode, String errorMsg) {
        biddingTokenError(listener, String.valueOf(errorCode), errorMsg);
    }

    public static void biddingTokenError(TPBaseAdapter.OnS2STokenListener listener, Throwable throwable) {
        biddingTokenError(listener, null, String.valueOf(throwable));
    }

    public static void biddingTokenError(TPBaseAdapter.OnS2STokenListener listener, String errorCode, String errorMsg) {
        if (listener != null) {
            TPError error = new TPError("Bidding token failed");
            error.setErrorCode(errorCode);
            error.setErrorMessage(errorMsg);
            listener.onTokenResult("", error);
        }
    }
}
