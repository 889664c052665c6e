/*
 * Drives a Google waterfall native ad from preloading, through a CloudX auction, to a loaded
 * CloudXNativeAd, then checks how it binds to views. AdDemand.set scripts what a Google placement
 * answers, and preload starts the waterfall preloader and idles the main looper. The native
 * manager's auction endpoint then returns a googlewaterfall bid naming that placement. Binding
 * wraps a typed CloudXNativeAdView's main view, or an untyped container's first child, in a Google
 * NativeAdView. Binding again reuses that wrapper, and destroying the manager releases the Google
 * ad.
 */
package io.cloudx.adapter.googlewaterfall

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdDemand
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.nativead.NativeManagerFactory
import io.cloudx.sdk.internal.bid.AuctionEndpoint
import io.cloudx.sdk.internal.bid.AuctionEndpoint.Demand
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.initialization.AdapterFactoryResolver
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleWaterfallCloudXNativeAdTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun aWaterfallNativeBidLoadsTheAdThatBindsTypedAndUntypedContainers() {
        // These assets reappear in the assertion below: the first image becomes the main image,
        // and the video seconds show up as video content lasting 12.0.
        AdDemand.set("wf/feed", 3.0, false, false, mapOf(
            "headline" to "Trail shoes", "callToAction" to "Shop", "starRating" to 4.5, "icon" to "https://cdn.test/icon.png",
            "images" to listOf("https://cdn.test/1.png", "https://cdn.test/2.png"), "aspectRatio" to 1.5f, "videoSeconds" to 12,
        ))
        // Preloading runs before the auction, so the placement named by the bid already has its
        // scripted answer.
        preload(activity, "native", "wf/feed")
        // Only the GoogleWaterfall network's factories are resolved, so the manager can only
        // create that network's adapters.
        val factories = AdapterFactoryResolver().resolveAdapterFactories(setOf(AdNetwork.GoogleWaterfall), MetricsTelemetryTracker()).requireSuccess()
        var loaded: CloudXNativeAd? = null
        // The endpoint answers auctions for ad unit "feed" with one googlewaterfall bid at 3.0
        // naming placement "wf/feed". use closes the endpoint after the block, so the load must
        // finish inside it.
        val manager = AuctionEndpoint(mapOf("feed" to listOf(Demand("googlewaterfall", 3.0, "wf/feed", null)))).use { endpoint ->
            val manager = NativeManagerFactory(
                activity, "app", Config(endpoint.url), factories, SessionMetricsTracker(), EventTelemetryTracker(), MetricsTelemetryTracker(), BidSignalsProvider(activity),
            ).createNativeManager(Config.AdUnit.Native("feed", "feed"), { "home" }, { "" }, { emptyMap() }, { emptyMap() }).apply {
                // A load failure fails the test at once with the error text.
                listener = object : CloudXNativeAdListener {
                    override fun onAdLoaded(ad: CloudXAd, nativeAd: CloudXNativeAd) { loaded = nativeAd }
                    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) = fail(error.toString())
                }
                load()
            }
            // Auction and load answers arrive on the main looper from other threads, so the loop
            // idles and sleeps in 5 ms steps for up to ten seconds.
            val deadline = System.currentTimeMillis() + 10_000
            while (loaded == null && System.currentTimeMillis() < deadline) idle().also { Thread.sleep(5) }
            // The manager leaves the block so it can still be destroyed at the end, after the
            // endpoint is closed.
            manager
        }
        // The non-null assertion throws if the deadline passed without a load.
        val ad = loaded!!
        assertEquals(
            "Trail shoes / Shop / 4.5 / https://cdn.test/icon.png / https://cdn.test/1.png / 1.5 true 12.0",
            with(ad) { "$title / $callToAction / $starRating / ${icon?.uri} / ${mainImage?.uri} / $mediaContentAspectRatio $isVideoContent $videoDuration" },
        )

        // Typed: its main view is wrapped, its slots registered, a media view put in the media slot.
        val title = TextView(activity)
        val cta = Button(activity)
        val media = FrameLayout(activity)
        val typed = CloudXNativeAdView(activity).apply {
            mainView = LinearLayout(activity).apply { addView(title); addView(cta); addView(media) }
            titleView = title
            callToActionView = cta
            mediaContentViewGroup = media
        }
        // Binding with no clickable views still succeeds for a typed view.
        assertTrue(ad.prepareForInteraction(emptyList(), typed))
        // The Google wrapper is inserted as the typed view's first child.
        val nav = typed.getChildAt(0) as NativeAdView
        // The wrapper holds the main view as its own first child, registers the title and
        // call-to-action slots, and puts its Google media view inside the media slot.
        assertEquals(listOf(typed.mainView, title, cta, media.getChildAt(0)), listOf(nav.getChildAt(0), nav.headlineView, nav.callToActionView, nav.mediaView))
        // The media slot is visible here because this ad has video content; the headline-only ad
        // in the next test leaves it GONE.
        assertEquals(View.VISIBLE, media.visibility)
        assertEquals("Trail shoes", nav.nativeAd.headline)

        // Untyped: its first child is wrapped; the single clickable view is the call to action.
        val button = Button(activity)
        val content = LinearLayout(activity).apply { addView(button) }
        val untyped = FrameLayout(activity).apply { addView(content) }
        // For an untyped container, a list holding one clickable view makes that view the call to
        // action.
        assertTrue(ad.prepareForInteraction(listOf(button), untyped))
        val wrapper = untyped.getChildAt(0) as NativeAdView
        // No headline is registered because an untyped container has no typed slots.
        assertEquals(listOf(content, button, null), listOf(wrapper.getChildAt(0), wrapper.callToActionView, wrapper.headlineView))

        // Destroying the ad unit releases the Google native ad.
        manager.destroy()
        // After destroy, the released ad's title reads null.
        assertEquals(null, ad.title)
    }

    /**
     * Binding a second ad to a container the first already wraps must reuse the same wrapper and
     * switch it to the new Google ad. The untyped click target is the single clickable view if
     * exactly one is given, otherwise the content view itself.
     */
    @Test
    fun rebindingKeepsOneWrapperAndOnlyASingleClickableViewIsTheCallToAction() {
        AdDemand.set("wf/n", 1.0, false, false, mapOf("headline" to "Rain coat"))
        preload(activity, "native", "wf/n")
        // Each idle after a poll lets the preloader load the spent placement again, so the second
        // poll gets a fresh Google ad.
        val googleAds = List(2) { (PreloaderHolder.get()!!.pollForShow("wf/n") as NativeAd).also { idle() } }
        // Both ads are wrapped directly, without the auction path of the first test.
        val (first, second) = googleAds.map { GoogleWaterfallCloudXNativeAd(it, CXLogger.forComponent("test")) }

        val media = FrameLayout(activity)
        val typed = CloudXNativeAdView(activity).apply { mainView = TextView(activity); mediaContentViewGroup = media }
        val untyped = FrameLayout(activity).apply { addView(TextView(activity)) }
        // Each container is bound to the first ad and then to the second, checking that it keeps
        // one child, the same wrapper, and now the second Google ad.
        for (container in listOf(typed, untyped)) {
            assertTrue(first.prepareForInteraction(emptyList(), container))
            val nav = container.getChildAt(0) as NativeAdView
            assertTrue(second.prepareForInteraction(emptyList(), container))
            assertEquals(1, container.childCount)
            assertSame(nav, container.getChildAt(0))
            assertSame(googleAds[1], nav.nativeAd)
        }
        // The media slot holds only the latest media view, hidden: the ad has no media content.
        assertEquals(1, media.childCount)
        assertSame(media.getChildAt(0), (typed.getChildAt(0) as NativeAdView).mediaView)
        assertEquals(View.GONE, media.visibility)

        val content = LinearLayout(activity)
        val (a, b) = List(2) { Button(activity) }
        // One clickable view is the target; two views or none fall back to the content view.
        assertSame(a, first.untypedClickTarget(listOf(a), content))
        assertSame(content, first.untypedClickTarget(listOf(a, b), content))
        assertSame(content, first.untypedClickTarget(emptyList(), content))
    }
}
