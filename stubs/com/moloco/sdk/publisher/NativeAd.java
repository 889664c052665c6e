// Stand-in for the Moloco SDK's native ad: its assets come from the loaded bid payload.
package com.moloco.sdk.publisher;

public class NativeAd extends AdLoad {

    NativeAd(String adUnitId) {
        super(adUnitId);
    }

    private String asset(String name) {
        return bid == null ? null : bid.optString(name, null);
    }

    public String getTitle() {
        return asset("title");
    }

    public String getCallToActionText() {
        return asset("callToAction");
    }

    public String getIconUri() {
        return asset("icon");
    }

    public String getMainImageUri() {
        return asset("image");
    }
}
