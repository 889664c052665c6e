/*
 * Reports what happens to one ad (impressions, clicks, errors and rewards) to session metrics and
 * to event and metric telemetry. Every report is tagged with the auction, ad unit, bid and
 * payloads from a single BidContext. Each public track method builds a fresh auction context,
 * fills in optional placement and custom data, and forwards the result to the trackers. The state
 * it changes lives in those trackers and the optional feed. Adapter-supplied extras bundles are
 * read for a fallback creative id and ILRD revenue. On impressions from the two Google networks, a
 * valid USD price is also stored in the realized-price feed.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Centralizes session-metric and telemetry tracking for a single ad instance.
 */
internal class AdLifecycleTracker(
    private val bidContext: BidContext,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    /**
     * Optional cache of SDK-measured ILRD prices by line item, populated here on
     * Google impressions.
     */
    private val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    private companion object {
        /**
         * Dividing micros by 1000 yields CPM. For example, 2_500_000 micros is 2.5 USD for one
         * impression, which is 2500.0 per thousand.
         */
        private const val MICROS_PER_CPM = 1_000.0 // 1 CPM = 1000 micros
    }

    /**
     * In this class the logger is only handed to tryExtractIlrdRevenueUsd for its non-USD currency
     * warning.
     */
    private val logger: CloudXLogger =
        CXLogger.forComponent("AdLifecycleTracker")

    /**
     * Placement and custom data become placementId and adId; trackError passes neither, so both
     * are null there.
     */
    private fun auctionContext(placement: String? = null, customData: String? = null) =
        TelemetryAuctionContext(
            id = bidContext.auctionId,
            adUnitId = bidContext.adUnitId,
            adType = bidContext.adType.name,
            placementId = placement,
            adId = customData,
        )

    /**
     * The extras are only a fallback: when the bid already has a non-blank creativeId, null is
     * returned and the extras are ignored.
     */
    private fun resolveCreativeId(extraInfo: Bundle?): String? =
        if (bidContext.bid.creativeId.isNullOrBlank()) extraInfo?.let(::tryExtractCreativeId) else null

    private fun resolveRealizedRevenueUsd(extraInfo: Bundle?): Double? =
        extraInfo?.let { tryExtractIlrdRevenueUsd(it, logger) }

    /**
     * Records the ad impression, checks for first-impression latency, fires an impression event,
     * and captures any ILRD revenue from [extraInfo].
     *
     * [extraInfo] is the adapter-supplied bundle; the SDK looks for key `"creative_id"` or `"creativeId"`
     * and, when the bid carries no creativeId, uses it instead.
     */
    fun trackImpression(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        sessionMetricsTracker.recordImpression(bidContext.adType)
        // A TimeToFirstAd metric is emitted only when the tracker returns a non-null latency for
        // this call.
        sessionMetricsTracker.maybeRecordFirstImpression()?.let { latencyMs ->
            metricsTelemetryTracker.track(TelemetryMetric.TimeToFirstAd(latencyMs = latencyMs))
        }
        eventTelemetryTracker.trackImpression(
            adConfig = auctionContext(placement, customData),
            auctionConfig = bidContext.auctionPayload,
            bid = bidContext.bidPayload,
            creativeId = resolveCreativeId(extraInfo),
            realizedRevenueUsd = resolveRealizedRevenueUsd(extraInfo),
        )
        captureRealizedPrice(extraInfo)
    }

    /**
     * Caches the SDK-measured ILRD price for the line item identified by the
     * adapter-supplied ad unit id. No-op for non-Google wins, non-USD prices,
     * or when ILRD data is absent.
     */
    private fun captureRealizedPrice(extraInfo: Bundle?) {
        // Without a feed there is nowhere to store the price, so the whole capture is skipped.
        val feed = realizedPriceFeed ?: return
        val network = bidContext.bid.adNetwork
        if (network != AdNetwork.GoogleWaterfall && network != AdNetwork.GoogleAdManager) return

        // A null bundle or a missing or blank adUnitId ends the capture; past this line extraInfo
        // is known to be non-null.
        val adUnitId = extraInfo?.getString("adUnitId")?.takeIf { it.isNotBlank() } ?: return
        // Bundle.getLong returns 0 for a missing key, so the key's presence is checked first.
        if (!extraInfo.containsKey("valueMicros")) return
        val currencyCode = extraInfo.getString("currencyCode")
        // A null or blank currency is treated as USD, and the match ignores case, so "usd" is
        // accepted too.
        val micros = if (!currencyCode.isNullOrBlank() && !currencyCode.equals("USD", ignoreCase = true)) {
            return // non-USD price: skip the cache
        } else {
            extraInfo.getLong("valueMicros")
        }
        val priceCpm = micros / MICROS_PER_CPM
        // Rejects zero and negative prices; for example, a valueMicros of 0 or -5 never reaches
        // the feed.
        if (!priceCpm.isFinite() || priceCpm <= 0.0) return

        feed.storeRealized(
            adUnitId = adUnitId,
            priceCpmUsd = priceCpm,
            precisionType = toPrecisionToken(extraInfo),
        )
    }

    /**
     * Sent as a metric only; unlike trackImpression, it touches no session counts and no event
     * telemetry.
     */
    fun trackImpressionBeforeLoad(placement: String? = null, customData: String? = null) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterImpressionBeforeLoad(
                adConfig = auctionContext(placement, customData),
                auctionConfig = bidContext.auctionPayload,
                bid = bidContext.bidPayload,
            )
        )
    }

    /**
     * Increments the per-auction click counter and fires a click event.
     *
     * See [trackImpression] for the meaning of [extraInfo].
     */
    fun trackClick(placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // The counter is keyed by auction id, so successive clicks on this ad report counts 1, 2,
        // 3 and so on.
        val clickCount = sessionMetricsTracker.incrementAndGetClickCount(bidContext.auctionId)
        eventTelemetryTracker.trackClick(
            adConfig = auctionContext(placement, customData),
            auctionConfig = bidContext.auctionPayload,
            bid = bidContext.bidPayload,
            clickCount = clickCount,
            creativeId = resolveCreativeId(extraInfo),
        )
    }

    /**
     * An error is reported twice: as an AdapterError metric with the auction context, and as an
     * event carrying the message plus the cause's stack trace when a cause exists.
     */
    fun trackError(error: CloudXError) {
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterError(
                adConfig = auctionContext(),
                auctionConfig = bidContext.auctionPayload,
                bid = bidContext.bidPayload,
                errorData = error.toTelemetryError(),
            )
        )
        eventTelemetryTracker.trackError(
            message = error.message,
            stackTrace = error.cause?.stackTraceToString(),
        )
    }

    /** Fires a reward event when a rewarded ad completes. See [trackImpression] for [extraInfo]. */
    fun trackReward(reward: CloudXReward, placement: String? = null, customData: String? = null, extraInfo: Bundle? = null) {
        // The reward's label is sent as the reward type; no session metric is recorded for
        // rewards.
        eventTelemetryTracker.trackReward(
            adConfig = auctionContext(placement, customData),
            auctionConfig = bidContext.auctionPayload,
            bid = bidContext.bidPayload,
            rewardAmount = reward.amount,
            rewardType = reward.label,
            creativeId = resolveCreativeId(extraInfo),
        )
    }
}

