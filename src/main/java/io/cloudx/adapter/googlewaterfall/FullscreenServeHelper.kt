package io.cloudx.adapter.googlewaterfall

import android.os.Bundle
import androidx.annotation.VisibleForTesting
import com.google.android.gms.ads.AdValue
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Serves one preloaded Google fullscreen ad: load takes the bid's placement's ad from the preloader, show gets it
 * once. The impression is reported once: with its paid value when Google reports one, else plain
 * [fallbackGraceMs] after the ad's own impression callback.
 */
internal class FullscreenServeHelper<T : Any>(
    adm: String,
    serverExtras: Bundle,
    private val logger: CloudXLogger,
    private val getPreloaded: (String) -> T?,
    private val emit: FullscreenEmit,
    private val fallbackGraceMs: Long,
    dispatcher: CoroutineDispatcher,
) {
    // The placement the auction chose; a bid without one in its extras names it in its markup.
    private val adUnitId = serverExtras.getAdUnitId() ?: adm
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    private var fallback: Job? = null
    private var impressionReported = false
    private var handedOver = false

    var ad: T? = null
        private set

    val isAdReady: Boolean
        get() = ad != null && !handedOver

    fun load() {
        ad = getPreloaded(adUnitId)
        if (ad == null) emit.onError(CloudXErrorCode.NO_FILL.toCloudXError("No preloaded ad for $adUnitId")) else emit.onLoaded()
    }

    /** The loaded ad for show, once; null when none is loaded or it was handed over already. */
    fun pollForShow(): T? = ad?.takeIf { !handedOver }?.also { handedOver = true }

    fun scheduleFallbackImpression() {
        if (impressionReported || fallback != null) return
        fallback = scope.launch {
            delay(fallbackGraceMs)
            logger.d("No paid event within ${fallbackGraceMs}ms: plain impression")
            impressionReported = true
            emit.onImpression(null)
        }
    }

    /** Reports the impression with its value, as AdLifecycleTracker reads it, and cancels the fallback. */
    fun onImpressionPaid(adValue: AdValue) {
        fallback?.cancel()
        if (impressionReported) return
        impressionReported = true
        emit.onImpression(Bundle().apply {
            putLong("valueMicros", adValue.valueMicros)
            putString("currencyCode", adValue.currencyCode)
            putInt("precisionType", adValue.precisionType)
            putString("adUnitId", adUnitId)
        })
    }

    fun releaseSpentAd(cancelFallback: Boolean) {
        if (cancelFallback) fallback?.cancel()
        ad = null
    }

    fun destroy() = scope.cancel()

    @VisibleForTesting
    fun setAdForTest(value: T) {
        ad = value
    }
}
