package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXError

/**
 * All possible fullscreen ad events:
 * - [Show]
 * - [Impression]
 * - [Click]
 * - [Hide]
 * - [Error]
 */
sealed interface FullscreenAdEvent {
    object Show : FullscreenAdEvent
    object Impression : FullscreenAdEvent
    object Click : FullscreenAdEvent
    object Hide : FullscreenAdEvent
    /**
     * The only event with a payload; equality compares the wrapped error, while the other events
     * are singletons.
     */
    data class Error(val error: CloudXError) : FullscreenAdEvent
}
