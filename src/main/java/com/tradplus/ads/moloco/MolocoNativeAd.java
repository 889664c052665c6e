/*
 * Wraps a loaded Moloco native ad and answers the host's asset getters from it: title,
 * call-to-action text, and the icon and main image URIs.
 */
package com.tradplus.ads.moloco;

import com.moloco.sdk.publisher.NativeAd;
import com.tradplus.ads.base.bean.TPBaseAd;

/** A loaded Moloco native ad as the host reads it: its assets. */
public class MolocoNativeAd extends TPBaseAd {

    private final NativeAd nativeAd;

    public MolocoNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    @Override
    public String getTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public String getCallToAction() {
        // The host's call to action is Moloco's call-to-action text.
        return nativeAd.getCallToActionText();
    }

    @Override
    public String getIconImageUrl() {
        return nativeAd.getIconUri();
    }

    @Override
    public String getImageUrl() {
        return nativeAd.getMainImageUri();
    }
}
