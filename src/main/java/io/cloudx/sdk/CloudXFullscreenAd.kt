package io.cloudx.sdk

import android.app.Activity

/** A fullscreen ad unit, telling its [listener] (of type [L]) of the ad's events. */
interface CloudXFullscreenAd<L : CloudXAdListener> : CloudXDestroyable {
    var listener: L?
    var revenueListener: CloudXAdRevenueListener?

    fun isAdReady(): Boolean

    /** Sent with the ad unit's next bid requests; a null value removes the key. */
    fun setExtraParameter(key: String, value: Any?)

    fun load()

    fun show(activity: Activity, placement: String?, customData: String?)
}

interface CloudXRewardedAd : CloudXFullscreenAd<CloudXRewardedListener>

interface CloudXRewardedListener : CloudXAdListener {
    /** The viewer earned [reward]; told before [onAdHidden]. */
    fun onUserRewarded(ad: CloudXAd, reward: CloudXReward)
}

interface CloudXAppOpenAd : CloudXFullscreenAd<CloudXAppOpenListener>

interface CloudXAppOpenListener : CloudXAdListener
