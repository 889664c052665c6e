package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.internal.ads.AdapterWrapper

/** The payloads an ad came from, handed to the publisher as its adValues; the arbiter's only when present. */
internal fun cloudXAdValues(
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String?,
    arbiterBidPayload: String?,
): Map<String, String> = buildMap {
    put("auctionPayload", auctionPayload)
    put("bidPayload", bidPayload)
    arbiterAuctionPayload?.let { put("arbiterAuctionPayload", it) }
    arbiterBidPayload?.let { put("arbiterBidPayload", it) }
}

/** The wrapped ad as the publisher sees it, as it is now. */
internal fun AdapterWrapper.toDto(): CloudXAd =
    CloudXAdData(adFormat, adUnitId, placement, networkName, networkPlacement, revenue, adValues)

internal data class CloudXAdData(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String = "",
    override val networkPlacement: String? = null,
    override val revenuePerImpressionUSD: Double = 0.0,
    override val adValues: Map<String, String> = emptyMap(),
) : CloudXAd