/**
 * "creative_id" wins over "creativeId", and a blank value counts as absent. So creative_id "" with
 * creativeId "abc" yields "abc", and the result is null when neither key has text.
 */
internal fun tryExtractCreativeId(extraInfo: Bundle): String? =
    extraInfo.getString("creative_id")?.takeIf { it.isNotBlank() }
        ?: extraInfo.getString("creativeId")?.takeIf { it.isNotBlank() }

/**
 * A missing precisionType reads as 0 and, like any value other than 1, 2 or 3, maps to
 * "undefined".
 */
internal fun toPrecisionToken(extraInfo: Bundle): String =
    when (extraInfo.getInt("precisionType", 0)) {
        3 -> "exact"
        2 -> "publisher_defined"
        1 -> "estimated"
        else -> "undefined"
    }

/**
 * Unlike captureRealizedPrice, this returns revenue for any currency: a non-USD code only logs a
 * warning, and the micros are still divided as if they were USD.
 */
internal fun tryExtractIlrdRevenueUsd(extraInfo: Bundle, logger: CloudXLogger): Double? {
    if (!extraInfo.containsKey("valueMicros")) return null
    val micros = extraInfo.getLong("valueMicros")
    val currencyCode = extraInfo.getString("currencyCode")
    // Only an exact "USD" or a null or blank code skips the warning; unlike captureRealizedPrice,
    // this comparison is case-sensitive.
    if (!currencyCode.isNullOrBlank() && currencyCode != "USD") {
        logger.w("ILRD currency $currencyCode != USD; using raw micros without conversion")
    }
    // Converts micros to currency units; for example, 2_500_000 becomes 2.5.
    return micros / 1_000_000.0
}
