/*
 * Declares what the SDK hands to network adapters: the thread an adapter call must run on, and
 * parameter sets for creating format adapters, starting a network, gathering bid extras and
 * applying privacy settings. Format params share one generic base whose type argument fixes the
 * listener, so an interstitial adapter is given an interstitial listener; rewarded and banner
 * params add the reward and the banner size.
 */
package io.cloudx.sdk.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward

/**
 * dispatchAdapterOperation runs MAIN calls in the main context and BACKGROUND calls in the IO
 * context.
 */
enum class CloudXAdapterThreadRequirement { MAIN, BACKGROUND }

/** What an ad-format adapter is created with: the bid's markup, the bidder's server extras and its listener. */
interface CloudXAdapterAdParams<L> {
    val context: Context
    val adUnitId: String
    val adm: String
    val serverExtras: Bundle
    val localExtras: Map<String, Any?>
    val listener: L
    val logger: CloudXLogger
}

interface CloudXInterstitialAdapterParams : CloudXAdapterAdParams<CloudXInterstitialAdapterListener>

interface CloudXAppOpenAdapterParams : CloudXAdapterAdParams<CloudXAppOpenAdapterListener>

interface CloudXRewardedAdapterParams : CloudXAdapterAdParams<CloudXRewardedAdapterListener> {
    val reward: CloudXReward
}

interface CloudXAdViewAdapterParams : CloudXAdapterAdParams<CloudXAdViewAdapterListener> {
    val adViewSize: CloudXAdViewSize
}

interface CloudXNativeAdAdapterParams : CloudXAdapterAdParams<CloudXNativeAdAdapterListener>

interface CloudXAdapterInitParams {
    val context: Context
    val serverExtras: Bundle
    val testMode: Boolean
    val listener: CloudXAdapterInitListener
    val logger: CloudXLogger
}

interface CloudXAdapterBidExtrasParams {
    val context: Context
    val adUnitId: String
    val adFormat: CloudXAdFormat
    val serverExtras: Bundle
    val listener: CloudXAdapterBidExtrasListener
    val logger: CloudXLogger
}

interface CloudXAdapterPrivacyParams {
    val context: Context
    val settings: CloudXAdapterPrivacySettings
    val logger: CloudXLogger
}

/**
 * Has no members: a load needs nothing beyond what the adapter was created with.
 */
interface CloudXAdapterLoadParams

/**
 * A show needs only the activity to present in.
 */
interface CloudXAdapterShowParams {
    val activity: Activity
}

// Named by AdapterParamsFactory; their members come with the parts that use them.
interface CloudXAdViewSize

interface CloudXAdapterInitListener

interface CloudXAdapterBidExtrasListener

interface CloudXAdapterPrivacySettings
