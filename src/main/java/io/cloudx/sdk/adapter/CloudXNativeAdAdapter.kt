package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd

/** A network's native ad, driven by the SDK; it hands the loaded ad over through its [CloudXNativeAdAdapterListener]. */
abstract class CloudXNativeAdAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun destroy()
}

interface CloudXNativeAdAdapterListener {
    fun onAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

/** Builds a network's native ad adapter (see AdapterFactories.nativeAds). */
fun interface CloudXNativeAdAdapterFactory {
    fun create(params: CloudXNativeAdAdapterParams): CloudXNativeAdAdapter
}
