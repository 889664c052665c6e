/*
 * Wraps a network app-open adapter so the SDK can load and show it through suspend calls and watch
 * its callbacks as a flow of wrapper events. The constructor builds the adapter around a listener
 * whose callbacks keep the load extra info, report impressions, clicks and errors to the lifecycle
 * tracker, and emit events into a shared flow. load subscribes to that flow before it dispatches
 * the adapter's load on the thread the adapter asks for, then suspends until a Load or Error event
 * arrives. show records placement and custom data so later impression and click reports carry
 * them, and destroy cancels the scope and destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

internal class AppOpenAdapterWrapperImpl(
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createAppOpenAdapter: (CloudXAppOpenAdapterListener) -> CloudXAppOpenAdapter
) : AppOpenAdapterWrapper {

    /**
     * Set only by show, so an impression or click reported before any show call carries a null
     * placement.
     */
    override var placement: String? = null
        private set
    private var customData: String? = null
    /**
     * Written from the onAdLoaded callback and read when impressions and clicks are merged, which
     * may happen on different threads.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    override val adFormat = CloudXAdFormat.APP_OPEN

    override val adValues: Map<String, String> = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    private val scope = ThreadUtils.createMainScope("AppOpenAdapterWrapper")

    private val logger = CXLogger.forAdUnit("AppOpenAdapterWrapper", adUnitId)

    /**
     * With no replay, a collector sees only events emitted after it subscribes, which is why load
     * subscribes first. The 64-slot buffer lets tryEmit succeed without suspending; once it is
     * full, tryEmit returns false and emitEvent logs and drops the event.
     */
    private val _event = MutableSharedFlow<AppOpenAdapterWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override val event: SharedFlow<AppOpenAdapterWrapperEvent> = _event

    /**
     * Declared after the flows so they are already initialized when the adapter receives the
     * listener and may call it.
     */
    private val appOpenAdapter = createAppOpenAdapter(createAdapterListener())

    override suspend fun load(): CXResult<Unit> {
        // Subscribe before loading so a synchronous load result is not missed.
        val evtJob = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // Show, Impression, Click and Hide events are skipped; only the first Load or Error
            // ends the wait. If destroy cancels the scope first, the await below throws a
            // cancellation exception.
            event.first { it is AppOpenAdapterWrapperEvent.Load || it is AppOpenAdapterWrapperEvent.Error }
        }

        val params = AdapterParamsFactory.createLoadParams()
        val loadThreadRequirement = appOpenAdapter.loadThreadRequirement
        dispatchAdapterOperation(loadThreadRequirement) {
            appOpenAdapter.load(params)
        }

        // Because the filter above admits only Load or Error, any non-Error event here is a
        // successful load.
        return when (val event = evtJob.await()) {
            is AppOpenAdapterWrapperEvent.Error -> event.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the adapter is shown so that callbacks fired during show already see these
        // values.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(appOpenAdapter.showThreadRequirement) {
            appOpenAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean = appOpenAdapter.isAdReady()

    override fun destroy() {
        scope.cancel()
        appOpenAdapter.destroy()
    }

    /**
     * Combines the info kept at load time with the info from this callback, through
     * mergeEventExtraInfo.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun emitEvent(event: AppOpenAdapterWrapperEvent) {
        if (!_event.tryEmit(event)) {
            logger.e("Failed to emit event: $event")
        }
    }

    private fun createAdapterListener() = object : CloudXAppOpenAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) {
            loadExtraInfo = copyExtraInfo(extraInfo)
            emitEvent(AppOpenAdapterWrapperEvent.Load)
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            emitEvent(AppOpenAdapterWrapperEvent.Show)
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(AppOpenAdapterWrapperEvent.Impression)
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
            emitEvent(AppOpenAdapterWrapperEvent.Click)
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            emitEvent(AppOpenAdapterWrapperEvent.Hide)
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            emitEvent(AppOpenAdapterWrapperEvent.Error(error))
            // The state flow keeps only the most recent error, so a later error replaces an
            // earlier one.
            _lastErrorEvent.value = error
        }
    }
}
