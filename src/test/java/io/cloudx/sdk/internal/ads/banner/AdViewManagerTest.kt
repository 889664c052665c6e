/*
 * Runs the banner ad-view manager against a local auction endpoint with a fake network banner. It
 * checks the refresh loop, the gates on manual loads, and the refresh timer that counts only while
 * visible. The manager helper wires an auction coordinator to an ad loader that wraps each winning
 * bid in a Banner. Listener and revenue callbacks go into calls, and banners keeps every Banner so
 * tests can reach their views and listeners. Callbacks arrive on the main looper from other
 * threads, so tests idle until calls reaches a count.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.idleMainLooperUntil
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.AuctionEndpoint
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.toCloudXError
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdViewManagerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = EventTelemetryTracker()
    private val metrics = MetricsTelemetryTracker()
    private val calls = mutableListOf<String>()
    private val banners = mutableListOf<Banner>()

    /** A network's banner: its view shows the markup; an impression once that view is on screen. */
    inner class Banner(adm: String, val listener: CloudXAdViewAdapterListener) : CloudXAdViewAdapter() {
        val view = TextView(activity).apply { text = adm }
        var destroyed = false
        override fun load(params: CloudXAdapterLoadParams) = listener.onAdLoaded(view)
        override fun onAttachedToAdViewContainer() { if (view.isAttachedToWindow) listener.onAdImpression() }
        override fun destroy() { destroyed = true }
    }

    private fun manager(endpoint: AuctionEndpoint, container: CXAdViewContainer): AdViewManager {
        val coordinator = AuctionCoordinator(
            "app", "b", "b", AdType.Banner, BidSignalsProvider(activity), { emptyMap() }, arbiterEnabled = false,
            bidApi = BidApi(activity, endpoint.url, 2_000, 0, events) { null }, eventTelemetryTracker = events, metricsTelemetryTracker = metrics,
        )
        // Every winning bid gets its own wrapper and Banner over the one shared container, with
        // the bid's markup as the banner text.
        val loader = AdLoader<AdViewAdapterWrapper>("b", "b", coordinator, 5_000, events, metrics, AdType.Banner, adapterProvider = { bid ->
            AdViewAdapterWrapperImpl(
                CloudXAdFormat.BANNER, bid.adUnitId, bid.bid.networkNameRaw, null, bid.revenue, null, null,
                AdLifecycleTracker(bid, SessionMetricsTracker(), events, metrics), container, bid.auctionPayload, bid.bidPayload,
            ) { l -> Banner(bid.bid.adm, l).also { banners += it } }
        })
        // The refresh test advances the looper by 30 seconds to get the next banner, matching the
        // 30 passed here.
        return AdViewManager("b", loader, MutableStateFlow(true), 30, metricsTelemetryTracker = metrics).also {
            // Revenue is price divided by 1000: a 2.0 bid reports 0.002.
            it.revenueListener = CloudXAdRevenueListener { ad -> calls += "revenue ${ad.revenuePerImpressionUSD}" }
            it.listener = object : CloudXAdViewListener {
                override fun onAdLoaded(ad: CloudXAd) { calls += "loaded" }
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { calls += "failed ${error.code}" }
                override fun onAdDisplayed(ad: CloudXAd) { calls += "displayed" }
                override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit
                override fun onAdHidden(ad: CloudXAd) = Unit
                override fun onAdClicked(ad: CloudXAd) = Unit
                override fun onAdExpanded(ad: CloudXAd) = Unit
                override fun onAdCollapsed(ad: CloudXAd) = Unit
            }
        }
    }

    private fun idleUntil(count: Int) = idleMainLooperUntil { calls.size >= count }

    @Test
    fun theRefreshLoopReplacesBannersAndAnErrorAfterLoadRestartsIt() {
        // Setting the container as content view attaches it to a window, so each banner reports
        // its own impression.
        val container = CXAdViewContainer(activity).also(activity::setContentView)
        AuctionEndpoint(mapOf("b" to listOf(Demand("cloudx", 2.0, "Shoes")))).use {
            val manager = manager(it, container)
            // No load call is made: the manager starts the refresh loop by itself, giving loaded,
            // displayed and revenue.
            idleUntil(3)
            assertEquals(listOf("loaded", "displayed", "revenue 0.002"), calls)
            assertSame(banners[0].view, container.getChildAt(0))

            // Thirty seconds of looper time trigger a refresh that destroys the first banner and
            // shows the second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            idleUntil(6)
            assertTrue(banners[0].destroyed)
            assertSame(banners[1].view, container.getChildAt(0))

            // An error after load restarts the loop at once, with no clock advance, and the failed
            // banner is replaced so one child remains.
            banners[1].listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError())
            idleUntil(9)
            assertEquals(List(3) { listOf("loaded", "displayed", "revenue 0.002") }.flatten(), calls)
            assertTrue(banners[1].destroyed)
            assertEquals(1, container.childCount)
            assertSame(banners[2].view, container.getChildAt(0))
            manager.destroy()
        }
    }

    @Test
    fun aManualLoadKeepsItsGates() {
        AuctionEndpoint(mapOf("b" to listOf(Demand("cloudx", 1.0, "Hats")))).use {
            // The manager's own auto-refresh load is already running, so the load below only logs
            // the auto-refresh warning.
            val manager = manager(it, CXAdViewContainer(activity)) // off screen: no impression of its own
            manager.load()
            idleUntil(1)
            manager.stopAutoRefresh()
            // With auto-refresh stopped, a loaded ad not yet shown is served again as "loaded" and
            // counted as LoadServedCached.
            manager.load()
            // A manual impression spends the ad: 1.0 reports revenue 0.001, so the next load
            // starts a second banner.
            banners[0].listener.onAdImpression()
            idleUntil(4)
            manager.load()
            // This load arrives while the previous one is in flight, so it is rejected and counted
            // as LoadRejectedInflight.
            manager.load()
            idleUntil(5)

            assertEquals(listOf("loaded", "loaded", "displayed", "revenue 0.001", "loaded"), calls)
            assertEquals(2, banners.size)
            // Manager warnings are logged under the "CloudX" tag with an "AdViewManager[b]: "
            // prefix, which is stripped before comparing.
            val warnings = ShadowLog.getLogsForTag("CloudX").map { log -> log.msg.removePrefix("AdViewManager[b]: ") }
            assertEquals(
                listOf("Unable to load a new ad. Auto-refresh is enabled.", "Ad already loaded", "Ad already loading"),
                warnings.filter { m -> m.startsWith("Unable") || m.startsWith("Ad already") },
            )
            assertTrue(TelemetryMetric.LoadServedCached in metrics.metrics && TelemetryMetric.LoadRejectedInflight in metrics.metrics)
        }
    }

    @Test
    fun theRefreshTimerCountsOnlyWhileTheBannerIsVisibleUnlessBypassed() {
        val visible = MutableStateFlow(false)
        val timer = AdViewSuspendableTimer(visible, autoRefreshEnabled = true)
        var done = false
        CoroutineScope(Dispatchers.Main).launch { timer.awaitTimeout(1_000); done = true }
        val looper = shadowOf(Looper.getMainLooper())
        // While hidden the timer does not count: 600 ms of visible time count towards 1000, and
        // the 5 s hidden spans add nothing.
        looper.idleFor(Duration.ofSeconds(5))
        visible.value = true
        looper.idleFor(Duration.ofMillis(600))
        visible.value = false
        looper.idleFor(Duration.ofSeconds(5))
        // Bypassing the visibility check lets it count while hidden: 600 + 399 = 999 ms is not
        // done, and one more millisecond reaches 1000.
        timer.setBypassVisibilityCheck(true)
        looper.idleFor(Duration.ofMillis(399))
        assertFalse(done)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue(done)
    }
}
