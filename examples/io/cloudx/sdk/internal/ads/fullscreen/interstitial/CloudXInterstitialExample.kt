/*
 * Sets up a local auction endpoint with five ad units, then loads and shows ads through
 * interstitial, rewarded and app-open managers, printing each callback. Interstitial managers are
 * wired by hand from coordinator and loader down to the interstitial renderer; rewarded and
 * app-open managers come from their factories. A single printer object listens for all three
 * kinds, and a done flag set by terminal callbacks drives await, which pumps the main looper. All
 * managers share one set of telemetry and session trackers, so the event names and the last error
 * printed at the end span the whole run.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** The app's part: an auction endpoint, interstitial, rewarded and app-open ad units wired to it, loaded and shown. */
@RunWith(RobolectricTestRunner::class)
class CloudXInterstitialExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val link = """<a href="https://shop.example">Buy</a>"""
        // "main" mixes two link bids with a higher 3.0 bid whose markup is plain text, and "empty"
        // returns no bids at all, to exercise the load-failed path.
        AuctionEndpoint(
            mapOf(
                "main" to listOf(Demand("cloudx", 1.2, link), Demand("cloudx", 3.0, "not markup"), Demand("cloudx", 2.5, link)),
                "empty" to emptyList(),
                "rewarded" to listOf(Demand("cloudx", 4.0, "<div>Watch to earn</div>")),
                "app-open" to listOf(Demand("cloudx", 2.0, "<div>Welcome back</div>")),
                "app-open-gam" to listOf(Demand("googleadmanager", 6.0, "gam-creative")),
            )
        ).use { endpoint ->
            val config = Config(auctionEndpointUrl = endpoint.url)
            val events = EventTelemetryTracker()
            val metrics = MetricsTelemetryTracker()
            val session = SessionMetricsTracker()
            // One renderer instance backs every hand-wired interstitial.
            val renderer = AdapterFactories().renderer

            fun interstitial(adUnitId: String) = InterstitialManager(
                adUnitId,
                AdLoader(
                    adUnitId, adUnitId,
                    AuctionCoordinator(
                        "app-key", adUnitId, adUnitId, AdType.Interstitial, BidSignalsProvider(activity), { emptyMap() },
                        arbiterEnabled = false,
                        bidApi = BidApi(activity, config.auctionEndpointUrl, 2_000, 1, events, BidResponseOverrideLoaderFactory.create(activity)),
                        eventTelemetryTracker = events,
                        metricsTelemetryTracker = metrics,
                    ),
                    adapterLoadTimeoutMillis = 5_000, events, metrics, AdType.Interstitial,
                    adapterProvider = { bid ->
                        InterstitialAdapterWrapperImpl(
                            bid.adUnitId, bid.bid.networkNameRaw, bid.bid.networkPlacement, bid.revenue,
                            AdLifecycleTracker(bid, session, events, metrics), bid.auctionPayload, bid.bidPayload,
                        ) { listener ->
                            val telemetry = MetricsRendererTelemetry(metrics, buildRendererTelemetryContext(bid.bid, bid.auctionId, "Interstitial", bid.auctionPayload))
                            // The !! throws NullPointerException if the winning bid carries no
                            // creative type.
                            renderer.interstitial.create(
                                activity, bid.bid.adm, listener, bid.bid.creativeType!!, bid.bid.playerConfig, telemetry, bid.bid.id, bid.bid.adomain,
                            )
                        }
                    },
                ),
            )

            var done = false
            // Only load results, display failures and hidden call end, so a show's await lasts
            // until the ad is hidden, not just displayed.
            fun end(line: String) = println(line).also { done = true }
            // One object implements all three listener interfaces; onUserRewarded only fires for
            // the rewarded unit.
            val printer = object : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
                override fun onAdLoaded(ad: CloudXAd) = end("${ad.adFormat} loaded: ${ad.networkName} won at ${ad.revenuePerImpressionUSD} USD per impression")
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = end("load failed on $adUnitId: $error")
                override fun onAdDisplayed(ad: CloudXAd) = println("displayed at ${ad.placement}")
                override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = end("display failed: $error")
                override fun onAdHidden(ad: CloudXAd) = end("hidden")
                override fun onAdClicked(ad: CloudXAd) = println("clicked")
                override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) = println("rewarded ${reward.amount} ${reward.label}")
            }
            fun await() {
                // Pumps the main looper in 5 ms steps until done, then clears it for the next
                // wait.
                while (!done) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
                done = false
            }

            val main = interstitial("main")
            main.listener = printer
            val revenue = CloudXAdRevenueListener { ad -> println("impression, revenue ${ad.revenuePerImpressionUSD} USD") }
            main.revenueListener = revenue
            main.load()
            await()
            // Keeps only the CloudX log lines starting with "Au" or "AdL", printing the auction
            // and loader trace behind the load result for the three "main" bids.
            ShadowLog.getLogsForTag("CloudX").map { it.msg }.filter { it.startsWith("Au") || it.startsWith("AdL") }.forEach { println("  $it") }
            main.show(activity, "level_end", null)
            await()
            main.destroy()

            val empty = interstitial("empty")
            empty.listener = printer
            empty.load()
            await()
            // Lists every telemetry event name recorded so far, from both the "main" and "empty"
            // units.
            println("telemetry events: " + events.events.map { it.name })

            // The rewarded and app-open ad units, as their factories wire them.
            val rewardedAds = RewardedManagerFactory(activity, "app-key", config, AdapterFactories(), session, events, metrics, BidSignalsProvider(activity))
            // This unit is configured with a reward of 50 "gems".
            val rewarded = rewardedAds.createRewardedManager(Config.AdUnit.Rewarded("rewarded", "Rewarded", CloudXReward(50, "gems"))) { emptyMap() }
            rewarded.listener = printer
            rewarded.revenueListener = revenue
            rewarded.load()
            await()
            rewarded.show(activity, "shop", null)
            await()
            // A CloudX bid is shown by the interstitial renderer; Google Ad Manager has neither an app-open nor an interstitial adapter here.
            val appOpenAds = AppOpenManagerFactory(activity, "app-key", config, AdapterFactories(), session, events, metrics, BidSignalsProvider(activity))
            // "app-open" gets a CloudX bid at 2.0, and "app-open-gam" gets a higher Google Ad
            // Manager bid at 6.0, for which no app-open or interstitial adapter exists here.
            for (unit in listOf("app-open", "app-open-gam")) {
                val appOpen = appOpenAds.createAppOpenManager(Config.AdUnit.AppOpen(unit, unit)) { emptyMap() }
                appOpen.listener = printer
                appOpen.revenueListener = revenue
                appOpen.load()
                await()
                // A show is tried only when the load left an ad ready, so a failed load never
                // leaves await waiting on a show.
                if (appOpen.isAdReady()) appOpen.show(activity, "launch", null).also { await() }
            }
            // last throws if no "error" event was recorded; otherwise this prints the message of
            // the most recent one.
            println("the failing adapter's error: " + events.events.last { it.name == "error" }.fields["message"])
        }
    }
}
