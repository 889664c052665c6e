/*
 * Wraps a network rewarded adapter so callers can load and show it through suspend calls and watch
 * its callbacks as a flow of wrapper events. The adapter is built at construction with a listener
 * that first reports impressions, rewards, clicks and errors to the lifecycle tracker and then
 * emits Load, Show, Impression, Reward, Hide, Click or Error into a shared flow. load subscribes
 * to that flow before asking the adapter to load, then turns the first Load or Error into success
 * or failure. show stores placement and custom data so later callbacks can report them, and
 * destroy cancels the scope and then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

internal class RewardedAdapterWrapperImpl(
    adUnitId: String,
    networkName: String,
    networkPlacement: String?,
    override val revenue: Double,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createRewardedAdapter: (listener: CloudXRewardedAdapterListener) -> CloudXRewardedAdapter
) : RewardedAdapterWrapper {

    override val adUnitId: String = adUnitId
    override val networkName: String = networkName
    override val networkPlacement: String? = networkPlacement
    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED
    /**
     * Set only by show and read by the impression, reward and click callbacks, so it stays null in
     * tracking for callbacks that arrive before any show.
     */
    override var placement: String? = null
        private set
    private var customData: String? = null
    override val adValues: Map<String, String> =
        cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)
    /**
     * Used only to run the load waiter; cancelling it in destroy ends any load still waiting for
     * an event.
     */
    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")
    private val logger: CloudXLogger = CXLogger.forAdUnit("RewardedAdapterWrapper", this.adUnitId)

    /**
     * With no replay, an event emitted while nobody collects is lost to later collectors; the
     * 64-slot buffer lets tryEmit succeed without suspending while collectors lag, and once it is
     * full the event is dropped and logged.
     */
    private val _event = MutableSharedFlow<RewardedAdapterWrapperEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    /** Events reported by the adapter. */
    override val event: SharedFlow<RewardedAdapterWrapperEvent> = _event

    /**
     * Stays null until the first adapter error and then keeps the most recent one; nothing here
     * resets it.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * The listener is created before the adapter, and the event flow and logger above are
     * initialized first, so callbacks can emit from the start.
     */
    private val rewardedAdapter = createRewardedAdapter(createAdapterListener())

    override suspend fun load(): CXResult<Unit> {
        // UNDISPATCHED makes the waiter subscribe right away, before the load request below;
        // otherwise a Load or Error emitted quickly would be missed with no replay and await would
        // never return.
        val eventJob =
            scope.async(start = CoroutineStart.UNDISPATCHED) {
                event.first { adapterEvent ->
                    (adapterEvent is RewardedAdapterWrapperEvent.Load) ||
                            (adapterEvent is RewardedAdapterWrapperEvent.Error)
                }
            }
        dispatchAdapterOperation(rewardedAdapter.loadThreadRequirement) {
            rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        }
        // Only Load or Error can reach here, so anything that is not Error is success; if destroy
        // cancels the scope first, await throws CancellationException.
        return when (val adapterEvent = eventJob.await()) {
            is RewardedAdapterWrapperEvent.Error -> adapterEvent.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    /**
     * Runs the adapter's show on the thread the adapter requires.
     * */
    override suspend fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before dispatching show so that callbacks fired during the show already see this
        // placement and custom data.
        this.placement = placement
        this.customData = customData
        dispatchAdapterOperation(rewardedAdapter.showThreadRequirement) {
            rewardedAdapter.show(AdapterParamsFactory.createShowParams(activity))
        }
    }

    override fun isAdReady(): Boolean {
        return rewardedAdapter.isAdReady()
    }

    /**
     * The scope is cancelled first so that a pending load waiter stops before the adapter is
     * destroyed.
     */
    override fun destroy() {
        scope.cancel()
        rewardedAdapter.destroy()
    }

    /**
     * Volatile because the adapter callback that writes it and the later callbacks that read it
     * may run on different threads.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /** Merges [loadExtraInfo] with the event's [eventExtraInfo]. */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener(): CloudXRewardedAdapterListener {
        return object : CloudXRewardedAdapterListener {
            override fun onAdLoaded(extraInfo: Bundle?) {
                // The stored load-time info is merged into the extra info of every later
                // impression, reward and click.
                loadExtraInfo = copyExtraInfo(extraInfo)
                emitEvent(RewardedAdapterWrapperEvent.Load)
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                emitEvent(RewardedAdapterWrapperEvent.Show)
            }

            /**
             * Tracking runs before the event is emitted, so the impression is already recorded
             * when subscribers react.
             */
            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedAdapterWrapperEvent.Impression)
            }

            override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
                adLifecycleTracker.trackReward(reward, placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedAdapterWrapperEvent.Reward(reward))
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                emitEvent(RewardedAdapterWrapperEvent.Hide)
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                emitEvent(RewardedAdapterWrapperEvent.Click)
            }

            /**
             * The error is emitted before lastErrorEvent is updated, so a collector reacting to
             * the Error event may still read the previous value.
             */
            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                emitEvent(RewardedAdapterWrapperEvent.Error(error))
                _lastErrorEvent.value = error
            }
        }
    }

    /**
     * tryEmit never suspends, so adapter callbacks can call this from any thread without a
     * coroutine.
     */
    private fun emitEvent(event: RewardedAdapterWrapperEvent) {
        if (!_event.tryEmit(event)) logger.e("Failed to emit event: $event")
    }
}
