/*
 * Checks that one bid's lifecycle tracker turns impressions, clicks, rewards and errors into
 * telemetry events and metrics. It also counts impressions per ad type in the session, and records
 * realized prices in the price feed. All trackers share one session, event, metrics and feed
 * object, while click counts are kept per tracker. Only positive, USD or unset-currency prices
 * from Google networks enter the feed.
 */
package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.jsonToBidResponse
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.toCloudXError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdLifecycleTrackerTest {
    private val session = SessionMetricsTracker()
    private val events = EventTelemetryTracker()
    private val metrics = MetricsTelemetryTracker()
    private val feed = RealizedPriceFeed()

    private fun tracker(network: String, auctionId: String = "a1"): AdLifecycleTracker {
        // Builds a one-bid response priced 2 on the given network, so the tracker's context comes
        // from a real parsed bid.
        val bid = jsonToBidResponse("""{"id":"$auctionId","bids":[{"id":"b","price":2,"network":"$network","adm":"x","creativeType":"HTML"}]}""").bids.single()
        return AdLifecycleTracker(BidContext("unit", AdType.Interstitial, auctionId, bid, "auction", null, null), session, events, metrics, feed)
    }

    /** A paid impression's extras as a Google adapter gives them. */
    private fun paid(adUnitId: String, micros: Long = 2_500, currency: String? = "USD") = Bundle().apply {
        putString("adUnitId", adUnitId)
        putLong("valueMicros", micros)
        putString("currencyCode", currency)
        putInt("precisionType", 3)
        putString("creative_id", "cr-9")
    }

    @Test
    fun impressionsClicksRewardsAndErrorsReachTelemetry() {
        val google = tracker("googlewaterfall")
        google.trackImpression("menu", null, paid("ca/1"))
        google.trackImpression()
        google.trackClick()
        google.trackClick()
        tracker("cloudx", auctionId = "a2").trackClick()
        google.trackReward(CloudXReward(5, "coins"))
        google.trackError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("boom", IllegalStateException("cause")))

        assertEquals(listOf("impression", "impression", "click", "click", "click", "reward", "error"), events.events.map { it.name })
        val impression = events.events[0].fields
        assertEquals(TelemetryAuctionContext("a1", "unit", "Interstitial", "menu"), impression["adConfig"])
        // 2500 micros becomes 0.0025 USD of revenue, and the creative id is read from
        // "creative_id".
        assertEquals(listOf(0.0025, "cr-9"), listOf(impression["realizedRevenueUsd"], impression["creativeId"]))
        // The Google tracker's two clicks count 1 and 2, while the separate cloudx tracker starts
        // again at 1.
        assertEquals(listOf(1, 2, 1), events.events.filter { it.name == "click" }.map { it.fields["clickCount"] })
        assertEquals(listOf(5, "coins"), events.events[5].fields.let { listOf(it["rewardAmount"], it["rewardType"]) })
        // The error event carries the cause's stack trace, not only the message.
        assertTrue(events.events[6].fields["stackTrace"].toString().startsWith("java.lang.IllegalStateException: cause"))
        assertEquals(TelemetryError("ADAPTER_INTERNAL_ERROR", "boom"), (metrics.metrics.last() as TelemetryMetric.AdapterError).errorData)
        // The first impression's latency is reported once.
        assertEquals(1, metrics.metrics.count { it is TelemetryMetric.TimeToFirstAd })
        assertEquals(mapOf(AdType.Interstitial to 2), session.impressions)
        // The feed is keyed by the extras' adUnitId: 2500 micros per impression times 1000 gives a
        // CPM of 2.5 USD, marked exact.
        assertEquals(RealizedPriceFeed.RealizedPrice(2.5, "exact"), feed.realizedPrice("ca/1"))
    }

    @Test
    fun onlyPositiveUsdPricesOfGoogleWinsAreKept() {
        // A non-Google network, a EUR price and zero micros are each dropped, while a Google Ad
        // Manager price with no currency is kept as 2.5.
        tracker("cloudx").trackImpression(extraInfo = paid("cloudx"))
        tracker("googlewaterfall").trackImpression(extraInfo = paid("eur", currency = "EUR"))
        tracker("googlewaterfall").trackImpression(extraInfo = paid("free", micros = 0))
        tracker("googleadmanager").trackImpression(extraInfo = paid("gam", currency = null))

        assertEquals(listOf(null, null, null), listOf("cloudx", "eur", "free").map { feed.realizedPrice(it) })
        assertEquals(2.5, feed.realizedPrice("gam")?.priceCpmUsd)
    }
}
