package io.cloudx.adapter.googlewaterfall

import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.toCloudXError

/**
 * Builds the waterfall native adapter of a GoogleWaterfall bid: its load takes the preloaded native ad of the
 * placement the bid's adapter extras name (else its markup) and hands it on as a [GoogleWaterfallCloudXNativeAd]; its destroy releases that ad.
 */
internal object GoogleWaterfallNativeAdFactory : CloudXNativeAdAdapterFactory {
    override fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter = with(params) {
        object : CloudXNativeAdAdapter() {
            private var nativeAd: NativeAd? = null

            override fun load(params: CloudXAdapterLoadParams) {
                val adUnitId = serverExtras.getAdUnitId() ?: adm
                val ad = (PreloaderHolder.get()?.pollForShow(adUnitId) as? NativeAd).also { nativeAd = it }
                if (ad == null) {
                    listener.onAdError(CloudXErrorCode.NO_FILL.toCloudXError("No preloaded native ad for $adUnitId"))
                } else {
                    listener.onAdLoaded(GoogleWaterfallCloudXNativeAd(ad, logger))
                }
            }

            override fun destroy() {
                nativeAd?.destroy()
                nativeAd = null
            }
        }
    }
}
