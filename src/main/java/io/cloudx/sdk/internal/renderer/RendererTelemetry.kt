package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

/** The kind of creative a CloudX bid's markup holds. */
internal enum class CreativeType { HTML, NATIVE }

internal data class RendererTelemetryContext(
    val bidId: String,
    val creativeId: String?,
    val auctionId: String,
    val adFormat: String,
    val rawPayload: String,
)

internal fun buildRendererTelemetryContext(bid: Bid, auctionId: String, adFormat: String, rawPayload: String) =
    RendererTelemetryContext(bid.id, bid.creativeId, auctionId, adFormat, rawPayload)

/** What the renderer tells of a creative (rendered, failed, shown) goes to the metrics. */
internal class MetricsRendererTelemetry(
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val context: RendererTelemetryContext,
) {
    fun track(event: String) = metricsTelemetryTracker.track(TelemetryMetric.Renderer(context, event))
}
