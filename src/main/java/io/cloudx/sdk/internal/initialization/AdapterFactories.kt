package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.adapter.CloudXRewardedAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.renderer.CloudXRenderer

/** The adapters the SDK can build: each network's factories, and the renderer for CloudX's own bids. */
internal class AdapterFactories(
    val interstitials: Map<AdNetwork, CloudXInterstitialAdapterFactory> = emptyMap(),
    val rewardedAds: Map<AdNetwork, CloudXRewardedAdapterFactory> = emptyMap(),
    val appOpens: Map<AdNetwork, CloudXAppOpenAdapterFactory> = emptyMap(),
    val nativeAds: Map<AdNetwork, CloudXNativeAdAdapterFactory> = emptyMap(),
    val renderer: CloudXRenderer = CloudXRenderer(),
    val initializers: Map<AdNetwork, CloudXAdapterInitializer> = emptyMap(),
)
