/*
 * Builds the parameter objects handed to network adapters for initialization, bid extras, privacy,
 * loading, showing and each ad format. Each create method passes its arguments unchanged into a
 * matching implementation class. All except load and show also add a logger derived from the
 * caller's component name. Init, bid-extras and privacy params get a component-scoped logger,
 * while ad-view, interstitial, app-open, rewarded and native params get one scoped to both the
 * component and the ad unit id. The object keeps no state of its own, so the calls can come in any
 * order.
 */
package io.cloudx.sdk.internal.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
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
import io.cloudx.sdk.internal.CXLogger

/** Factory for creating adapter parameter objects used throughout the CloudX SDK. */
internal object AdapterParamsFactory {

    /**
     * Carries the server extras and test-mode flag into an adapter's initialization, with the
     * listener it reports back through; the logger is tagged by component only, since no ad unit
     * is involved.
     */
    fun createInitParams(
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        listener: CloudXAdapterInitListener,
        component: String,
    ): CloudXAdapterInitParams = InitParamsImpl(
        context,
        serverExtras,
        testMode,
        listener,
        logger = CXLogger.forComponent(component)
    )

    /**
     * Although an ad unit id and format are passed, the logger here stays component-scoped, unlike
     * the ad-format factories below.
     */
    fun createBidExtrasParams(
        context: Context,
        adUnitId: String,
        adFormat: CloudXAdFormat,
        serverExtras: Bundle,
        listener: CloudXAdapterBidExtrasListener,
        component: String,
    ): CloudXAdapterBidExtrasParams = BidExtrasParamsImpl(
        context,
        adUnitId,
        adFormat,
        serverExtras,
        listener,
        logger = CXLogger.forComponent(component)
    )

    /**
     * Takes only the context and privacy settings; no listener is attached, so the result carries
     * settings but no callback.
     */
    fun createPrivacyParams(
        context: Context,
        settings: CloudXAdapterPrivacySettings,
        component: String,
    ): CloudXAdapterPrivacyParams = PrivacyParamsImpl(
        context,
        settings,
        logger = CXLogger.forComponent(component)
    )

    /**
     * Same shape as the other ad-format factories plus adViewSize; the markup in adm and both
     * extras maps are passed through as given.
     */
    fun createAdViewParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        adViewSize: CloudXAdViewSize,
        listener: CloudXAdViewAdapterListener,
        component: String,
    ): CloudXAdViewAdapterParams = AdViewParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        adViewSize,
        listener,
        logger = CXLogger.forAdUnit(component, adUnitId)
    )

    /**
     * The logger from forAdUnit is tagged with adUnitId, so log lines from this adapter can be
     * told apart from other ad units using the same component.
     */
    fun createInterstitialParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXInterstitialAdapterListener,
        component: String,
    ): CloudXInterstitialAdapterParams = InterstitialParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        logger = CXLogger.forAdUnit(component, adUnitId)
    )

    fun createAppOpenParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXAppOpenAdapterListener,
        component: String,
    ): CloudXAppOpenAdapterParams = AppOpenParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        logger = CXLogger.forAdUnit(component, adUnitId)
    )

    /**
     * Differs from the interstitial and app-open factories only by the reward, which the params
     * carry alongside the listener.
     */
    fun createRewardedParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        reward: CloudXReward,
        listener: CloudXRewardedAdapterListener,
        component: String,
    ): CloudXRewardedAdapterParams = RewardedParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        reward,
        listener,
        logger = CXLogger.forAdUnit(component, adUnitId)
    )

    /**
     * Takes no arguments and builds nothing: it returns LoadParamsImpl itself rather than
     * constructing a new instance per call.
     */
    fun createLoadParams(): CloudXAdapterLoadParams = LoadParamsImpl

    /**
     * Wraps only the Activity to show in; no logger or listener is attached.
     */
    fun createShowParams(activity: Activity): CloudXAdapterShowParams = ShowParamsImpl(activity)

    /**
     * Mirrors createInterstitialParams, but with a native-ad listener.
     */
    fun createNativeParams(
        context: Context,
        adUnitId: String,
        adm: String,
        serverExtras: Bundle,
        localExtras: Map<String, Any?>,
        listener: CloudXNativeAdAdapterListener,
        component: String,
    ): CloudXNativeAdAdapterParams = NativeParamsImpl(
        context,
        adUnitId,
        adm,
        serverExtras,
        localExtras,
        listener,
        logger = CXLogger.forAdUnit(component, adUnitId)
    )
}
