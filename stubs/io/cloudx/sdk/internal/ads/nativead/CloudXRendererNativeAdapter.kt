// Stand-in for the CloudX native renderer: reads a CloudX bid's native markup into a CloudXNativeAd.
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.toCloudXError
import org.json.JSONObject

/**
 * The markup is a JSON object of the ad's assets: "title" (required), "body", "callToAction", "advertiser",
 * "starRating", and "icon" / "mainImage" URLs. Anything else is an error.
 */
internal class CloudXRendererNativeAdapter(
    context: Context,
    private val adm: String,
    private val adListener: CloudXNativeAdAdapterListener,
    private val logger: CloudXLogger,
    private val telemetry: MetricsRendererTelemetry,
) : CloudXNativeAdAdapter() {
    private var destroyed = false

    override fun load(params: CloudXAdapterLoadParams) {
        val assets = runCatching { JSONObject(adm) }.getOrNull()?.takeIf { it.optString("title").isNotEmpty() }
        if (assets == null) {
            telemetry.track("markup has no native title")
            logger.w("Can't render native markup: $adm")
            return adListener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Can't render: markup has no native title"))
        }
        telemetry.track("rendered")
        adListener.onAdLoaded(RenderedNativeAd(assets))
    }

    override fun destroy() {
        destroyed = true
    }

    private inner class RenderedNativeAd(private val assets: JSONObject) : CloudXNativeAd {
        private fun text(name: String) = assets.optString(name).takeIf { it.isNotEmpty() }

        override val title = text("title")
        override val advertiser = text("advertiser")
        override val body = text("body")
        override val callToAction = text("callToAction")
        override val starRating = assets.optDouble("starRating").takeUnless { it.isNaN() }
        override val icon = text("icon")?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
        override val mainImage = text("mainImage")?.let { CloudXNativeAdImage(uri = Uri.parse(it)) }
        override val mediaView: View? = null
        override val optionsView: View? = null
        override val mediaContentAspectRatio = 0f
        override val isVideoContent = false
        override val videoDuration = 0.0
        override val isExpired get() = destroyed

        /** Bound, the ad is on screen: an impression; a tap on one of [clickableViews] is a click. */
        override fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean {
            if (destroyed) return false
            clickableViews.forEach { it.setOnClickListener { adListener.onAdClicked() } }
            adListener.onAdImpression()
            return true
        }
    }
}
