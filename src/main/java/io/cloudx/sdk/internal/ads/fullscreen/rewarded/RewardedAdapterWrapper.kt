/*
 * The rewarded fullscreen adapter wrapper contract, and its events: one object per callback, with
 * Error and Reward carrying their data.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

internal interface RewardedAdapterWrapper : FullscreenAdapterWrapper<RewardedAdapterWrapperEvent>

/** The rewarded adapter's callbacks as events; Load and Reward have no fullscreen counterpart. */
internal sealed class RewardedAdapterWrapperEvent {
    object Load : RewardedAdapterWrapperEvent()
    object Show : RewardedAdapterWrapperEvent()
    object Impression : RewardedAdapterWrapperEvent()
    object Click : RewardedAdapterWrapperEvent()
    object Hide : RewardedAdapterWrapperEvent()
    data class Error(val error: CloudXError) : RewardedAdapterWrapperEvent()
    /**
     * The reward is a separate event from Hide, so granting a reward and closing the ad reach
     * listeners one by one.
     */
    data class Reward(val reward: CloudXReward) : RewardedAdapterWrapperEvent()
}
