package io.cloudx.sdk.adapter

import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward

/** How a fullscreen adapter reports; [extraInfo] is the adapter's own data on the event (creative id, paid value). */
interface CloudXFullscreenAdapterListener {
    fun onAdLoaded(extraInfo: Bundle? = null)
    fun onAdDisplayed(extraInfo: Bundle? = null)
    fun onAdImpression(extraInfo: Bundle? = null)
    fun onAdClicked(extraInfo: Bundle? = null)
    fun onAdHidden(extraInfo: Bundle? = null)
    fun onAdError(error: CloudXError, extraInfo: Bundle? = null)
}

interface CloudXInterstitialAdapterListener : CloudXFullscreenAdapterListener

interface CloudXAppOpenAdapterListener : CloudXFullscreenAdapterListener

interface CloudXRewardedAdapterListener : CloudXFullscreenAdapterListener {
    fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle? = null)
}
