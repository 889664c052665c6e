/*
 * Checks the rewarded and app-open ad units that RewardedManagerFactory and AppOpenManagerFactory
 * build. Each test serves fixed bids per ad unit from an AuctionEndpoint, builds a unit through
 * its factory, loads it while idling the main looper, and for rewarded also shows it. It then
 * compares three records: calls holds listener and revenue callbacks in the order they arrive,
 * routes holds the adapter path each test adapter was built by, and events holds telemetry.
 * Nothing is cleared between loads, so each idleUntil must name the running total of calls
 * expected so far.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.idleMainLooperUntil
import io.cloudx.sdk.internal.AdNetwork.CloudX
import io.cloudx.sdk.internal.AdNetwork.GoogleWaterfall
import io.cloudx.sdk.internal.ads.fullscreen.appopen.AppOpenManagerFactory
import io.cloudx.sdk.internal.ads.fullscreen.appopen.InterstitialBackedAppOpenAdapter
import io.cloudx.sdk.internal.ads.fullscreen.appopen.asInterstitialAdapterListener
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.RewardedManagerFactory
import io.cloudx.sdk.internal.bid.AuctionEndpoint
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rewarded and app-open ad units as their factories wire them, against the auction stand-in. */
@RunWith(RobolectricTestRunner::class)
class FullscreenManagerFactoriesTest {
    /**
     * A fully set-up Robolectric activity, used both as the factories' context and as the activity
     * an ad is shown on.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * One telemetry tracker shared by every unit a test builds, so its event list covers all loads
     * in that test.
     */
    private val events = EventTelemetryTracker()
    private val calls = mutableListOf<String>()
    /**
     * Filled only by adapters made by loading, in the order they load; CloudX ads built by the
     * renderer add nothing here.
     */
    private val routes = mutableListOf<String>()

    /**
     * One listener serves every unit in a test: it implements the interstitial, rewarded and
     * app-open listener types, so it fits whichever L a factory's ad uses.
     */
    private val listener = RecordingListener(calls)

    /**
     * Attaches the shared listener and a revenue listener that logs revenue per impression into
     * calls, then returns the same ad so the call chains after create.
     */
    private fun <L : CloudXAdListener> CloudXFullscreenAd<L>.observedBy(l: L) = also {
        listener = l
        revenueListener = CloudXAdRevenueListener { ad -> calls += "revenue ${ad.revenuePerImpressionUSD}" }
    }

    /**
     * A rewarded unit with no network adapters registered; its reward of 5 coins is what the
     * rewarded callback must echo.
     */
    private fun rewarded(endpoint: AuctionEndpoint) =
        RewardedManagerFactory(activity, "app", Config(endpoint.url), AdapterFactories(), SessionMetricsTracker(), events, MetricsTelemetryTracker(), BidSignalsProvider(activity))
            .createRewardedManager(Config.AdUnit.Rewarded("unit", "Rewarded", CloudXReward(5, "coins"))) { emptyMap() }.observedBy(listener)

    /**
     * factories lets a test register app-open and interstitial adapters per network; the default
     * registers none.
     */
    private fun appOpen(endpoint: AuctionEndpoint, factories: AdapterFactories = AdapterFactories()) =
        AppOpenManagerFactory(activity, "app", Config(endpoint.url), factories, SessionMetricsTracker(), events, MetricsTelemetryTracker(), BidSignalsProvider(activity))
            .createAppOpenManager(Config.AdUnit.AppOpen("unit", "AppOpen")) { emptyMap() }.observedBy(listener)

    /** A network's adapter that loads at once; [route] tells which way it was built. */
    private fun loading(route: String, l: CloudXInterstitialAdapterListener) = object : CloudXInterstitialAdapter() {
        // Records the route first and then reports loaded synchronously, so a route appears only
        // for adapters the manager actually asked to load.
        override fun load(params: CloudXAdapterLoadParams) { routes += route; l.onAdLoaded() }
        override fun show(params: CloudXAdapterShowParams) = Unit
        override fun isAdReady() = true
        override fun destroy() = Unit
    }

