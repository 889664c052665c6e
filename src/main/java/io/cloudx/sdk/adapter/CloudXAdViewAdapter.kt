package io.cloudx.sdk.adapter

/** A network's banner, driven by the SDK; it hands its view over through [CloudXAdViewAdapterListener.onAdLoaded]. */
abstract class CloudXAdViewAdapter {
    open val loadThreadRequirement: CloudXAdapterThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    abstract fun load(params: CloudXAdapterLoadParams)

    /** The loaded view is now in the banner's container. */
    abstract fun onAttachedToAdViewContainer()
    abstract fun destroy()
}
