/*
 * Concrete holders for the adapter parameter interfaces: each class stores its constructor
 * arguments as the overridden properties. Bundles and maps are kept as passed, not copied, so a
 * caller's later change to them is visible to the adapter. Load params carry no data and are one
 * shared object, while show params wrap only the activity.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasListener
import io.cloudx.sdk.adapter.CloudXAdapterBidExtrasParams
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacyParams
import io.cloudx.sdk.adapter.CloudXAdapterPrivacySettings
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams

/**
 * Given to a network's initialization, together with testMode and the server extras.
 */
internal class InitParamsImpl(
    override val context: Context,
    override val serverExtras: Bundle,
    override val testMode: Boolean,
    override val listener: CloudXAdapterInitListener,
    override val logger: CloudXLogger,
) : CloudXAdapterInitParams

/**
 * Carries the ad unit and its public format with the network's server extras, for an adapter asked
 * for bid extras.
 */
internal class BidExtrasParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adFormat: CloudXAdFormat,
    override val serverExtras: Bundle,
    override val listener: CloudXAdapterBidExtrasListener,
    override val logger: CloudXLogger,
) : CloudXAdapterBidExtrasParams

/**
 * Holds only the privacy settings to apply, with the context and logger.
 */
internal class PrivacyParamsImpl(
    override val context: Context,
    override val settings: CloudXAdapterPrivacySettings,
    override val logger: CloudXLogger,
) : CloudXAdapterPrivacyParams

/**
 * Banner params are the only format params with a size.
 */
internal class AdViewParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val adViewSize: CloudXAdViewSize,
    override val listener: CloudXAdViewAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAdViewAdapterParams

/**
 * Interstitial and app-open params have the same fields and differ only in listener type, which
 * ties each adapter to its own format's listener.
 */
internal class InterstitialParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXInterstitialAdapterListener,
    override val logger: CloudXLogger,
) : CloudXInterstitialAdapterParams

internal class AppOpenParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXAppOpenAdapterListener,
    override val logger: CloudXLogger,
) : CloudXAppOpenAdapterParams

/**
 * Adds the reward set for this ad to the common fields.
 */
internal class RewardedParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val reward: CloudXReward,
    override val listener: CloudXRewardedAdapterListener,
    override val logger: CloudXLogger,
) : CloudXRewardedAdapterParams

internal class NativeParamsImpl(
    override val context: Context,
    override val adUnitId: String,
    override val adm: String,
    override val serverExtras: Bundle,
    override val localExtras: Map<String, Any?>,
    override val listener: CloudXNativeAdAdapterListener,
    override val logger: CloudXLogger,
) : CloudXNativeAdAdapterParams

/**
 * An object, since load params hold nothing; every load shares this instance.
 */
internal object LoadParamsImpl : CloudXAdapterLoadParams

/**
 * The adapter receives this on each show call.
 */
internal class ShowParamsImpl(override val activity: Activity) : CloudXAdapterShowParams