    /**
     * Runs the main looper until calls holds at least count entries.
     */
    private fun idleUntil(count: Int) = idleMainLooperUntil { calls.size >= count }

    @Test
    fun aRewardedAdReportsItsRewardBeforeHidden() {
        // The 5.0 CloudX bid has no creativeType: the auction drops it and the 1.0 bid wins.
        AuctionEndpoint(mapOf("unit" to listOf(Demand("cloudx", 5.0, "<p/>", creativeType = null), Demand("cloudx", 1.0, "<p/>")))).use {
            val ad = rewarded(it)
            ad.load()
            idleUntil(1)
            // Shown at placement shop, which the displayed callback echoes.
            ad.show(activity, "shop", null)
            // Five entries: the one from the load, plus displayed, revenue, rewarded and hidden
            // from the show.
            idleUntil(5)
        }
        // Revenue per impression is the winning price over a thousand, so the 1.0 bid gives 0.001;
        // the reward comes after revenue and before hidden.
        assertEquals(listOf("loaded cloudx 0.001", "displayed shop", "revenue 0.001", "rewarded 5 coins", "hidden"), calls)
        // Telemetry holds the impression and then the reward, and nothing for the dropped bid.
        assertEquals(listOf("impression", "reward"), events.events.map { it.name })
    }

    @Test
    fun anAppOpenBidUsesTheRendererForCloudXElseTheNetworksAppOpenAdapterElseItsInterstitialElseFails() {
        // The app-open route: a test interstitial adapter wrapped by
        // InterstitialBackedAppOpenAdapter, with its app-open listener turned into an interstitial
        // one.
        val viaAppOpen = CloudXAppOpenAdapterFactory { p -> InterstitialBackedAppOpenAdapter(loading("app-open ${p.adm}", asInterstitialAdapterListener(p.listener))) }
        // The interstitial route: the test adapter built straight from the network's interstitial
        // factory.
        val viaInterstitial = CloudXInterstitialAdapterFactory { p -> loading("interstitial ${p.adm}", p.listener) }
        // The better bid's network has neither adapter: its failing adapter reports why, and the next bid loads.
        AuctionEndpoint(mapOf("unit" to listOf(Demand("googleadmanager", 3.0, "gam"), Demand("googlewaterfall", 1.0, "gw")))).use {
            // GoogleWaterfall has both factories, and the app-open one is used; the 3.0
            // googleadmanager bid fails first and the 1.0 gw bid then loads.
            appOpen(it, AdapterFactories(mapOf(GoogleWaterfall to viaInterstitial), appOpens = mapOf(GoogleWaterfall to viaAppOpen))).load()
            idleUntil(1)
            // With only an interstitial factory for GoogleWaterfall, the gw bid falls back to it.
            appOpen(it, AdapterFactories(mapOf(GoogleWaterfall to viaInterstitial))).load()
            idleUntil(2)
        }
        // A CloudX bid takes the interstitial renderer, even where an app-open adapter is registered for CloudX.
        AuctionEndpoint(mapOf("unit" to listOf(Demand("cloudx", 2.0, "<p/>")))).use {
            // The CloudX app-open factory is registered but not used: no route is recorded, and
            // the 2.0 bid loads as 0.002.
            appOpen(it, AdapterFactories(appOpens = mapOf(CloudX to viaAppOpen))).load()
            idleUntil(3)
        }
        // Only two routes, one for each load that reached a googlewaterfall adapter; the CloudX
        // load added none.
        assertEquals(listOf("app-open gw", "interstitial gw"), routes)
        assertEquals(listOf("loaded googlewaterfall 0.001", "loaded googlewaterfall 0.001", "loaded cloudx 0.002"), calls)
        // Exactly two events in the whole test, both with this message, one for each load that met
        // the googleadmanager bid.
        assertEquals(List(2) { "No app-open or interstitial adapter for network googleadmanager" }, events.events.map { it.fields["message"] })
    }
}
