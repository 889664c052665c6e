package io.cloudx.sdk

/** Callbacks of a banner ad unit, on the main thread. */
interface CloudXAdViewListener : CloudXAdListener {
    fun onAdExpanded(ad: CloudXAd)
    fun onAdCollapsed(ad: CloudXAd)
}
