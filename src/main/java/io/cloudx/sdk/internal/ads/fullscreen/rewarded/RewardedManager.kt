/*
 * Exposes a rewarded ad to the public API by handing load, show, readiness checks, extra
 * parameters and destroy to a FullscreenAdManager set up for the rewarded format. Its event mapper
 * turns wrapper events into fullscreen events. Rewards are not mapped but sent straight to the
 * current rewarded listener. Setting either listener also passes the new value on to the manager.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXRewardedAd
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdEvent
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

internal class RewardedManager(
        private val adUnitId: String,
        private val adLoader: AdLoader<RewardedAdapterWrapper>,
        showConfirmationTimeoutMs: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
) : CloudXRewardedAd {
    /**
     * The mapper runs with the wrapper event as receiver and the ad as argument; returning null
     * means the manager gets no event, which also covers Load through the else branch.
     */
    val fullscreenAdManager = FullscreenAdManager<RewardedAdapterWrapper, RewardedAdapterWrapperEvent>(
        tag = "RewardedManager",
        adUnitId = adUnitId,
        adFormat = CloudXAdFormat.REWARDED,
        adLoader = adLoader,
        eventMapper = { cloudXAd ->
            when (this) {
                RewardedAdapterWrapperEvent.Show -> FullscreenAdEvent.Show
                is RewardedAdapterWrapperEvent.Click -> FullscreenAdEvent.Click
                RewardedAdapterWrapperEvent.Hide -> FullscreenAdEvent.Hide
                RewardedAdapterWrapperEvent.Impression -> FullscreenAdEvent.Impression

                is RewardedAdapterWrapperEvent.Error -> FullscreenAdEvent.Error(error)

                is RewardedAdapterWrapperEvent.Reward -> {
                    // The listener is read when the reward arrives, so a reward with no listener
                    // set is dropped without notice.
                    listener?.onUserRewarded(cloudXAd, reward)
                    null
                }

                else -> null // Ignore unknown/unhandled events
            }
        },
        showConfirmationTimeoutMs = showConfirmationTimeoutMs
    )

    /**
     * The null initializer does not run the setter, so the manager is only told about a listener
     * once one is assigned.
     */
    override var listener: CloudXRewardedListener? = null
        set(value) {
            field = value
            fullscreenAdManager.setListener(value)
        }

    /**
     * Ad revenue listener.
     */
    override var revenueListener: CloudXAdRevenueListener? = null
        set(value) {
            // Like listener, the manager only receives a revenue listener once this property is
            // assigned.
            field = value
            fullscreenAdManager.setRevenueListener(value)
        }

    /**
     * Shows rewarded ad.
     * @param activity Activity instance.
     * @param placement Placement name.
     * @param customData Custom data.
     */
    override fun show(
        activity: Activity,
        placement: String?,
        customData: String?
    ) {
        fullscreenAdManager.show(activity, placement, customData)
    }

    /**
     * Returns `true` if ad is ready for showing.
     */
    override fun isAdReady(): Boolean {
        return fullscreenAdManager.isAdReady()
    }

    /**
     * Passes an extra parameter to the ad manager.
     */
    override fun setExtraParameter(key: String, value: Any?) {
        fullscreenAdManager.setExtraParameter(key, value)
    }

    /**
     * Both return whatever the manager's load and destroy return.
     */
    override fun load() = fullscreenAdManager.load()
    override fun destroy() = fullscreenAdManager.destroy()
}
