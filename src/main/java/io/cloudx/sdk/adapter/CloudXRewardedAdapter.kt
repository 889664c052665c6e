package io.cloudx.sdk.adapter

/** A network's rewarded ad; it reports through its [CloudXRewardedAdapterListener], the reward included. */
abstract class CloudXRewardedAdapter : CloudXFullscreenAdapter()

/** Builds a network's rewarded adapter (see AdapterFactories.rewardedAds). */
fun interface CloudXRewardedAdapterFactory {
    fun create(params: CloudXRewardedAdapterParams): CloudXRewardedAdapter
}
