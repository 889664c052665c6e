package io.cloudx.sdk.internal.ads.banner

import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.common.service.TimeProviderService
import io.cloudx.sdk.internal.connector.AdRevenueDispatcher
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.toCloudXError
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Internal manager for one banner ad unit.
 */
internal class AdViewManager(
    private val adUnitId: String,

    internal val adLoader: AdLoader<AdViewAdapterWrapper>,
    /**
     * Visibility of the banner; the refresh timer uses it.
     */
    bannerVisibility: StateFlow<Boolean>,
    /** Banner refresh interval in seconds. */
    private val refreshSeconds: Int,
    autoRefreshDisabled: Boolean = false,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val optimisticLoadingEnabled: Boolean = false,
    private val timeProvider: TimeProviderService = TimeProviderService()
) : CloudXDestroyable {

    internal val logger = CXLogger.forAdUnit("AdViewManager", adUnitId)

    private val scope = ThreadUtils.createMainScope("AdViewManager")

    /**
     * For example, 30 s gives 30000 ms.
     */
    private val refreshDelayMillis: Long = TimeUnit.SECONDS.toMillis(refreshSeconds.toLong())

    /** Cycle-wide method-level TTFS start; set on the first load per cycle, cleared when the load is recorded. */
    private val loadStartTimeMs = AtomicLong(0L)

    /** Gate for [load]: "Ad already loading". */
    private var loadInFlight: Boolean = false

    private var refreshJob: Job? = null

    /** Optimistic-mode background load job; null when not in optimistic mode or no pending load. */
    private var optimisticJob: Job? = null

    internal var currentBanner: AdViewAdapterWrapper? = null

    /** true only after onAdImpression fires for currentBanner. Reset on new load cycle. */
    internal var currentBannerShown: Boolean = false

    /**
     * The timer starts enabled only when auto-refresh is on; load() checks the same flag.
     */
    private val bannerRefreshTimer = AdViewSuspendableTimer(bannerVisibility, !autoRefreshDisabled)

    var listener: CloudXAdViewListener? = null
    var revenueListener: CloudXAdRevenueListener? = null

    private var eventObserverJob: Job? = null

    init {
        // With auto-refresh on, the first load starts at construction. Otherwise nothing loads
        // until load() is called.
        if (!autoRefreshDisabled) {
            startRefreshLoop()
        }
    }

    /**
     * Load a new ad. If [loadStartTimeMs] is 0L, sets it to now; a start time that is already set is kept.
     * No-op when auto-refresh (isAutoRefreshEnabled) is active - returns with a warning.
     */
    fun load() {
        // Gate 1: manual load() is a no-op while auto-refresh is enabled.
        if (bannerRefreshTimer.isAutoRefreshEnabled) {
            logger.w("Unable to load a new ad. Auto-refresh is enabled.")
            return
        }

        // Gate 2: "Ad already loading" — a load is in flight.
        if (loadInFlight) {
            logger.w("Ad already loading")
            metricsTelemetryTracker.track(TelemetryMetric.LoadRejectedInflight)
            return
        }

        // Gate 3: "Ad already loaded" — ad is ready but not yet shown.
        // currentBannerShown = true means its impression already fired; fall through to a new load.
        val cached = currentBanner
        // A loaded banner whose impression has not fired is handed back instead of running a new
        // auction.
        if (cached != null && !currentBannerShown) {
            logger.w("Ad already loaded")
            metricsTelemetryTracker.track(TelemetryMetric.LoadServedCached)
            // The cached banner is served without a new auction, so if no start is pending the
            // clock starts now and MethodLoad reports a duration near zero.
            loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
            recordMethodLoad()
            listener?.onAdLoaded(cached.toDto())
            return
        }

        // The start time is set before the loop launches so that the adLoader.load call made by
        // the new loop gets this cycle's start.
        loadStartTimeMs.compareAndSet(0L, timeProvider.uptimeMillis())
        // This is set here, not only inside loadBanner, so that a second load() before the
        // launched coroutine runs is rejected by Gate 2.
        loadInFlight = true
        startRefreshLoop()
    }

    fun startAutoRefresh() {
        logger.i("Starting auto-refresh")
        // A pending optimistic promotion is dropped so it cannot replace a banner loaded by the
        // auto-refresh loop.
        optimisticJob?.cancel()
        optimisticJob = null
        bannerRefreshTimer.resume()
        // The loop is restarted only when there is no job or the existing one has finished or been
        // cancelled.
        if (refreshJob?.isActive != true) {
            startRefreshLoop()
        }
    }

    fun stopAutoRefresh() {
        logger.i("Stopping auto-refresh")
        bannerRefreshTimer.pause()
    }

    /** Loads a banner, then loads a new one after every [refreshSeconds] interval of the refresh timer. */
    @VisibleForTesting
    internal fun startRefreshLoop() {
        refreshJob?.cancel()

        // Cancel any in-flight optimistic background resolve so a late resolve doesn't replace
        // the banner loaded by the new loop.
        optimisticJob?.cancel()
        optimisticJob = null

        refreshJob = scope.launch {
            ensureActive()

            // Initial and refresh loop.
            var loadClock = TimeSource.Monotonic.markNow()
            loadBanner()

            while (true) {
                val elapsed = loadClock.elapsedNow()
                // Measured right after loadBanner returns, so this records how long the last load
                // took (e.g. 800 ms), not the refresh wait.
                metricsTelemetryTracker.track(TelemetryMetric.BannerRefresh(elapsed.inWholeMilliseconds))

                logger.d("Banner refresh scheduled in ${refreshSeconds}s")
                bannerRefreshTimer.awaitTimeout(refreshDelayMillis)

                // Cancellation is checked after the wait so a stopped loop doesn't start one more
                // load.
                ensureActive()

                // New clock for the upcoming refresh load.
                loadClock = TimeSource.Monotonic.markNow()
                loadBanner()
            }
        }
    }

    /** Wraps [doLoadBanner] in the [loadInFlight] gate so [load] rejects calls while a load runs. */
    private suspend fun loadBanner() {
        // The finally block clears the gate even when the job is cancelled mid-load, so a
        // cancelled load never leaves load() rejecting forever.
        loadInFlight = true
        try {
            doLoadBanner()
        } finally {
            loadInFlight = false
        }
    }

    /**
     * Loads one banner through [adLoader] and reports the result; unexpected errors are reported
     * as load failures.
     */
    private suspend fun doLoadBanner() {
        logger.d("Loading banner")

        // Previous auction id; its dedup entry is cleared once a new banner is loaded.
        val previousAuctionId = adLoader.lastAuctionSnapshot.context?.auctionId

        // Optimistic path only when optimistic loading is enabled and auto-refresh is off.
        if (optimisticLoadingEnabled && !bannerRefreshTimer.isAutoRefreshEnabled) {
            // This returns as soon as loadOrOptimistic returns, so on the optimistic path
            // loadInFlight clears before the background creative load finishes.
            loadBannerOptimistic(previousAuctionId)
            return
        }

        try {
            when (val result = adLoader.load(loadStartTimeMs.get())) {
                is CXResult.Success -> onBannerLoaded(result.value, previousAuctionId)
                is CXResult.Failure -> onBannerLoadFailed(result.error)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so that cancelling the job stops it instead of being
            // reported to the listener as a load failure.
            throw ce
        } catch (t: Exception) {
            // Only Exception is caught, so Errors still propagate out of the refresh job.
            logger.e("Unexpected error during banner load", t)
            onBannerLoadFailed(t.toCloudXError())
        }
    }

    /**
     * Optimistic load. Blocking outcome: reported like a regular load.
     * Optimistic outcome: onAdLoaded fires at fill while the creative keeps loading in the background;
     * success → attach + destroyCurrentBanner + observeBannerEvents; failure → silent
     * drop only, NO loadFailed (we already called onAdLoaded at fill).
     */
    private suspend fun loadBannerOptimistic(previousAuctionId: String?) {
        val outcome = try {
            adLoader.loadOrOptimistic(scope, loadStartTimeMs.get())
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Exception) {
            logger.e("Unexpected error during optimistic banner load", t)
            onBannerLoadFailed(t.toCloudXError())
            return
        }

        when (outcome) {
            is AdLoader.OptimisticOutcome.Blocking -> {
                when (val r = outcome.result) {
                    is CXResult.Success -> onBannerLoaded(r.value, previousAuctionId)
                    is CXResult.Failure -> onBannerLoadFailed(r.error)
                }
            }
            is AdLoader.OptimisticOutcome.Optimistic -> {
                val wrapper = outcome.wrapper
                logger.i("Optimistic: onAdLoaded fired at fill (${wrapper.networkName}); creative load continues in background")
                // onAdLoaded fires before the creative is ready, and currentBanner stays the
                // previous banner until the background load is promoted.
                notifyLoaded(wrapper, previousAuctionId)

                // Background creative load. Promote ONLY on success; otherwise silent drop.
                optimisticJob = scope.launch {
                    // This is true only once the wrapper has been promoted; the finally block uses
                    // it to decide whether to destroy the wrapper.
                    var promoted = false
                    try {
                        when (val r = outcome.pendingLoad.await()) {
                            is CXResult.Success -> {
                                logger.i("Optimistic: background creative load resolved; wiring events for real impression")
                                wrapper.attachToAdViewContainer()
                                destroyCurrentBanner()
                                observeBannerEvents(wrapper)
                                promoted = true
                            }
                            is CXResult.Failure -> {
                                logger.w("Optimistic banner background load failed; dropping fill")
                            }
                        }
                    } finally {
                        // If this job is cancelled while awaiting, the pending load is cancelled
                        // too; on a completed load this is a no-op.
                        outcome.pendingLoad.cancel()

                        // Destroy the un-promoted wrapper unless it is the current banner.
                        if (!promoted) {
                            val liveBanner = currentBanner
                            // This is an identity check, so a wrapper that became currentBanner by
                            // another path is not destroyed under the live banner.
                            if (liveBanner !== wrapper) {
                                wrapper.destroy()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns off the refresh timer's visibility bypass, clears the previous auction's dedup entry,
     * records the load telemetry and calls [listener] onAdLoaded.
     */
    private fun notifyLoaded(
        banner: AdViewAdapterWrapper,
        previousAuctionId: String?
    ) {
        bannerRefreshTimer.setBypassVisibilityCheck(false)
        // The previous auction's dedup entry is cleared only after a replacement has loaded.
        previousAuctionId?.let { adLoader.clearAuctionDedup(it) }
        recordMethodLoad()
        listener?.onAdLoaded(banner.toDto())
    }

    /**
     * Common success-path glue: attaches the new banner, destroys the current one,
     * dispatches [listener].onAdLoaded and hooks up event listeners.
     */
    @VisibleForTesting
    private fun onBannerLoaded(
        banner: AdViewAdapterWrapper,
        previousAuctionId: String?
    ) {
        banner.attachToAdViewContainer()

        // The old banner must be destroyed before observeBannerEvents, because
        // destroyCurrentBanner cancels the observer job and nulls currentBanner and would undo the
        // new banner's wiring.
        destroyCurrentBanner()

        notifyLoaded(banner, previousAuctionId)

        observeBannerEvents(banner)
    }

    /**
     * Common failure-path glue. Lets the refresh timer run regardless of visibility,
     * records the load telemetry and calls [listener] onAdLoadFailed.
     */
    private fun onBannerLoadFailed(error: CloudXError) {
        // Visibility bypass release: load failed while screen may be invisible; let timer run to retry later.
        bannerRefreshTimer.setBypassVisibilityCheck(true)
        recordMethodLoad(error)
        listener?.onAdLoadFailed(adUnitId, error)
    }

    /**
     * Emit the cycle-wide `MethodLoad` telemetry metric exactly once per `load()` cycle.
     * Reads + clears [loadStartTimeMs] so back-to-back calls guard against double-fires.
     */
    private fun recordMethodLoad(error: CloudXError? = null) {
        // getAndSet(0) makes this fire at most once per cycle. Loads started by auto-refresh leave
        // the start at 0 and emit no MethodLoad.
        val start = loadStartTimeMs.getAndSet(0L)
        if (start > 0L) {
            val snapshot = adLoader.lastAuctionSnapshot

            metricsTelemetryTracker.track(
                TelemetryMetric.MethodLoad(
                    timeProvider.uptimeMillis() - start,
                    snapshot.context,
                    snapshot.auctionPayload,
                    error?.toTelemetryError()
                )
            )
        }
    }

    /**
     * Subscribe to [newBanner]'s event stream and route Impression / Click /
     * Expanded / Collapsed to the publisher [listener]. Cancels the previous
     * banner's observer so a banner that's been replaced stops emitting. Sets
     * [newBanner] as the new [currentBanner] for destroy-on-shutdown lifecycle.
     * A post-load error destroys the banner and restarts the refresh loop.
     */
    @VisibleForTesting
    internal fun observeBannerEvents(
        newBanner: AdViewAdapterWrapper
    ) {
        logger.d("Observing new banner")

        currentBanner = newBanner
        // A new banner starts unshown, so load() serves it as cached until its impression fires.
        currentBannerShown = false

        eventObserverJob?.cancel()
        eventObserverJob = scope.launch {
            launch {
                newBanner.event
                    .filter { it == AdViewAdapterWrapperEvent.Impression }
                    .collect {
                        logger.i("Banner impression")
                        // After the impression, the next load() runs a new auction instead of
                        // returning this banner.
                        currentBannerShown = true
                        listener?.onAdDisplayed(newBanner.toDto())
                        AdRevenueDispatcher.dispatch(newBanner.toDto(), revenueListener)
                    }
            }
            launch {
                newBanner.event
                    .filter { it == AdViewAdapterWrapperEvent.Click }
                    .collect {
                        logger.i("Banner clicked by user")
                        listener?.onAdClicked(newBanner.toDto())
                    }
            }
            launch {
                newBanner.event
                    .filter { it == AdViewAdapterWrapperEvent.Expanded }
                    .collect {
                        logger.i("Banner expanded")
                        listener?.onAdExpanded(newBanner.toDto())
                    }
            }
            launch {
                newBanner.event
                    .filter { it == AdViewAdapterWrapperEvent.Collapsed }
                    .collect {
                        logger.i("Banner collapsed")
                        listener?.onAdCollapsed(newBanner.toDto())
                    }
            }

            launch {
                // This waits for the first non-null error only, so it reacts once per observed
                // banner.
                val postLoadError = newBanner.lastErrorEvent.first { it != null }
                logger.w("Post-load banner error detected: $postLoadError - restarting refresh cycle")

                // This call passes no auction id, unlike notifyLoaded.
                adLoader.clearAuctionDedup()

                // destroyCurrentBanner cancels this coroutine's parent job, but both calls are
                // non-suspending, so startRefreshLoop still runs before the cancellation takes
                // effect.
                destroyCurrentBanner()
                startRefreshLoop()
            }

        }
    }

    @VisibleForTesting
    internal fun destroyCurrentBanner() {
        // Observers are cancelled before destroy so the destroyed banner's events no longer reach
        // the listener.
        eventObserverJob?.cancel()
        eventObserverJob = null

        currentBanner?.let {
            logger.d("Destroying current banner")
            it.destroy()
        }
        currentBanner = null
    }

    override fun destroy() {
        // The scope is cancelled first so no refresh, optimistic or observer coroutine acts during
        // teardown.
        scope.cancel()

        // The listeners are cleared so no callback reaches the publisher after destroy.
        listener = null
        revenueListener = null

        adLoader.clearAuctionDedup()

        destroyCurrentBanner()

        bannerRefreshTimer.destroy()
    }
}
