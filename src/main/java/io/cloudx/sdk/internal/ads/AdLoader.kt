package io.cloudx.sdk.internal.ads

import android.os.SystemClock
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.withTimeoutOrNull

/** Loads an ad unit's ad: an auction, then the ranked bids' adapters, best first, until one loads. */
internal class AdLoader<T : AdapterWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator,
    private val adapterLoadTimeoutMillis: Long,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
    private val adapterProvider: (BidContext) -> T,
    private val isPostBidEnabled: Boolean = false,
) {
    private val logger = CXLogger.forAdUnit("AdLoader", adUnitId)

    val lastAuctionSnapshot: AuctionSnapshot get() = auctionCoordinator.lastAuctionSnapshot

    /**
     * The loaded wrapper, or the auction's failure, or NO_FILL when no bid's adapter loaded within
     * adapterLoadTimeoutMillis. [loadStartTimeMs] (uptime), when set, is where the AdLoad metric's time starts.
     */
    suspend fun load(loadStartTimeMs: Long = 0L, extraParameters: Map<String, Any?> = emptyMap()): CXResult<T> {
        val start = loadStartTimeMs.takeIf { it > 0 } ?: SystemClock.uptimeMillis()
        val result = loadBestBid(extraParameters)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdLoad(
                lastAuctionSnapshot.context,
                SystemClock.uptimeMillis() - start,
                (result as? CXResult.Success)?.value?.networkName,
                (result as? CXResult.Failure)?.error?.toTelemetryError(),
            )
        )
        return result
    }

    private suspend fun loadBestBid(extraParameters: Map<String, Any?>): CXResult<T> {
        logger.d("Loading $adType ad unit $adUnitName")
        val bidContexts = when (val auction = auctionCoordinator.auction(extraParameters, isPostBidEnabled)) {
            is CXResult.Failure -> return auction
            is CXResult.Success -> auction.value
        }
        for (bidContext in bidContexts) {
            val network = bidContext.bid.networkNameRaw
            val wrapper = try {
                adapterProvider(bidContext)
            } catch (e: Exception) {
                logger.w("No adapter for $network: $e")
                eventTelemetryTracker.trackError("Adapter for $network not created: $e", e.stackTraceToString())
                continue
            }
            val result = withTimeoutOrNull(adapterLoadTimeoutMillis) { wrapper.load() }
                ?: CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("$network did not load in $adapterLoadTimeoutMillis ms").toFailure()
            if (result is CXResult.Failure) {
                logger.w("$network bid ${bidContext.bid.price} failed: ${result.error.formattedMessage}")
                wrapper.destroy()
                continue
            }
            logger.i("$network bid ${bidContext.bid.price} loaded")
            return wrapper.toSuccess()
        }
        return CloudXErrorCode.NO_FILL.toCloudXError("None of ${bidContexts.size} bids loaded for $adUnitName").toFailure()
    }
}
