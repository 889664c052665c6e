package io.cloudx.sdk.internal.nefta

/** Player-behaviour signals from Nefta, added to the ad units' bid requests when the app has it. */
internal fun interface CXNeftaService {
    fun bidRequestSignals(): Map<String, Any>
}
