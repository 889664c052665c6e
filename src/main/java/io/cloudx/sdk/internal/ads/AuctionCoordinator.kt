package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

internal data class AuctionContext(val auctionId: String, val adUnitId: String, val adType: AdType)

/** The latest auction of an ad unit: set when it starts, with the response's payload once it comes. */
internal data class AuctionSnapshot(val context: AuctionContext? = null, val auctionPayload: String? = null)

/** Runs an ad unit's auctions: builds the bid request, asks [bidApi] and ranks the bids, best price first. */
internal class AuctionCoordinator(
    private val appKey: String,
    private val adUnitId: String,
    private val adUnitName: String,
    private val adType: AdType,
    private val bidSignalsProvider: BidSignalsProvider,
    private val pubBidRequestExtrasProvider: () -> Map<String, Any>,
    private val neftaService: CXNeftaService? = null,
    private val arbiterEnabled: Boolean,
    private val bidApi: BidApi,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
) {
    private val logger = CXLogger.forAdUnit("AuctionCoordinator", adUnitId)

    @Volatile
    var lastAuctionSnapshot = AuctionSnapshot()
        private set

    /** The bid ids each auction handed out, by auction id: a bid id still listed is not served again. */
    private val dedup = ConcurrentHashMap<String, Set<String>>()

    /**
     * The publisher's extras, Nefta's signals and [extraParameters] go in the request's "ext"; with the
     * arbiter on, the arbiter payloads of the response reach the bid contexts. No bids is NO_FILL.
     */
    suspend fun auction(extraParameters: Map<String, Any?> = emptyMap(), postBid: Boolean = false): CXResult<List<BidContext>> {
        val context = AuctionContext(UUID.randomUUID().toString(), adUnitId, adType)
        lastAuctionSnapshot = AuctionSnapshot(context)
        val extras = pubBidRequestExtrasProvider() + neftaService?.bidRequestSignals().orEmpty() + extraParameters
        val request = JSONObject()
            .put("id", context.auctionId)
            .put("appKey", appKey)
            .put("adUnitId", adUnitId)
            .put("adUnitName", adUnitName)
            .put("adFormat", adType.toCloudXAdFormat().name)
            .put("arbiter", arbiterEnabled)
            .put("postBid", postBid)
            .put("signals", bidSignalsProvider.signals())
            .put("ext", JSONObject(extras))
        val result = bidApi.requestBids(request)
        if (result is CXResult.Failure) {
            eventTelemetryTracker.trackError("Auction failed for $adUnitName: ${result.error.formattedMessage}", result.error.cause?.stackTraceToString())
            return result
        }
        val response = result.requireSuccess()
        lastAuctionSnapshot = AuctionSnapshot(context, response.payload)
        val handedOut = dedup.values.flatten().toSet()
        val bids = response.bids.filter { it.id !in handedOut }.sortedByDescending { it.price }
        dedup[context.auctionId] = bids.mapTo(HashSet()) { it.id }
        logger.i("Auction ${context.auctionId}: " + bids.joinToString { "${it.networkNameRaw} ${it.price}" })
        if (bids.isEmpty()) return CloudXErrorCode.NO_FILL.toCloudXError("No bids for $adUnitName").toFailure()
        return bids.map { bid ->
            BidContext(
                adUnitId, adType, context.auctionId, bid, response.payload,
                arbiterAuctionPayload = response.arbiterPayload.takeIf { arbiterEnabled },
                arbiterBidPayload = bid.arbiterPayload.takeIf { arbiterEnabled },
            )
        }.toSuccess()
    }

    /** Lets the bids of [auctionId], or of every auction, be served again. */
    fun clearAuctionDedup(auctionId: String? = null) {
        if (auctionId == null) dedup.clear() else dedup.remove(auctionId)
    }
}
