/*
 * Wraps one network banner adapter and turns its callbacks into wrapper events, lifecycle tracking
 * and a loaded view. The adapter is created during construction with a listener that publishes
 * events on a replaying shared flow, run on a main-thread scope. load() waits for the first Load
 * or Error event after starting the adapter's load, and maps it to a CXResult. After a successful
 * load, attachToAdViewContainer adds the view to the container and notifies the adapter. destroy()
 * runs once: it cancels the scope, destroys the adapter and removes any attached view, and a
 * destroyed flag stops later attaches.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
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
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Adapter based implementation of [AdViewAdapterWrapper].
 *
 * If the adapter fires [io.cloudx.sdk.adapter.CloudXAdViewAdapterListener.onAdError] during load,
 * the failure is returned to the caller of [load].
 */
internal class AdViewAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val adViewContainer: CXAdViewContainer,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createBannerAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : AdViewAdapterWrapper {

    override val adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload
    )

    private val logger = CXLogger.forComponent("AdViewAdapterWrapper")

    private val scope = ThreadUtils.createMainScope("AdViewAdapterWrapper")

    /**
     * A replay of 4 lets a collector that subscribes after an event was emitted still receive it,
     * provided no more than three newer events followed.
     */
    private val _event = MutableSharedFlow<AdViewAdapterWrapperEvent>(replay = 4)
    override val event: SharedFlow<AdViewAdapterWrapperEvent> = _event.asSharedFlow()

    /**
     * Set only by onAdError, after the matching Error event has been emitted, so event collectors
     * see the error before this value changes.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent.asStateFlow()

    private val destroyed = AtomicBoolean(false)

    /**
     * Declared after the scope and flows, so they are already initialized when the listener
     * created here uses them.
     */
    private val bannerAdapter = createBannerAdapter(createAdapterListener())

    @Volatile
    private var attachedView: View? = null

    @Volatile
    private var loadExtraInfo: Bundle? = null

    /**
     * Written on the wrapper scope just before Load is emitted, so a caller whose load() succeeded
     * finds the view here.
     */
    @Volatile
    var loadedView: View? = null

    override suspend fun load(): CXResult<Unit> {
        // The collector is started before the adapter load is dispatched, and replay covers a Load
        // or Error emitted before it subscribes. If destroy() cancels the scope first, await()
        // throws CancellationException instead of returning.
        val deferred = scope.async {
            event.first { event ->
                event is AdViewAdapterWrapperEvent.Load || event is AdViewAdapterWrapperEvent.Error
            }
        }

        val loadThreadRequirement = bannerAdapter.loadThreadRequirement
        // The adapter's declared thread requirement decides how this load call is dispatched.
        dispatchAdapterOperation(loadThreadRequirement) {
            bannerAdapter.load(AdapterParamsFactory.createLoadParams())
        }

        val result = deferred.await()
        // Only Load and Error pass the filter, so anything other than Error means success.
        return if (result is AdViewAdapterWrapperEvent.Error) {
            result.error.toFailure()
        } else {
            Unit.toSuccess()
        }
    }

    override fun attachToAdViewContainer() {
        if (destroyed.get()) {
            return
        }

        // Until onAdLoaded has published a view, there is nothing to attach and the call does
        // nothing.
        val view = loadedView ?: return

        if (attachedView != null) {
            // Already attached
            return
        }

        // The view is recorded before it is added, so a repeated call returns at the
        // already-attached check.
        attachedView = view

        // Double-check we weren't destroyed between the check above and here
        if (destroyed.get()) {
            attachedView = null
            return
        }

        // destroy() may set the flag at any point in this method, so it is checked again after
        // each step.
        adViewContainer.onAdd(view = view)

        // Final check after container attach
        if (destroyed.get()) {
            attachedView = null
            // Undoes the add so that a destroyed wrapper does not leave its view in the container.
            adViewContainer.onRemove(view = view)
            return
        }

        // Notify the adapter it's attached
        try {
            // A failure here is only logged, and the view stays attached.
            bannerAdapter.onAttachedToAdViewContainer()
        } catch (th: Exception) {
            logger.e("onAttachedToAdViewContainer failed", th)
        }
    }

    override fun destroy() {
        // getAndSet lets only the first call continue, so the adapter is destroyed once.
        if (destroyed.getAndSet(true)) {
            return
        }

        // Cancelling first means adapter callbacks that arrive later launch nothing, and a pending
        // load() is cancelled.
        scope.cancel()

        // Destroy the adapter
        bannerAdapter.destroy()

        // Clean up view references
        val viewToRemove = attachedView
        attachedView = null
        loadedView = null

        // Remove from container on main thread
        viewToRemove?.let { view ->
            ThreadUtils.runOnMain {
                // The container removal is posted to the main thread through runOnMain.
                adViewContainer.onRemove(view = view)
            }
        }
    }

    /**
     * Combines extras saved at load time with the extras of this event for tracking calls.
     */
    private fun effectiveExtraInfo(eventExtraInfo: Bundle?): Bundle? =
        mergeEventExtraInfo(loadExtraInfo, eventExtraInfo)

    private fun createAdapterListener(): CloudXAdViewAdapterListener =
        object : CloudXAdViewAdapterListener {
            // Only read and written from the adapter callbacks, so @Volatile is sufficient.
            @Volatile
            var loadDelivered: Boolean = false

            override fun onAdLoaded(view: View, extraInfo: Bundle?) {
                // Set synchronously, before the launch, so a later impression callback sees the
                // load without waiting for the scope.
                loadDelivered = true
                // Extra info is stored right away; the loaded view and the Load event are
                // published on the wrapper's scope.
                loadExtraInfo = copyExtraInfo(extraInfo)
                scope.launch {
                    loadedView = view
                    _event.emit(AdViewAdapterWrapperEvent.Load)
                }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Show) }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                // An impression that arrives before any load is tracked as such, and is then still
                // tracked as a normal impression below.
                if (!loadDelivered) {
                    // Impression reported before load: track it, but never emit Load downstream.
                    adLifecycleTracker.trackImpressionBeforeLoad(placement, customData)
                }
                val mergedExtra = effectiveExtraInfo(extraInfo)
                adLifecycleTracker.trackImpression(placement, customData, mergedExtra)
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Impression) }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                adLifecycleTracker.trackClick(placement, customData, effectiveExtraInfo(extraInfo))
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Click) }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Hide) }
            }

            override fun onAdExpanded(extraInfo: Bundle?) {
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Expanded) }
            }

            override fun onAdCollapsed(extraInfo: Bundle?) {
                scope.launch { _event.emit(AdViewAdapterWrapperEvent.Collapsed) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                // Tracked immediately. If a load() is waiting, the Error event resolves it as a
                // failure; otherwise the event is only emitted.
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(AdViewAdapterWrapperEvent.Error(error))
                    _lastErrorEvent.value = error
                }
            }
        }
}
