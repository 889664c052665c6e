package io.cloudx.sdk

interface CloudXDestroyable {
    fun destroy()
}

/** Callbacks of an ad unit, on the main thread. */
interface CloudXAdListener {
    fun onAdLoaded(ad: CloudXAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
    fun onAdDisplayed(ad: CloudXAd)
    fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError)
    fun onAdHidden(ad: CloudXAd)
    fun onAdClicked(ad: CloudXAd)
}

/** Told of each impression, with the revenue it earned ([CloudXAd.revenuePerImpressionUSD]). */
fun interface CloudXAdRevenueListener {
    fun onAdRevenuePaid(ad: CloudXAd)
}
