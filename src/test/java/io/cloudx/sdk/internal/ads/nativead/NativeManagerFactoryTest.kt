/*
 * Checks NativeManagerFactory in two ways. The first test runs a full load against bids served by
 * an AuctionEndpoint and expects the renderer's native ad, with title, body and call to action
 * taken from the winning bid's JSON markup. The second test calls createAdapter directly with
 * hand-made bids and expects each kind of bid that can't be shown natively to be refused with its
 * own exception.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.idleMainLooperUntil
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.AuctionEndpoint
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeManagerFactoryTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The metrics tracker handed to every factory built here.
     */
    private val metrics = MetricsTelemetryTracker()

    /**
     * The createAdapter test makes no auction request, so it keeps the default url.
     */
    private fun factory(url: String = "") = NativeManagerFactory(
        activity, "app", Config(url), AdapterFactories(), SessionMetricsTracker(), EventTelemetryTracker(), metrics, BidSignalsProvider(activity),
    )

    @Test
    fun aLoadGivesTheNativeAdOfTheRenderer() {
        val native = """{"title": "Trail shoes", "body": "Light and fast", "callToAction": "Shop"}"""
        // The 4.0 bid carries HTML, which a native unit can't render, so the 2.0 NATIVE bid is the
        // one that loads.
        AuctionEndpoint(mapOf("cx" to listOf(Demand("cloudx", 4.0, "<p>banner</p>", "HTML"), Demand("cloudx", 2.0, native, "NATIVE")))).use { endpoint ->
            val calls = mutableListOf<String>()
            // The first lambda supplies the placement feed, which the loaded callback echoes.
            factory(endpoint.url).createNativeManager(Config.AdUnit.Native("cx", "cx"), { "feed" }, { "" }, { emptyMap() }, { emptyMap() }).apply {
                listener = object : CloudXNativeAdListener {
                    override fun onAdLoaded(ad: CloudXAd, nativeAd: CloudXNativeAd) {
                        calls += "${ad.networkName} ${ad.placement}: ${nativeAd.title} / ${nativeAd.body} / ${nativeAd.callToAction}"
                    }
                    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { calls += "failed ${error.code}" }
                }
                load()
            }
            // Waits for the first callback, whether success or failure.
            idleMainLooperUntil { calls.isNotEmpty() }
            // Only one success is recorded, with no load failure reported for the HTML bid.
            assertEquals(listOf("cloudx feed: Trail shoes / Light and fast / Shop"), calls)
        }
    }

    @Test
    fun bidsThatCantBeRenderedNativeHaveNoAdapter() {
        // A bid context in which only the network and the creative type vary; the markup is an
        // empty JSON object.
        fun bid(network: AdNetwork, type: CreativeType?) = BidContext(
            "n", AdType.Native, "a", Bid("b", 1.0, network.networkName, network, "{}", type, null, null, emptyList(), null, Bundle(), "{}", null),
            "{}", null, null,
        )
        // Does nothing, because createAdapter is expected to throw before it uses the listener.
        val listener = object : CloudXNativeAdAdapterListener {
            override fun onAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) = Unit
            override fun onAdImpression(extraInfo: Bundle?) = Unit
            override fun onAdClicked(extraInfo: Bundle?) = Unit
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) = Unit
        }
        val factory = factory()
        // A CloudX bid without a creative type fails as an illegal argument.
        assertThrows(IllegalArgumentException::class.java) { factory.createAdapter(bid(AdNetwork.CloudX, null), emptyMap(), listener) }
        // A CloudX HTML bid fails as an illegal state, and its exact message is checked.
        val html = assertThrows(IllegalStateException::class.java) { factory.createAdapter(bid(AdNetwork.CloudX, CreativeType.HTML), emptyMap(), listener) }
        assertEquals("CloudX HTML creative on a native placement -- not renderable", html.message)
        // Another network with no native factory in the default AdapterFactories fails as an
        // illegal state; only the start of the message is checked.
        val none = assertThrows(IllegalStateException::class.java) { factory.createAdapter(bid(AdNetwork.GoogleAdManager, null), emptyMap(), listener) }
        assertTrue(none.message!!.startsWith("No native ad adapter factory registered for 'googleadmanager'"))
    }
}
