// Stand-in for the TradPlus host SDK's base of native adapters: it downloads the ad's images when asked, then reports the load.
package com.tradplus.ads.base.adapter.nativead;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import java.io.InputStream;
import java.net.URL;

public abstract class TPNativeAdapter extends TPBaseAdapter {

    public void downloadAndCallback(TPBaseAd ad, boolean needDownloadImg) {
        if (needDownloadImg) {
            for (String url : new String[]{ad.getIconImageUrl(), ad.getImageUrl()}) {
                if (url == null) {
                    continue;
                }
                try (InputStream in = new URL(url).openStream()) {
                    ad.downloadedImages.put(url, in.readAllBytes());
                } catch (Exception e) {
                    TPError error = new TPError("Image download failed");
                    error.setErrorMessage(url + ": " + e);
                    mLoadAdapterListener.loadAdapterLoadFailed(error);
                    return;
                }
            }
        }
        mLoadAdapterListener.loadAdapterLoaded(ad);
    }
}
