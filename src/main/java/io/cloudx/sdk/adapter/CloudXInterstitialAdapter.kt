package io.cloudx.sdk.adapter

/** A network's fullscreen ad, driven by the SDK; it reports through its format's listener. */
abstract class CloudXFullscreenAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}

/** A network's interstitial; it reports through its [CloudXInterstitialAdapterListener]. */
abstract class CloudXInterstitialAdapter : CloudXFullscreenAdapter()

/** Builds a network's interstitial adapter (see AdapterFactories.interstitials). */
fun interface CloudXInterstitialAdapterFactory {
    fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}
