// Stand-in for the CloudX creative renderer: "shows" a CloudX bid's markup and reports what a viewer does with it.
package io.cloudx.sdk.internal.renderer

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.toCloudXError

/** The renderer's entry points, one factory per ad format. */
internal class CloudXRenderer {
    val interstitial = InterstitialFactory()
    val rewarded = RewardedFactory()

    class InterstitialFactory {
        fun create(
            context: Context,
            adm: String,
            listener: CloudXInterstitialAdapterListener,
            creativeType: CreativeType,
            playerConfig: String?,
            telemetry: MetricsRendererTelemetry,
            highlightSignal: String?,
            adomain: List<String>,
        ): CloudXInterstitialAdapter = RenderedInterstitial(adm, creativeType, telemetry, listener)
    }

    /** Renders as the interstitial does; the viewer earns [reward] before closing the ad. */
    class RewardedFactory {
        fun create(
            context: Context,
            adm: String,
            reward: CloudXReward,
            listener: CloudXRewardedAdapterListener,
            creativeType: CreativeType,
            playerConfig: String?,
            telemetry: MetricsRendererTelemetry,
            highlightSignal: String?,
            adomain: List<String>,
        ): CloudXRewardedAdapter = RenderedRewarded(
            RenderedInterstitial(adm, creativeType, telemetry, object : CloudXInterstitialAdapterListener, CloudXFullscreenAdapterListener by listener {
                override fun onAdHidden(extraInfo: Bundle?) {
                    listener.onUserRewarded(reward)
                    listener.onAdHidden(extraInfo)
                }
            })
        )
    }
}

private class RenderedRewarded(private val creative: CloudXInterstitialAdapter) : CloudXRewardedAdapter() {
    override fun load(params: CloudXAdapterLoadParams) = creative.load(params)
    override fun show(params: CloudXAdapterShowParams) = creative.show(params)
    override fun isAdReady() = creative.isAdReady()
    override fun destroy() = creative.destroy()
}

/** Why [adm] can't be shown fullscreen as [creativeType], or null: it must be HTML, a document in tags. */
internal fun fullscreenMarkupProblem(adm: String, creativeType: CreativeType): String? = when {
    creativeType != CreativeType.HTML -> "a $creativeType creative can't be shown fullscreen"
    !adm.trim().startsWith("<") || !adm.trim().endsWith(">") -> "markup is not HTML"
    else -> null
}

private class RenderedInterstitial(
    private val adm: String,
    private val creativeType: CreativeType,
    private val telemetry: MetricsRendererTelemetry,
    private val listener: CloudXInterstitialAdapterListener,
) : CloudXInterstitialAdapter() {
    private var ready = false

    override fun load(params: CloudXAdapterLoadParams) {
        val problem = fullscreenMarkupProblem(adm, creativeType)
        telemetry.track(problem ?: "rendered")
        if (problem != null) return listener.onAdError(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("Can't render: $problem"))
        ready = true
        listener.onAdLoaded()
    }

    /** The viewer sees the creative, taps its link if it has one (an <a> tag), and closes it. */
    override fun show(params: CloudXAdapterShowParams) {
        // Unlike a real renderer, which puts the creative on screen and waits for the viewer,
        // nothing is drawn here: display, impression, the click and hiding are all reported in a
        // row before show returns, and a second show without a new load gets the not-ready error.
        if (!ready) return listener.onAdError(CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
        ready = false
        telemetry.track("shown")
        listener.onAdDisplayed()
        listener.onAdImpression()
        if (adm.contains("<a ", ignoreCase = true)) listener.onAdClicked()
        listener.onAdHidden()
    }

    override fun isAdReady(): Boolean = ready

    override fun destroy() {
        ready = false
    }
}
