package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError

/**
 * All possible wrappers for adapters' appopen fullscreen ad events:
 * - [Load]
 * - [Show]
 * - [Impression]
 * - [Click]
 * - [Hide]
 * - [Error]
 */
internal sealed class AppOpenAdapterWrapperEvent {
    /**
     * FullscreenAdEvent has no Load case, so this event has no direct counterpart there.
     */
    object Load: AppOpenAdapterWrapperEvent()
    object Show: AppOpenAdapterWrapperEvent()
    object Impression: AppOpenAdapterWrapperEvent()
    object Click: AppOpenAdapterWrapperEvent()
    object Hide: AppOpenAdapterWrapperEvent()
    /**
     * Carries the failure cause as a value.
     */
    data class Error(val error: CloudXError): AppOpenAdapterWrapperEvent()
}
