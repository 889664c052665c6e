/*
 * Closed set of events an ad-view adapter wrapper reports, so a `when` over them can cover every
 * case without an else branch.
 */
package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.CloudXError

internal sealed class AdViewAdapterWrapperEvent {
    object Load : AdViewAdapterWrapperEvent()
    object Impression : AdViewAdapterWrapperEvent()
    /**
     * The only event that carries data; as a data class, two instances with equal errors compare
     * equal.
     */
    data class Error(val error: CloudXError) : AdViewAdapterWrapperEvent()
    object Show : AdViewAdapterWrapperEvent()
    object Hide : AdViewAdapterWrapperEvent()
    object Click : AdViewAdapterWrapperEvent()
    object Expanded : AdViewAdapterWrapperEvent()
    object Collapsed : AdViewAdapterWrapperEvent()
}
