package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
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
     * adapterLoadTimeoutMillis.
     */
    suspend fun load(loadStartTimeMs: Long = 0L, extraParameters: Map<String, Any?> = emptyMap()): CXResult<T> {
        logger.d("Loading $adType ad unit $adUnitName")
        val bidContexts = when (val auction = auctionCoordinator.auction(extraParameters, isPostBidEnabled)) {
            is CXResult.Failure -> return auction
            is CXResult.Success -> auction.value
        }
        for (bidContext in bidContexts) {
            val wrapper = createWrapper(bidContext) ?: continue
            val result = loadWithTimeout(bidContext, wrapper)
            if (result is CXResult.Failure) {
                wrapper.destroy()
                continue
            }
            logger.i("${bidContext.bid.networkNameRaw} bid ${bidContext.bid.price} loaded")
            return wrapper.toSuccess()
        }
        return noFill(bidContexts.size)
    }

    /** What [loadOrOptimistic] gives: a final [result], or a filled [wrapper] whose [pendingLoad] still runs. */
    sealed class OptimisticOutcome<out T> {
        class Blocking<out T>(val result: CXResult<T>) : OptimisticOutcome<T>()
        class Optimistic<out T>(val wrapper: T, val pendingLoad: Deferred<CXResult<Unit>>) : OptimisticOutcome<T>()
    }

    /**
     * Fill without waiting for the creative: the best bid whose adapter is made comes back at once, its load
     * going on in [scope]. The auction's failure, or no adapter made, is Blocking.
     */
    suspend fun loadOrOptimistic(scope: CoroutineScope, loadStartTimeMs: Long = 0L): OptimisticOutcome<T> =
        when (val auction = auctionCoordinator.auction(postBid = isPostBidEnabled)) {
            is CXResult.Failure -> OptimisticOutcome.Blocking(auction)
            is CXResult.Success -> auction.value.firstNotNullOfOrNull { bid -> createWrapper(bid)?.let { bid to it } }
                ?.let { (bid, wrapper) -> OptimisticOutcome.Optimistic(wrapper, scope.async { loadWithTimeout(bid, wrapper) }) }
                ?: OptimisticOutcome.Blocking(noFill(auction.value.size))
        }

    /** Lets the bids of [auctionId], or of every auction, be served again. */
    fun clearAuctionDedup(auctionId: String? = null) = auctionCoordinator.clearAuctionDedup(auctionId)

    private fun noFill(bids: Int) = CloudXErrorCode.NO_FILL.toCloudXError("None of $bids bids loaded for $adUnitName").toFailure()

    /** The bid's wrapper, or null (logged) when its adapter can't be made. */
    private fun createWrapper(bidContext: BidContext): T? = try {
        adapterProvider(bidContext)
    } catch (e: Exception) {
        val network = bidContext.bid.networkNameRaw
        logger.w("No adapter for $network: $e")
        eventTelemetryTracker.trackError("Adapter for $network not created: $e", e.stackTraceToString())
        null
    }

    private suspend fun loadWithTimeout(bidContext: BidContext, wrapper: T): CXResult<Unit> {
        val network = bidContext.bid.networkNameRaw
        val result = withTimeoutOrNull(adapterLoadTimeoutMillis) { wrapper.load() }
            ?: CloudXErrorCode.ADAPTER_LOAD_TIMEOUT.toCloudXError("$network did not load in $adapterLoadTimeoutMillis ms").toFailure()
        if (result is CXResult.Failure) logger.w("$network bid ${bidContext.bid.price} failed: ${result.error.formattedMessage}")
        return result
    }
}
