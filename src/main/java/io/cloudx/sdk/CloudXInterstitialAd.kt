package io.cloudx.sdk

import android.app.Activity

interface CloudXInterstitialAd : CloudXDestroyable {
    var listener: CloudXInterstitialListener?
    var revenueListener: CloudXAdRevenueListener?

    fun isAdReady(): Boolean

    /** Sent with the ad unit's next bid requests; a null value removes the key. */
    fun setExtraParameter(key: String, value: Any?)

    fun load()

    fun show(activity: Activity, placement: String?, customData: String?)
}

interface CloudXInterstitialListener : CloudXAdListener
