/*
 * Builds an InterstitialManager by hand from an AuctionCoordinator, an AdLoader and one
 * InterstitialAdapterWrapperImpl per bid, against bids served by an AuctionEndpoint. A load asks
 * the coordinator for bids through BidApi. The loader hands each bid it tries to adapterProvider
 * to get a wrapped adapter, and adapter callbacks pass through the manager to RecordingListener,
 * which writes into calls. The first test follows bid choice, show and telemetry; the second moves
 * the main looper clock to reach the show confirmation timeout.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.idleMainLooperUntil
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.fullscreen.RecordingListener
import io.cloudx.sdk.internal.bid.AuctionEndpoint
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InterstitialManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = EventTelemetryTracker()
    /**
     * Shared by the coordinator, the loader, the lifecycle trackers and the renderer telemetry of
     * every manager built here.
     */
    private val metrics = MetricsTelemetryTracker()
    private val calls = mutableListOf<String>()

    private val listener = RecordingListener(calls)

    /** An ad unit as the SDK wires one: CloudX bids go to the renderer unless [adapter] stands in for it. */
    private fun manager(
        endpoint: AuctionEndpoint,
        adUnitId: String,
        adapter: ((CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter)? = null,
    ): InterstitialManager {
        // The coordinator runs with the arbiter disabled and requests bids for adUnitId from the
        // endpoint's url.
        val coordinator = AuctionCoordinator(
            "app", adUnitId, adUnitId, AdType.Interstitial, BidSignalsProvider(activity), { emptyMap() },
            arbiterEnabled = false,
            bidApi = BidApi(activity, endpoint.url, 2_000, 0, events) { null },
            eventTelemetryTracker = events,
            metricsTelemetryTracker = metrics,
        )
        // adapterProvider runs for each bid the loader tries, wrapping a fresh adapter with that
        // bid's revenue and with a lifecycle tracker that reports into events and metrics. When
        // adapter is null, CloudX bids go to the default interstitial renderer with the bid's
        // markup and creative type. The creativeType!! relies on bids without a creative type
        // being dropped before they reach this point.
        val loader = AdLoader<InterstitialAdapterWrapper>(adUnitId, adUnitId, coordinator, 5_000, events, metrics, AdType.Interstitial, adapterProvider = { bid ->
            InterstitialAdapterWrapperImpl(
                bid.adUnitId, bid.bid.networkNameRaw, null, bid.revenue,
                AdLifecycleTracker(bid, SessionMetricsTracker(), events, metrics), bid.auctionPayload, bid.bidPayload,
            ) { l ->
                adapter?.invoke(l) ?: AdapterFactories().renderer.interstitial.create(
                    activity, bid.bid.adm, l, bid.bid.creativeType!!, null,
                    MetricsRendererTelemetry(metrics, buildRendererTelemetryContext(bid.bid, bid.auctionId, "Interstitial", "")), null, emptyList(),
                )
            }
        })
        // Show confirmation waits 1_000 ms; the second test idles up to that mark and then past
        // it.
        return InterstitialManager(adUnitId, loader, showConfirmationTimeoutMs = 1_000).also {
            it.listener = listener
            it.revenueListener = CloudXAdRevenueListener { ad -> calls += "revenue ${ad.revenuePerImpressionUSD}" }
        }
    }

    /**
     * Waits by count; calls is reset only by the first test's explicit clear.
     */
    private fun idleUntil(count: Int) = idleMainLooperUntil { calls.size >= count }

    @Test
    fun theBestBidThatLoadsIsShownWithItsEvents() {
        val link = "<a href='https://shop.example'>buy</a>"
        // The bids arrive unsorted. The 3.0 bid is tried first, fails to render its broken markup
        // and logs an error event, so the 2.0 bid loads and is shown, and the 1.0 bid is never
        // used.
        AuctionEndpoint(mapOf("main" to listOf(Demand("cloudx", 1.0, link), Demand("cloudx", 3.0, "broken"), Demand("cloudx", 2.0, link)))).use {
            val main = manager(it, "main")
            main.load()
            idleUntil(1)
            assertTrue(main.isAdReady())
            main.show(activity, "menu", null)
            // The test issues no click or close itself; idling waits for clicked and hidden to
            // arrive from the shown ad.
            idleUntil(5)

            // 0.002 is the 2.0 price per thousand impressions, and revenue follows displayed.
            assertEquals(listOf("loaded cloudx 0.002", "displayed menu", "revenue 0.002", "clicked", "hidden"), calls)
            // After hidden, the unit no longer reports a ready ad.
            assertFalse(main.isAdReady())
            // The 3.0 bid's render error, then the shown ad's impression and click.
            assertEquals(listOf("error", "impression", "click"), events.events.map { e -> e.name })

            // Clears only calls; events keeps the earlier three.
            calls.clear()
            // The endpoint has no demand for the ad unit empty, so the load ends in NO_FILL.
            manager(it, "empty").load()
            idleUntil(1)
            assertEquals(listOf("load failed NO_FILL"), calls)
        }
    }

    @Test
    fun aShowTheAdDoesNotConfirmFailsAfterTheTimeout() {
        // Loads at once and is always ready, but its show never reports display, so only the
        // timeout can end the show.
        val silent = { l: CloudXInterstitialAdapterListener ->
            object : CloudXInterstitialAdapter() {
                override fun load(params: CloudXAdapterLoadParams) = l.onAdLoaded()
                override fun show(params: CloudXAdapterShowParams) = Unit
                override fun isAdReady() = true
                override fun destroy() = Unit
            }
        }
        AuctionEndpoint(mapOf("main" to listOf(Demand("cloudx", 1.0, "<p/>")))).use {
            val main = manager(it, "main", silent)
            main.load()
            idleUntil(1)
            main.show(activity, null, null)
            // 999 ms is one short of the confirmation timeout, so nothing new is reported.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
            assertEquals(1, calls.size)
            // The last millisecond reaches 1_000, and the timeout reports display failed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            // The timed-out ad is not offered again. This show fails with ADAPTER_AD_NOT_READY
            // even though the adapter still says it is ready, and the failure is recorded without
            // idling the looper.
            main.show(activity, null, null)

            assertEquals(listOf("loaded cloudx 0.001", "display failed ADAPTER_SHOW_TIMEOUT", "display failed ADAPTER_AD_NOT_READY"), calls)
        }
    }
}
