/*
 * Public interstitial object for a single ad unit. Every call and listener assignment is forwarded
 * to a FullscreenAdManager built with the interstitial format and a mapper. The mapper converts
 * wrapper events into fullscreen events. The listener setters both store the value and hand it to
 * the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXInterstitialAd
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

// CloudX Interstitial Manager - Manages a single interstitial ad unit
// Delegates all fullscreen ad logic to FullscreenAdManager
internal class InterstitialManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<InterstitialAdapterWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
) : CloudXInterstitialAd {

    /**
     * The null initializer does not call the setter, so fullscreenAdManager, declared below, is
     * never reached during construction; later assignments reach the manager.
     */
    override var listener: CloudXInterstitialListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    // Delegate all fullscreen logic to FullscreenAdManager
    val fullscreenAdManager = FullscreenAdManager(
        tag = "InterstitialManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.INTERSTITIAL,
        adLoader = adLoader,
        eventMapper = {
            when (this) {
                // The mapper runs with the wrapper event as receiver: Show, Hide and Impression
                // match as objects, Click and Error by type, with Error carrying its CloudXError
                // across; everything else, Load included, maps to null.
                InterstitialAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                is InterstitialAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                InterstitialAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                InterstitialAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                is InterstitialAdapterWrapperEvent.Error -> FullscreenAdEvent.Error(error)
                else -> null // Filter out Load event
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs
    )


    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    /**
     * Loading, readiness, extra parameters and destroy all belong to the manager; this class holds
     * no ad state of its own.
     */
    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        // Placement and customData pass through unchanged; a null placement stays null.
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
