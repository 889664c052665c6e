/*
 * Adapts one network's native ad adapter to the SDK's suspending load. The constructor builds the
 * adapter with a listener that records the loaded ad and its extra info and completes a one-shot
 * deferred with success or the error. That listener also tracks impressions, clicks and errors
 * through AdLifecycleTracker. load() dispatches the adapter's load on its required thread and
 * suspends on that deferred. destroy() drops the ad and releases the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdapterWrapper
import io.cloudx.sdk.internal.ads.copyExtraInfo
import io.cloudx.sdk.internal.ads.dispatchAdapterOperation
import io.cloudx.sdk.internal.ads.mergeEventExtraInfo
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Wraps one network's native ad adapter: its load gives [nativeAd]; impressions, clicks and errors are tracked. */
internal class NativeAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    adapterFactory: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter,
) : AdapterWrapper {

    override val adValues = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    /**
     * Holds the latest adapter error for observers. It is null until the first error.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * It completes only once: whichever of onAdLoaded or onAdError fires first wins, and later
     * completions are ignored. A second load() therefore returns the first outcome at once.
     */
    private val loadResult = CompletableDeferred<CXResult<Unit>>()

    /**
     * Extra info from the load, merged into each impression's and click's extra info.
     */
    @Volatile
    private var loadExtraInfo: Bundle? = null

    /** The loaded ad; null before the load and after destroy. */
    @Volatile
    var nativeAd: CloudXNativeAd? = null
        private set

    /** Built last: a callback fired while the adapter is made already needs the fields above. */
    private val adapter = adapterFactory(object : CloudXNativeAdAdapterListener {
        override fun onAdLoaded(nativeAd: CloudXNativeAd, extraInfo: Bundle?) {
            loadExtraInfo = copyExtraInfo(extraInfo)
            // The ad is set before the deferred completes, so a caller resuming from load() with
            // success already sees a non-null nativeAd.
            this@NativeAdapterWrapperImpl.nativeAd = nativeAd
            loadResult.complete(Unit.toSuccess())
        }

        // Each impression and click carries the load's extra info merged with its own, so tracking
        // also sees data sent only at load.
        override fun onAdImpression(extraInfo: Bundle?) =
            adLifecycleTracker.trackImpression(placement, null, mergeEventExtraInfo(loadExtraInfo, extraInfo))

        override fun onAdClicked(extraInfo: Bundle?) =
            adLifecycleTracker.trackClick(placement, null, mergeEventExtraInfo(loadExtraInfo, extraInfo))

        // An error after a successful load is still tracked and published, but the load result
        // stays as it was.
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            _lastErrorEvent.value = error
            loadResult.complete(error.toFailure())
        }
    })

    override suspend fun load(): CXResult<Unit> {
        // This only starts the load; the outcome arrives through the listener. await suspends
        // until onAdLoaded or onAdError fires, with no timeout here.
        dispatchAdapterOperation(adapter.loadThreadRequirement) { adapter.load(AdapterParamsFactory.createLoadParams()) }
        return loadResult.await()
    }

    override fun destroy() {
        // nativeAd is cleared before the adapter is released, so readers stop getting the ad
        // first.
        nativeAd = null
        adapter.destroy()
    }
}
