/*
 * Serves a Google interstitial for the waterfall by pairing a FullscreenServeHelper with this
 * class as its FullscreenEmit sink. The helper loads, tracks readiness, looks up preloaded ads and
 * handles impressions, and its events reach the listener through the override methods at the
 * bottom. show takes the ad from the helper, installs full-screen and paid-event callbacks, then
 * shows it. Dismissal, show failure and destroy all release the ad, and after destroy the listener
 * is null, so every forward becomes a no-op.
 */
package io.cloudx.adapter.googlewaterfall

import android.os.Bundle

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal class GoogleWaterfallInterstitialAdapter(
    private val adm: String,
    private val serverExtras: Bundle,
    private var listener: CloudXInterstitialAdapterListener?,
    private val logger: CloudXLogger,
    fallbackGraceMs: Long = 250L,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CloudXInterstitialAdapter(), FullscreenEmit {

    /**
     * The preloader's result is cast, so a missing holder or an ad of another type yields null
     * instead of a crash.
     */
    private val helper = FullscreenServeHelper<InterstitialAd>(
        adm, serverExtras, logger,
        getPreloaded = { PreloaderHolder.get()?.pollForShow(it) as? InterstitialAd },
        emit = this,
        fallbackGraceMs = fallbackGraceMs,
        dispatcher = dispatcher,
    )

    override fun load(params: CloudXAdapterLoadParams) {
        helper.load()
    }

    @Suppress("MissingPermission")
    override fun show(params: CloudXAdapterShowParams) {
        val ad = helper.pollForShow()
        // With nothing to show, the listener gets ADAPTER_AD_NOT_READY and no GMA call is made.
        if (ad == null) {
            listener?.onAdError(
                CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError(
                    "Interstitial not ready"
                )
            )
            return
        }

        // Callbacks are attached before show so events raised during presentation are not missed.
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                onDisplayed()
            }

            override fun onAdClicked() {
                onClicked()
            }

            // Impression is reported through the helper's fallback path.
            override fun onAdImpression() {
                helper.scheduleFallbackImpression()
            }

            override fun onAdDismissedFullScreenContent() {
                onHidden()
                // Passing cancelFallback = false leaves anything the helper scheduled in place
                // past dismissal; only destroy uses the default true.
                releaseSpentAd(cancelFallback = false)
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                onError(
                    CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError(
                        "show failed: ${error.message}"
                    )
                )
                releaseSpentAd(cancelFallback = false)
            }
        }

        // Paid-event values go to the helper, not straight to the listener.
        ad.setOnPaidEventListener { adValue ->
            helper.onImpressionPaid(adValue)
        }
        ad.show(params.activity)
    }

    override fun isAdReady(): Boolean = helper.isAdReady

    /** Drop the spent [InterstitialAd] and clear its callbacks. Called on dismiss, show failure and destroy. */
    private fun releaseSpentAd(cancelFallback: Boolean = true) {
        helper.ad?.fullScreenContentCallback = null
        helper.ad?.onPaidEventListener = null
        helper.releaseSpentAd(cancelFallback)
    }

    override fun destroy() {
        releaseSpentAd()
        helper.destroy()
        // Cleared last; afterwards each listener?. call is skipped.
        listener = null
    }

    override fun onLoaded() {
        // A successful load carries no extras.
        listener?.onAdLoaded(Bundle.EMPTY)
    }

    override fun onDisplayed() {
        listener?.onAdDisplayed()
    }

    override fun onImpression(extras: Bundle?) {
        listener?.onAdImpression(extras)
    }

    override fun onClicked() {
        listener?.onAdClicked()
    }

    override fun onHidden() {
        listener?.onAdHidden()
    }

    override fun onError(error: CloudXError) {
        listener?.onAdError(error)
    }

    // Test-only seam forwarded to the helper.
    @VisibleForTesting
    internal fun setAdForTest(value: InterstitialAd) { helper.setAdForTest(value) }
}
