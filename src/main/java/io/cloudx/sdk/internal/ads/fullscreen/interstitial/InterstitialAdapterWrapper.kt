/*
 * The interstitial fullscreen adapter wrapper contract, and the events it emits: one object per
 * adapter callback, and Error carrying a CloudXError.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.ads.fullscreen.FullscreenAdapterWrapper

internal interface InterstitialAdapterWrapper : FullscreenAdapterWrapper<InterstitialAdapterWrapperEvent>

/** The interstitial adapter's callbacks as events; Load has no fullscreen counterpart. */
internal sealed class InterstitialAdapterWrapperEvent {
    object Load : InterstitialAdapterWrapperEvent()
    object Show : InterstitialAdapterWrapperEvent()
    object Impression : InterstitialAdapterWrapperEvent()
    object Click : InterstitialAdapterWrapperEvent()
    object Hide : InterstitialAdapterWrapperEvent()
    /**
     * Error is the only interstitial event that carries data, so every other event is a single
     * shared object.
     */
    data class Error(val error: CloudXError) : InterstitialAdapterWrapperEvent()
}
