/*
 * Records the session's telemetry in memory and writes each record to the debug log.
 * MetricsTelemetryTracker appends TelemetryMetric values as they arrive. EventTelemetryTracker
 * turns impression, click and reward calls into named TelemetryEvent maps through one private
 * track step, while errors skip that step and carry only a message and a stack trace. Both keep
 * records in arrival order in a CopyOnWriteArrayList, so one thread may append while another
 * iterates a snapshot.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.CXLogger
import java.util.concurrent.CopyOnWriteArrayList

/** Keeps the session's metrics, in order, and logs each. */
internal class MetricsTelemetryTracker {
    private val logger = CXLogger.forComponent("MetricsTelemetry")
    private val tracked = CopyOnWriteArrayList<TelemetryMetric>()

    /**
     * Returns the live list as a read-only List rather than a copy, so a caller sees metrics
     * tracked later.
     */
    val metrics: List<TelemetryMetric> get() = tracked

    fun track(metric: TelemetryMetric) {
        tracked += metric
        logger.d(metric.toString())
    }
}

internal data class TelemetryEvent(val name: String, val fields: Map<String, Any?>)

/** Keeps the session's ad events (impressions, clicks, rewards, errors), in order, and logs each. */
internal class EventTelemetryTracker {
    private val logger = CXLogger.forComponent("EventTelemetry")
    private val tracked = CopyOnWriteArrayList<TelemetryEvent>()

    val events: List<TelemetryEvent> get() = tracked

    fun trackImpression(
        adConfig: TelemetryAuctionContext,
        auctionConfig: String,
        bid: String,
        creativeId: String?,
        realizedRevenueUsd: Double?,
    ) = track("impression", adConfig, auctionConfig, bid, "creativeId" to creativeId, "realizedRevenueUsd" to realizedRevenueUsd)

    fun trackClick(
        adConfig: TelemetryAuctionContext,
        auctionConfig: String,
        bid: String,
        clickCount: Int,
        creativeId: String?,
    ) = track("click", adConfig, auctionConfig, bid, "clickCount" to clickCount, "creativeId" to creativeId)

    fun trackReward(
        adConfig: TelemetryAuctionContext,
        auctionConfig: String,
        bid: String,
        rewardAmount: Int,
        rewardType: String,
        creativeId: String?,
    ) = track("reward", adConfig, auctionConfig, bid, "rewardAmount" to rewardAmount, "rewardType" to rewardType, "creativeId" to creativeId)

    fun trackError(message: String, stackTrace: String?) {
        // Only the message reaches the log; the stack trace, which may be null, stays in the
        // event.
        tracked += TelemetryEvent("error", mapOf("message" to message, "stackTrace" to stackTrace))
        logger.d("error: $message")
    }

    private fun track(
        name: String,
        adConfig: TelemetryAuctionContext,
        auctionConfig: String,
        bid: String,
        vararg fields: Pair<String, Any?>,
    ) {
        // The three shared keys come first and the call's named pairs follow; a null value such as
        // a missing creativeId is kept under its key. The log line shows adConfig and the extra
        // fields but not auctionConfig or bid.
        tracked += TelemetryEvent(name, mapOf("adConfig" to adConfig, "auctionConfig" to auctionConfig, "bid" to bid, *fields))
        logger.d("$name: $adConfig ${fields.toMap()}")
    }
}
