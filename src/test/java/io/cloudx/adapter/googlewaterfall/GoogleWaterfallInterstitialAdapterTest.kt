/*
 * Checks the Google waterfall interstitial adapter against ads from the waterfall preloader, which
 * is shared through PreloaderHolder. A paid ad reports loaded, displayed, an impression with its
 * paid value, a click and hidden, then is spent, while a placement without scripted demand reports
 * NO_FILL. Without a paid event, a plain impression comes 250 ms of looper time after show; a paid
 * event cancels that fallback. The idle and preload helpers here are also used by the native ad
 * test.
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdDemand
import com.google.android.gms.ads.interstitial.InterstitialAd
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.initialization.AdapterFactoryResolver
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * In paused looper mode this runs only the tasks already due, without moving the clock; timed
 * steps below use idleFor.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the waterfall preloader on placements of one [format] and lets their loads answer. */
internal fun preload(context: Context, format: String, vararg adUnitIds: String) {
    // Every ad unit id becomes a placement of the same format, and the started preloader is stored
    // where adapters and tests later poll it.
    PreloaderHolder.set(GoogleWaterfallPreloader(context, adUnitIds.map { PlacementConfig(it, format) }, CXLogger.forComponent("test")).also { it.start() })
    // Idling lets the loads started by start() answer.
    idle()
}

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallInterstitialAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val logger = CXLogger.forComponent("test")
    /**
     * Records callbacks in order so whole sequences can be compared.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : CloudXInterstitialAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) { calls += "loaded" }
        override fun onAdDisplayed(extraInfo: Bundle?) { calls += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) {
            // Extras print as sorted key=value pairs, and null extras print as "impression null".
            calls += "impression " + extraInfo?.let { e -> e.keySet().sorted().joinToString { "$it=${e.get(it)}" } }
        }
        override fun onAdClicked(extraInfo: Bundle?) { calls += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { calls += "hidden" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { calls += "error ${error.code}" }
    }

    /** The adapter as the SDK creates it for a GoogleWaterfall bid naming [adUnitId]. */
    private fun adapter(adUnitId: String): CloudXInterstitialAdapter {
        // Fetches the interstitial factory the SDK resolves for GoogleWaterfall; getValue throws
        // if there is none.
        val factory = AdapterFactoryResolver().resolveAdapterFactories(setOf(AdNetwork.GoogleWaterfall), MetricsTelemetryTracker()).requireSuccess().interstitials.getValue(AdNetwork.GoogleWaterfall)
        // The bid's "ad_unit_id" extra names the placement the adapter serves from.
        val extras = Bundle().apply { putString("ad_unit_id", adUnitId) }
        return factory.create(AdapterParamsFactory.createInterstitialParams(activity, "unit", "waterfall", extras, emptyMap(), listener, "test"))
    }

    @Test
    fun servesThePreloadedAdWithItsPaidImpression() {
        AdDemand.set("wf/paid", 2.5, true, false)
        // "wf/empty" gets no AdDemand, so it has nothing to serve later.
        preload(activity, "interstitial", "wf/paid", "wf/empty")

        val ad = adapter("wf/paid")
        ad.load(AdapterParamsFactory.createLoadParams())
        // The ad is ready right after load because the preloader already holds it.
        assertTrue(ad.isAdReady())
        ad.show(AdapterParamsFactory.createShowParams(activity))
        idle()
        assertFalse(ad.isAdReady())
        // The ad was spent by the first show, so this second show reports ADAPTER_AD_NOT_READY.
        ad.show(AdapterParamsFactory.createShowParams(activity))

        // A price of 2.5 becomes valueMicros 2500: 2.5 per thousand impressions is 0.0025 USD per
        // impression.
        assertEquals(
            listOf("loaded", "displayed", "impression adUnitId=wf/paid, currencyCode=USD, precisionType=3, valueMicros=2500", "clicked", "hidden", "error ADAPTER_AD_NOT_READY"),
            calls,
        )
        // The spent placement was loaded again; the one without demand has nothing to serve.
        calls.clear()
        // Fresh adapters show that "wf/paid" was loaded again while "wf/empty" still gets NO_FILL.
        adapter("wf/paid").load(AdapterParamsFactory.createLoadParams())
        adapter("wf/empty").load(AdapterParamsFactory.createLoadParams())
        assertEquals(listOf("loaded", "error NO_FILL"), calls)
    }

    @Test
    fun withoutAPaidEventAPlainImpressionFollowsTheGracePeriod() {
        AdDemand.set("wf/a", 1.0, false, false)
        preload(activity, "interstitial", "wf/a")
        // Polls the preloaded ad, lets the placement reload, and shows the ad through an adapter
        // built directly; the impression's adUnitId is "waterfall", the adapter's first argument.
        fun shown(): InterstitialAd {
            val googleAd = PreloaderHolder.get()!!.pollForShow("wf/a") as InterstitialAd
            idle()
            GoogleWaterfallInterstitialAdapter("waterfall", Bundle(), listener, logger).apply {
                setAdForTest(googleAd)
                show(AdapterParamsFactory.createShowParams(activity))
            }
            return googleAd
        }

        // Clearing the Google paid-event listener after show makes the paid event never reach the
        // adapter.
        shown().onPaidEventListener = null
        idle()
        assertEquals(listOf("displayed", "hidden"), calls)
        // Nothing more arrives after 249 ms, and the impression with null extras comes at 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(249))
        assertEquals(2, calls.size)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals("impression null", calls.last())

        // A paid event reports the impression and cancels the fallback.
        calls.clear()
        shown()
        idle()
        // Waiting well past 250 ms still yields one impression, so the paid event cancelled the
        // fallback; 1.0 gives valueMicros 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf("displayed", "impression adUnitId=waterfall, currencyCode=USD, precisionType=3, valueMicros=1000", "hidden"), calls)
    }
}
