package io.cloudx.adapter.googlewaterfall

import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams

/** Builds the waterfall interstitial of a GoogleWaterfall bid; the bid's adapter extras name its placement. */
internal object GoogleWaterfallInterstitialFactory : CloudXInterstitialAdapterFactory {
    override fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter =
        GoogleWaterfallInterstitialAdapter(params.adm, params.serverExtras, params.listener, params.logger)
}
