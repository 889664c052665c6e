/*
 * Runs two banner managers against a local auction endpoint that answers unit "home" with one 1.5
 * bid. The first sits in the activity's content view with refresh on and is awaited through its
 * first load and the refresh 5 s later. The second is off screen with refresh off and is loaded by
 * hand, including a load repeated while one is pending. A shared answers counter, bumped by every
 * load callback, is what await waits on. printGates shows the CloudX log lines containing "Unable"
 * or "already" that the extra loads produce.
 */
package io.cloudx.sdk.internal.ads.banner

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import io.cloudx.sdk.*
import io.cloudx.sdk.adapter.*
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import java.time.Duration
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The app's part: a banner refreshed every 5 s on screen, then one loaded by hand. */
@RunWith(RobolectricTestRunner::class)
class CloudXBannerExample {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Counts NetworkBanner views across both managers, so each banner's text carries its own
     * number.
     */
    private var banners = 0

    /** As a network adapter module hands it in; seen once on screen. */
    inner class NetworkBanner(adm: String, private val listener: CloudXAdViewAdapterListener) : CloudXAdViewAdapter() {
        private val view = TextView(activity).apply { text = "banner #${++banners}: $adm" }
        override fun load(params: CloudXAdapterLoadParams) = listener.onAdLoaded(view)
        /**
         * An impression is reported only when the view is attached to a window, which separates
         * the on-screen banner from the off-screen one.
         */
        override fun onAttachedToAdViewContainer() { if (view.isAttachedToWindow) listener.onAdImpression() }
        override fun destroy() = println("  ${view.text} destroyed")
    }

    @Test
    fun run() = AuctionEndpoint(mapOf("home" to listOf(AuctionEndpoint.Demand("cloudx", 1.5, "Summer sale")))).use { endpoint ->
        val (events, metrics) = EventTelemetryTracker() to MetricsTelemetryTracker()
        // Bumped by every loaded or failed callback; await(n) waits until n answers have arrived
        // in total.
        var answers = 0
        fun banner(container: CXAdViewContainer, refreshOff: Boolean): AdViewManager {
            val coordinator = AuctionCoordinator(
                "app", "home", "home", AdType.Banner, BidSignalsProvider(activity), { emptyMap() }, null, false,
                BidApi(activity, endpoint.url, 2_000, 1, events) { null }, events, metrics,
            )
            val loader = AdLoader<AdViewAdapterWrapper>("home", "home", coordinator, 5_000, events, metrics, AdType.Banner, { bid ->
                AdViewAdapterWrapperImpl(
                    CloudXAdFormat.BANNER, "home", bid.bid.networkNameRaw, null, bid.revenue, null, null,
                    AdLifecycleTracker(bid, SessionMetricsTracker(), events, metrics), container, bid.auctionPayload, bid.bidPayload,
                ) { listener -> NetworkBanner(bid.bid.adm, listener) }
            })
            return AdViewManager("home", loader, MutableStateFlow(true), 5, refreshOff, metrics).apply {
                revenueListener = CloudXAdRevenueListener { ad -> println("impression, revenue ${ad.revenuePerImpressionUSD} USD") }
                listener = object : CloudXAdViewListener {
                    override fun onAdLoaded(ad: CloudXAd) = println("loaded: ${(container.getChildAt(0) as TextView).text}")
                        .also { answers++ }
                    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = println("failed: $error").also { answers++ }
                    override fun onAdDisplayed(ad: CloudXAd) = println("displayed"); override fun onAdHidden(ad: CloudXAd) = Unit
                    override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = Unit; override fun onAdClicked(ad: CloudXAd) = Unit
                    override fun onAdExpanded(ad: CloudXAd) = Unit; override fun onAdCollapsed(ad: CloudXAd) = Unit
                }
            }
        }
        fun await(count: Int) {
            // Idles due tasks and sleeps 5 ms until the count is reached, then idles once more so
            // work posted by the last callback also runs.
            while (answers < count) looper.idle().also { Thread.sleep(5) }
            looper.idle()
        }
        fun printGates() = ShadowLog.getLogsForTag("CloudX").map { it.msg }.filter { "Unable" in it || "already" in it }
            .forEach { println("  gate: $it") }.also { ShadowLog.clear() }

        // Setting the container as the content view attaches it to the window, which NetworkBanner
        // checks before reporting an impression.
        val auto = banner(CXAdViewContainer(activity).also(activity::setContentView), refreshOff = false)
        await(1)
        // Moving the looper clock on by 5 s makes the refresh due, and await(2) then waits for
        // that refresh's answer.
        looper.idleFor(Duration.ofSeconds(5))
        await(2)
        // A manual load on the auto-refreshing banner; printGates then prints any gate line this
        // call logged.
        auto.load()
        printGates()
        auto.destroy()

        println("off screen, by hand:")
        val manual = banner(CXAdViewContainer(activity), refreshOff = true)
        manual.load()
        // The second load comes right after the first, before the looper has run, so it arrives
        // while the first is still pending.
        manual.load()
        await(3)
        // One more load after the third answer; the gate lines printed next show how the manager
        // treated it.
        manual.load()
        printGates()
        manual.destroy()
    }
}
