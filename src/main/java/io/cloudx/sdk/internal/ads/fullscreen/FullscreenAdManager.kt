/*
 * Runs one fullscreen ad unit in a scope from ThreadUtils.createMainScope. Load asks the AdLoader
 * for a loaded wrapper and keeps it; show moves that wrapper from loaded to shown and forwards its
 * events, mapped by the caller's eventMapper, to the ad listener and the revenue listener. A show
 * ends on Hide, on an Error event or when no Show event comes within the timeout, and each end
 * destroys the ad, so a loaded ad is shown at most once and a new load is needed afterwards.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXAdListener
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.CloudXAdData
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AdapterWrapper
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/** A fullscreen ad's wrapper: its events of type [E], and its show. */
internal interface FullscreenAdapterWrapper<out E> : AdapterWrapper {
    /**
     * The manager subscribes to this before it calls show.
     */
    val event: SharedFlow<E>
    suspend fun show(activity: Activity, placement: String?, customData: String?)
    fun isAdReady(): Boolean
}

/**
 * One fullscreen ad unit: loads through [adLoader], shows the loaded ad and tells the listener and the
 * revenue listener (on each impression) of the ad's events, as [eventMapper] maps them. A show that the ad
 * doesn't confirm (its Show event) within [showConfirmationTimeoutMs] fails.
 */
internal class FullscreenAdManager<W : FullscreenAdapterWrapper<E>, E>(
    tag: String,
    private val adUnitId: String,
    private val adFormat: CloudXAdFormat,
    private val adLoader: AdLoader<W>,
    private val eventMapper: E.(CloudXAd) -> FullscreenAdEvent?,
    private val showConfirmationTimeoutMs: Long = SHOW_CONFIRMATION_TIMEOUT_MS,
) {
    companion object {
        const val SHOW_CONFIRMATION_TIMEOUT_MS = 5_000L
    }

    private val logger = CXLogger.forAdUnit(tag, adUnitId)
    /**
     * Load and show coroutines run here; destroy cancels it, ending any load or show in progress.
     */
    private val scope = ThreadUtils.createMainScope(tag)
    private val extraParameters = ConcurrentHashMap<String, Any>()
    private var listener: CloudXAdListener? = null
    private var revenueListener: CloudXAdRevenueListener? = null
    private var loadJob: Job? = null
    private var showJob: Job? = null
    private var loadedAd: W? = null
    private var shownAd: W? = null

    fun setListener(listener: CloudXAdListener?) {
        this.listener = listener
    }

    fun setRevenueListener(listener: CloudXAdRevenueListener?) {
        revenueListener = listener
    }

    fun setExtraParameter(key: String, value: Any?) {
        // Null removes the key, since ConcurrentHashMap can't hold null values.
        if (value == null) extraParameters.remove(key) else extraParameters[key] = value
    }

    /**
     * False when nothing is loaded; otherwise the adapter decides.
     */
    fun isAdReady(): Boolean = loadedAd?.isAdReady() == true

    fun load() {
        // A load while one is running is ignored, with no callback.
        if (loadJob?.isActive == true) {
            logger.w("Ad already loading")
            return
        }
        // A held ad answers a repeat load with onAdLoaded again, without a new auction.
        loadedAd?.let {
            logger.w("Ad already loaded")
            listener?.onAdLoaded(it.toDto())
            return
        }
        loadJob = scope.launch {
            // toMap takes a snapshot, so extras changed during the auction don't reach this
            // request.
            when (val result = adLoader.load(extraParameters = extraParameters.toMap())) {
                is CXResult.Success -> {
                    loadedAd = result.value
                    listener?.onAdLoaded(result.value.toDto())
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    fun show(activity: Activity, placement: String?, customData: String?) {
        val ad = loadedAd
        // With no ad, the failure carries a bare CloudXAdData holding only format, unit id and
        // placement.
        if (ad == null || !ad.isAdReady()) {
            listener?.onAdDisplayFailed(ad?.toDto() ?: CloudXAdData(adFormat, adUnitId, placement), CloudXErrorCode.ADAPTER_AD_NOT_READY.toCloudXError())
            return
        }
        // Cleared before the show starts, so a second show call fails as not ready and a new load
        // may begin.
        loadedAd = null
        shownAd = ad
        showJob = scope.launch {
            // If no Show event cancels this first, the show ends with ADAPTER_SHOW_TIMEOUT, after
            // 5000 ms by default.
            val confirmation = launch {
                delay(showConfirmationTimeoutMs)
                endShow(ad, CloudXErrorCode.ADAPTER_SHOW_TIMEOUT.toCloudXError("Show not confirmed in $showConfirmationTimeoutMs ms"))
            }
            // Collecting before the show starts, so no event of the show is missed.
            launch(start = CoroutineStart.UNDISPATCHED) {
                ad.event.collect { event ->
                    val cloudXAd = ad.toDto()
                    when (val mapped = event.eventMapper(cloudXAd)) {
                        FullscreenAdEvent.Show -> {
                            confirmation.cancel()
                            listener?.onAdDisplayed(cloudXAd)
                        }
                        // Every Impression event dispatches revenue, so two impressions dispatch
                        // twice.
                        FullscreenAdEvent.Impression -> AdRevenueDispatcher.dispatch(cloudXAd, revenueListener)
                        FullscreenAdEvent.Click -> listener?.onAdClicked(cloudXAd)
                        FullscreenAdEvent.Hide -> {
                            listener?.onAdHidden(cloudXAd)
                            // A Hide ends the show with no failure callback.
                            endShow(ad, null)
                        }
                        is FullscreenAdEvent.Error -> endShow(ad, mapped.error)
                        // Events the mapper returns null for are ignored.
                        null -> Unit
                    }
                }
            }
            // Its return does not end the show; only an event or the timer does.
            ad.show(activity, placement, customData)
        }
    }

    /** The show is over: a failure goes to the listener, the ad is destroyed and no longer observed. */
    private fun endShow(ad: W, error: CloudXError?) {
        error?.let {
            logger.w("Show failed: ${it.formattedMessage}")
            listener?.onAdDisplayFailed(ad.toDto(), it)
        }
        // Hide, error and timeout all destroy the ad here.
        ad.destroy()
        shownAd = null
        // Cancelling the show job stops the timer and the collector; when called from inside them
        // it also ends the calling coroutine.
        showJob?.cancel()
    }

    fun destroy() {
        // Cancelled first, so no coroutine reaches the listeners while they are being cleared.
        scope.cancel()
        listener = null
        revenueListener = null
        loadedAd?.destroy()
        shownAd?.destroy()
        loadedAd = null
        shownAd = null
    }
}
