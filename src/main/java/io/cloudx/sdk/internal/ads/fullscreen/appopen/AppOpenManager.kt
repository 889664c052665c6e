/*
 * Exposes an app-open ad through the public CloudXAppOpenAd interface by passing load, readiness
 * checks, show, extra parameters and destroy to a single FullscreenAdManager. That manager is
 * built with the given loader and show-confirmation timeout. An event mapper turns app-open
 * wrapper events into generic fullscreen events. Listener assignments are forwarded to the same
 * manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAppOpenAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class AppOpenManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<AppOpenAdapterWrapper>,
    showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
) : CloudXAppOpenAd {

    override var listener: CloudXAppOpenListener? = null
        set(value) {
            field = value
            // Every assignment, including null, is passed on to the manager. The initial null is
            // not forwarded, because a property initializer sets the backing field without calling
            // the setter.
            fullscreenAdManager.setListener(value)
        }

    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            field = value
            // Forwarding works the same way as for listener, so the manager always holds the
            // latest revenue listener set after construction.
            fullscreenAdManager.setRevenueListener(value)
        }

    val fullscreenAdManager =
        FullscreenAdManager<AppOpenAdapterWrapper, AppOpenAdapterWrapperEvent>(
            tag = "AppOpenManager",
            adUnitId = adUnitId,
            adFormat = CloudXAdFormat.APP_OPEN,
            adLoader = adLoader,
            eventMapper = {
                when (this) {
                    // Show, Hide and Impression are matched as singleton objects, while Click and
                    // Error are matched by type. Error carries its error into the fullscreen
                    // event. Any other wrapper event maps to null.
                    AppOpenAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                    is AppOpenAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                    AppOpenAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                    AppOpenAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression
                    is AppOpenAdapterWrapperEvent.Error -> FullscreenAdEvent.Error(error)
                    else -> null
                }
            },
            showConfirmationTimeoutMs = showConfirmationTimeoutMs,
        )

    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    override fun load() {
        fullscreenAdManager.load()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    override fun destroy() {
        fullscreenAdManager.destroy()
    }
}
