/*
 * Defines the metric events the SDK tracks, with the auction context and error shape they share.
 * Each TelemetryMetric subtype is one kind of event. Adapter events carry the auction context plus
 * the auction and bid payloads as strings. Errors are flattened by toTelemetryError to the code's
 * name and the message.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.AuctionContext
import io.cloudx.sdk.internal.renderer.RendererTelemetryContext

/** The auction and ad an event concerns. */
internal data class TelemetryAuctionContext(
    val id: String,
    val adUnitId: String,
    val adType: String,
    val placementId: String? = null,
    val adId: String? = null,
)

internal data class TelemetryError(val code: String, val message: String)

/**
 * The error code is reported by its name.
 */
internal fun CloudXError.toTelemetryError() = TelemetryError(code.name, message)

internal sealed interface TelemetryMetric {
    data class TimeToFirstAd(val latencyMs: Long) : TelemetryMetric

    data class AdapterImpressionBeforeLoad(
        val adConfig: TelemetryAuctionContext,
        val auctionConfig: String,
        val bid: String,
    ) : TelemetryMetric

    data class AdapterError(
        val adConfig: TelemetryAuctionContext,
        val auctionConfig: String,
        val bid: String,
        val errorData: TelemetryError,
    ) : TelemetryMetric

    data class AdapterInit(
        val adapterNetwork: String,
        val latencyMs: Long,
        val error: TelemetryError?,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: String?,
    ) : TelemetryMetric

    /**
     * Carries the soft deadline in milliseconds and the adapter's versions, like AdapterInit, but
     * no latency or error.
     */
    data class AdapterInitSoftTimeout(
        val adapterNetwork: String,
        val softDeadlineMillis: Long,
        val adapterVersion: String?,
        val networkSdkVersion: String?,
        val minimumSdkVersion: String?,
        val adapterApiVersion: String?,
    ) : TelemetryMetric

    /**
     * A single event for all adapters' initialization: the total time and how many adapters took
     * part.
     */
    data class AdapterInitAll(val initializationTime: Long, val adapterCount: Int) : TelemetryMetric

    data class BannerRefresh(val loadMs: Long) : TelemetryMetric

    /**
     * LoadRejectedInflight and LoadServedCached carry no data, so each occurrence is just one
     * event.
     */
    data object LoadRejectedInflight : TelemetryMetric

    data object LoadServedCached : TelemetryMetric

    /** A publisher's load() call, from the call to its outcome. */
    data class MethodLoad(
        val durationMs: Long,
        val auction: AuctionContext?,
        val auctionPayload: String?,
        val error: TelemetryError?,
    ) : TelemetryMetric

    /**
     * Pairs a renderer event string with the bid and auction it concerns.
     */
    data class Renderer(val context: RendererTelemetryContext, val event: String) : TelemetryMetric
}
