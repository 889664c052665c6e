// Stand-in for the TradPlus host SDK's native ad base class: the assets the host renders, and the images it downloaded.
package com.tradplus.ads.base.bean;

import java.util.HashMap;
import java.util.Map;

public abstract class TPBaseAd {

    /** Image bytes by URL, filled when the host downloads the images before the load is reported. */
    public final Map<String, byte[]> downloadedImages = new HashMap<>();

    public abstract String getTitle();

    public abstract String getCallToAction();

    public abstract String getIconImageUrl();

    public abstract String getImageUrl();
}
