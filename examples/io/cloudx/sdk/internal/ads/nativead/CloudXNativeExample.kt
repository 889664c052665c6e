/*
 * Runs two native ad units against a test auction endpoint and prints what each unit's listener
 * hears. The endpoint answers "feed" with a CloudX bid whose markup is a JSON of native assets,
 * and "sidebar" with a googleadmanager bid. One NativeManagerFactory builds a manager for each
 * unit in turn. After each load, a loop runs the main looper until a listener callback sets the
 * shared done flag, which is then cleared for the next unit.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.app.Activity
import android.os.Looper
import io.cloudx.sdk.*
import io.cloudx.sdk.internal.bid.*
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.telemetry.*
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's part: a native ad unit filled by a CloudX bid, one whose bidder has no native adapter. */
@RunWith(RobolectricTestRunner::class)
class CloudXNativeExample {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val assets = """{"title": "Trail shoes", "body": "Light and grippy.", "callToAction": "Shop now"}"""
        AuctionEndpoint(
            mapOf("feed" to listOf(AuctionEndpoint.Demand("cloudx", 2.2, assets, "NATIVE")), "sidebar" to listOf(AuctionEndpoint.Demand("googleadmanager", 3.0, "ad")))
        ).use { endpoint ->
            val events = EventTelemetryTracker()
            val factory = NativeManagerFactory(
                activity, "app", Config(endpoint.url), AdapterFactories(), SessionMetricsTracker(), events, MetricsTelemetryTracker(), BidSignalsProvider(activity),
            )
            var done = false
            val printer = object : CloudXNativeAdListener {
                override fun onAdLoaded(ad: CloudXAd, nativeAd: CloudXNativeAd) = done(
                    "${ad.adUnitId} from ${ad.networkName}: '${nativeAd.title}' / '${nativeAd.body}' / [${nativeAd.callToAction}]"
                )
                // The reason is read from the "message" field of the last telemetry event, so this
                // relies on the tracker having recorded an event by the time the failure arrives.
                override fun onAdLoadFailed(adUnitId: String, error: CloudXError) =
                    done("$adUnitId failed: $error\n  why: " + events.events.last().fields["message"])
                fun done(line: String) = println(line).also { done = true }
            }
            for (adUnit in listOf("feed", "sidebar")) {
                val manager = factory.createNativeManager(Config.AdUnit.Native(adUnit, adUnit), { "home" }, { "" }, { emptyMap() }, { emptyMap() })
                manager.listener = printer
                manager.load()
                // Robolectric runs tasks posted to the main looper only when it is idled, so
                // without this loop the listener callbacks would never fire; the 5 ms sleep lets
                // background work progress between passes.
                while (!done) shadowOf(Looper.getMainLooper()).idle().also { Thread.sleep(5) }
                // Reset so the wait for the next unit doesn't end at once.
                done = false
            }
        }
    }
}
