/*
 * Wraps one network's interstitial adapter for the SDK. It turns the adapter's listener callbacks
 * into events on a shared flow, and into impression, click and error tracking. load() subscribes
 * to that flow before it dispatches the adapter's load, then suspends until the first Load or
 * Error event and turns it into a result. show() records placement and custom data so the later
 * impression and click callbacks report them, along with the extras saved from the load callback.
 * destroy() cancels the scope that hosts the load wait, then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.cloudXAdValues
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

internal class InterstitialAdapterWrapperImpl(

    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createInterstitialAdapter: (
        CloudXInterstitialAdapterListener
    ) -> CloudXInterstitialAdapter

) : InterstitialAdapterWrapper {

    override val adFormat: CloudXAdFormat = CloudXAdFormat.INTERSTITIAL
    override val adValues: Map<String, String> = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    /**
     * Only show() sets this, so an impression or click reported before any show() is tracked with
     * a null placement.
     */
    override var placement: String? = null
        private set
    private var customData: String? = null

    /** Adapter's extras from the load callback, merged into the extras of later events. */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * The only coroutine run here is load()'s wait for the outcome; cancelling this scope in
     * destroy() ends a pending await with cancellation instead of a result.
     */
    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private val logger = CXLogger.forAdUnit("InterstitialAdapterWrapper", adUnitId)

    /**
     * There is no replay, so events emitted while nothing collects are lost; the 64 extra slots
     * let tryEmit succeed without suspending while a collector is behind, and emitEvent logs once
     * they are full.
     */
    private val _event = MutableSharedFlow<InterstitialAdapterWrapperEvent>(extraBufferCapacity = 64)

    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)

    override val event: SharedFlow<InterstitialAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Declared after every field the listener touches, so a callback fired during
     * createInterstitialAdapter still finds them initialised.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter =
        createInterstitialAdapter(createAdapterListener())

    override suspend fun load(): CXResult<Unit> {
        // Subscribe before loading so the load outcome event isn't missed
        val deferred = scope.async(start = CoroutineStart.UNDISPATCHED) {
            // Show, Impression, Click and Hide are skipped; the first Load or Error ends
            // collection.
            event.first {
                it is InterstitialAdapterWrapperEvent.Load || it is InterstitialAdapterWrapperEvent.Error
            }
        }
        dispatchAdapterOperation(interstitialAdapter.loadThreadRequirement) {
            interstitialAdapter.load(
                AdapterParamsFactory.createLoadParams()
            )
        }
        // An Error event becomes a failure carrying the adapter's CloudXError; Load becomes
        // success.
        return with(deferred.await()) {
            if (this is InterstitialAdapterWrapperEvent.Error) error.toFailure()
            else Unit.toSuccess()
        }
    }

    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the show dispatch, so callbacks fired during show already see the new
        // values.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(interstitialAdapter.showThreadRequirement) {
            interstitialAdapter.show(
                AdapterParamsFactory.createShowParams(activity)
            )
        }
    }

    override fun isAdReady(): Boolean = interstitialAdapter.isAdReady()

    override fun destroy() {
        scope.cancel()
        interstitialAdapter.destroy()
    }

    /**
     * tryEmit never suspends, so listener callbacks can call this from any thread; it returns
     * false only when the buffer is full, and .not() turns that into the dropped flag.
     */
    private fun emitEvent(event: InterstitialAdapterWrapperEvent) {
        _event.tryEmit(event).not().also { dropped ->
            if (dropped) logger.e("Failed to emit event: $event")
        }
    }

    private fun createAdapterListener(): CloudXInterstitialAdapterListener {

        return object : CloudXInterstitialAdapterListener {

            override fun onAdLoaded(extraInfo: Bundle?) {
                // Each new load replaces these extras, which are then merged into impression and
                // click tracking.
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(InterstitialAdapterWrapperEvent.Load)
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(InterstitialAdapterWrapperEvent.Show)
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(InterstitialAdapterWrapperEvent.Impression)
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(InterstitialAdapterWrapperEvent.Click)
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(InterstitialAdapterWrapperEvent.Hide)
            }

            /**
             * Besides tracking, the Error event completes a pending load() as a failure, and
             * lastErrorEvent keeps only the latest error.
             */
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(InterstitialAdapterWrapperEvent.Error(error))
                _lastErrorEvent.value = error
            }
        }
    }
}
