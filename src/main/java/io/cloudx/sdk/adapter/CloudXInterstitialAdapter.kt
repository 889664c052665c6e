package io.cloudx.sdk.adapter

/** A network's interstitial, driven by the SDK; it reports through its [CloudXInterstitialAdapterListener]. */
abstract class CloudXInterstitialAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN
    open val showThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)
    abstract fun show(params: CloudXAdapterShowParams)
    abstract fun isAdReady(): Boolean
    abstract fun destroy()
}

/** Builds a network's interstitial adapter (see AdapterFactories.interstitials). */
fun interface CloudXInterstitialAdapterFactory {
    fun create(params: CloudXInterstitialAdapterParams): CloudXInterstitialAdapter
}
