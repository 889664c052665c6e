package io.cloudx.sdk.internal.ads.nativead

import io.cloudx.sdk.CloudXDestroyable
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.toDto
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** One native ad unit: each load runs an auction and hands the winner's native ad to [listener]. */
internal class NativeManager(
    private val adUnitId: String,
    private val adLoader: AdLoader<NativeAdapterWrapperImpl>,
) : CloudXDestroyable {

    private val scope = ThreadUtils.createMainScope("NativeManager")

    var listener: CloudXNativeAdListener? = null

    /** The ads handed out stay live until the manager is destroyed. */
    private val loaded = mutableListOf<NativeAdapterWrapperImpl>()

    fun load() {
        scope.launch {
            when (val result = adLoader.load()) {
                is CXResult.Success -> {
                    val wrapper = result.value
                    loaded += wrapper
                    listener?.onAdLoaded(wrapper.toDto(), wrapper.nativeAd!!)
                }
                is CXResult.Failure -> listener?.onAdLoadFailed(adUnitId, result.error)
            }
        }
    }

    override fun destroy() {
        scope.cancel()
        listener = null
        loaded.forEach { it.destroy() }
        loaded.clear()
    }
}
