package io.cloudx.sdk.internal.config

import android.os.Bundle
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdManager

/** The SDK's settings: where auctions run, the ad units that use the arbiter or post-bid. */
internal class Config(
    val auctionEndpointUrl: String,
    val arbiterAdUnitIds: Set<String> = emptySet(),
    val postBidAdUnitIds: Set<String> = emptySet(),
) {
    /** An ad unit's time limits, and how often its bid request is retried. */
    data class Timeouts(
        val bidResponseMillis: Long = 3_000,
        val bidRequestMaxRetries: Int = 1,
        val adapterLoadMillis: Long = 10_000,
        val showConfirmationMillis: Long = FullscreenAdManager.SHOW_CONFIRMATION_TIMEOUT_MS,
    )

    sealed class AdUnit(val id: String, val name: String, timeouts: Timeouts) {
        val bidResponseTimeoutMillis = timeouts.bidResponseMillis
        val bidRequestMaxRetries = timeouts.bidRequestMaxRetries
        val adapterLoadTimeoutMillis = timeouts.adapterLoadMillis
        val showConfirmationTimeoutMillis = timeouts.showConfirmationMillis

        class AppOpen(id: String, name: String, timeouts: Timeouts = Timeouts()) : AdUnit(id, name, timeouts)

        class Rewarded(id: String, name: String, val reward: CloudXReward, timeouts: Timeouts = Timeouts()) : AdUnit(id, name, timeouts)

        class Native(id: String, name: String, timeouts: Timeouts = Timeouts()) : AdUnit(id, name, timeouts)
    }

    /** A network bidding for this app: how long its adapter's init may hold the SDK up, and its server extras. */
    class Bidder(val softInitTimeoutMs: Long, val serverExtras: Bundle)
}

internal fun Config.isArbiterEnabledFor(adUnit: Config.AdUnit): Boolean = adUnit.id in arbiterAdUnitIds

internal fun Config.isPostBidEnabledFor(adUnit: Config.AdUnit): Boolean = adUnit.id in postBidAdUnitIds
