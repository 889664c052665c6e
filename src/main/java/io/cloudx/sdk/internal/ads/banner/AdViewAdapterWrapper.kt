package io.cloudx.sdk.internal.ads.banner

import io.cloudx.sdk.internal.ads.AdapterWrapper
import kotlinx.coroutines.flow.SharedFlow

/** A banner's adapter as AdViewManager drives it: loaded, then its view put in the banner's container. */
internal interface AdViewAdapterWrapper : AdapterWrapper {
    val event: SharedFlow<AdViewAdapterWrapperEvent>

    fun attachToAdViewContainer()
}
