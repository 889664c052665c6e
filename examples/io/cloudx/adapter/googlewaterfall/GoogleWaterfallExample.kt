/*
 * Initializes the app's bidder adapters on a background coroutine. It then runs an interstitial
 * auction and a native auction against a local auction endpoint whose bids point at Google
 * waterfall ad units. What the ad network answers for each unit is set up front with AdDemand. The
 * main looper is pumped by hand throughout, since adapter callbacks land there while the test
 * thread waits. The interstitial path is hand-built as coordinator, loader, wrapper and
 * factory-made adapter, while NativeManagerFactory builds the native path from the same factories.
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.*
import com.google.android.gms.ads.AdDemand
import com.google.android.gms.ads.nativead.NativeAdView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.*
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.*
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.*
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import kotlinx.coroutines.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** The app's part: its bidders' adapters initialized, then an interstitial and a native ad won by Google waterfall bids. */
@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = EventTelemetryTracker()
        val metrics = MetricsTelemetryTracker()
        // Each unit gets a price and two flags for the network to answer with; the native unit
        // also carries the assets it returns.
        AdDemand.set("waterfall/high", 4.0, true, false)
        AdDemand.set("waterfall/low", 1.5, false, false)
        AdDemand.set("waterfall/native", 2.0, false, false, mapOf("headline" to "Trail shoes", "callToAction" to "Shop now", "aspectRatio" to 1.5f))

        // Placements travel as a JSON string inside the bidder's Bundle, and "waterfall/low" names
        // no format.
        val placements = """[{"adUnitId":"waterfall/high","format":"interstitial"},{"adUnitId":"waterfall/low"},{"adUnitId":"waterfall/native","format":"native"}]"""
        // Google Ad Manager gets an empty Bundle, so its init and readiness lines show how a
        // bidder with no placements fares next to Google waterfall.
        val bidders = mapOf(
            AdNetwork.GoogleWaterfall to Config.Bidder(2_000, Bundle().apply { putString("googleWaterfallPlacements", placements) }),
            AdNetwork.GoogleAdManager to Config.Bidder(500, Bundle()),
        )
        val readiness = AdapterReadinessRegistry()
        // Runs off the test thread so that thread can keep idling the main looper below; waiting
        // on the main thread itself would leave anything initialization posts there unrun.
        val init = CoroutineScope(Dispatchers.IO).async {
            AdapterInitializerService().resolveAndInitialize(activity, bidders, metrics, events, readiness, testMode = true)
        }
        // Each pass runs the main-looper tasks that are due, then sleeps 5 ms to give the IO
        // coroutine time.
        while (!init.isCompleted) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
        val factories = init.getCompleted().requireSuccess()
        println("interstitial factories: ${factories.interstitials.keys}, initializers: ${factories.initializers.keys}")
        metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInit>().forEach { println("init ${it.adapterNetwork}: ${it.latencyMs} ms, error ${it.error}") }
        // A bidder missing from the readiness snapshot prints "no adapter, skipped" instead of
        // null.
        bidders.keys.forEach { println("readiness of $it: ${readiness.snapshot[it] ?: "no adapter, skipped"}") }
        ShadowLooper.idleMainLooper() // preloads answer

        // The "level-end" bid points at "waterfall/high" through adapterExtras at that unit's
        // price of 4.0; the "feed" bid at 2.0 matches the native unit's demand.
        val bid = Demand("googlewaterfall", 4.0, "waterfall", creativeType = null, adapterExtras = mapOf("ad_unit_id" to "waterfall/high"))
        AuctionEndpoint(mapOf("level-end" to listOf(bid), "feed" to listOf(Demand("googlewaterfall", 2.0, "waterfall/native", null)))).use { endpoint ->
            val prices = RealizedPriceFeed()
            val coordinator = AuctionCoordinator(
                "app-key", "level-end", "level-end", AdType.Interstitial, BidSignalsProvider(activity), { emptyMap() },
                null, false, BidApi(activity, endpoint.url, 2_000, 1, events) { null }, events, metrics,
            )
            // adapterProvider turns each winning bid into an interstitial wrapper, whose adapter
            // is created from the initialized factory for the bid's network once the wrapper
            // supplies a listener; getValue throws if that network has no interstitial factory.
            val loader = AdLoader<InterstitialAdapterWrapper>("level-end", "level-end", coordinator, 5_000, events, metrics, AdType.Interstitial, adapterProvider = { b ->
                InterstitialAdapterWrapperImpl(
                    b.adUnitId, b.bid.networkNameRaw, b.bid.networkPlacement, b.revenue,
                    AdLifecycleTracker(b, SessionMetricsTracker(), events, metrics, prices), b.auctionPayload, b.bidPayload,
                ) { listener ->
                    factories.interstitials.getValue(b.bid.adNetwork).create(
                        AdapterParamsFactory.createInterstitialParams(activity, b.adUnitId, b.bid.adm, b.bid.adapterExtras, emptyMap(), listener, "${b.bid.adNetwork}InterstitialAdapter"),
                    )
                }
            })

            var done = false
            // end prints and sets done, which releases the current await; mid-flow callbacks such
            // as displayed and clicked only print.
            fun end(line: String) = println(line).also { done = true }
            val ad = InterstitialManager("level-end", loader)
            ad.listener = object : CloudXInterstitialListener {
                override fun onAdLoaded(ad: CloudXAd) = end("loaded: ${ad.networkName} won, ${ad.revenuePerImpressionUSD} USD")
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = end("load failed: $error")
                override fun onAdDisplayed(ad: CloudXAd) = println("displayed at ${ad.placement}")
                override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) = end("display failed: $error")
                override fun onAdHidden(ad: CloudXAd) = end("hidden")
                override fun onAdClicked(ad: CloudXAd) = println("clicked")
            }
            ad.revenueListener = CloudXAdRevenueListener { println("revenue listener: impression") }
            // Pumps the main looper until a terminal callback sets done, then clears the flag so
            // the next await waits for a fresh callback.
            fun await() {
                while (!done) ShadowLooper.idleMainLooper().also { Thread.sleep(5) }
                done = false
            }
            ad.load()
            await()
            ad.show(activity, "level_end", null)
            await()
            // first throws NoSuchElementException when no impression event was recorded, so the
            // show above must have completed by now.
            val paid = events.events.first { it.name == "impression" }.fields["realizedRevenueUsd"]
            println("impression value: $paid USD; waterfall/high realized ${prices.realizedPrice("waterfall/high")}")

            // A native ad unit: the app shows the assets in its layout (a headline, a button), then binds the ad to it.
            val feed = NativeManagerFactory(activity, "app-key", Config(endpoint.url), factories, SessionMetricsTracker(), events, metrics, BidSignalsProvider(activity))
                .createNativeManager(Config.AdUnit.Native("feed", "feed"), { "home" }, { "" }, { emptyMap() }, { emptyMap() })
            feed.listener = object : CloudXNativeAdListener {
                override fun onAdLoaded(ad: CloudXAd, nativeAd: CloudXNativeAd) {
                    // Lays out a headline and a button from the ad's assets. A CloudXNativeAdView
                    // container is also told which views hold the main content, title and call to
                    // action. The ad is then bound with the button as its clickable view, and the
                    // headline and call-to-action text are read back from the NativeAdView.
                    fun bind(container: ViewGroup, layout: LinearLayout) {
                        val title = TextView(activity).apply { text = nativeAd.title }
                        val cta = Button(activity).apply { text = nativeAd.callToAction }
                        layout.apply { addView(title); addView(cta) }
                        (container as? CloudXNativeAdView)?.apply { mainView = layout; titleView = title; callToActionView = cta }
                        val bound = nativeAd.prepareForInteraction(listOf(cta), container)
                        // Assumes the bound container's first child is a NativeAdView whose first
                        // child is a ViewGroup holding the headline TextView; any other layout
                        // makes these casts throw.
                        val nav = container.getChildAt(0) as NativeAdView
                        val headline = ((nav.getChildAt(0) as ViewGroup).getChildAt(0) as TextView).text
                        println("${ad.networkName} native in ${container.javaClass.simpleName}, bound $bound: headline '$headline', call to action '${(nav.callToActionView as TextView).text}'")
                    }
                    // Binds the same ad twice, once in the SDK's own container and once in a plain
                    // FrameLayout, so the two printed lines can be compared.
                    bind(CloudXNativeAdView(activity), LinearLayout(activity))
                    val content = LinearLayout(activity)
                    bind(FrameLayout(activity).apply { addView(content) }, content)
                    done = true
                }
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = end("native failed: $error")
            }
            feed.load()
            await()
        }
    }
}
