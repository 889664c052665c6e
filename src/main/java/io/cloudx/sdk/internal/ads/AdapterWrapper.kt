package io.cloudx.sdk.internal.ads

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import kotlinx.coroutines.flow.StateFlow

/** One bid's network adapter, as the ad loader and the ad unit managers drive it. */
internal interface AdapterWrapper {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    val networkName: String
    val networkPlacement: String?

    /** Revenue of one impression in USD. */
    val revenue: Double
    val placement: String?
    val adValues: Map<String, String>

    /** The adapter's latest error, null before any. */
    val lastErrorEvent: StateFlow<CloudXError?>

    suspend fun load(): CXResult<Unit>
    fun destroy()
}

/** A copy, so later events don't share the adapter's bundle. */
internal fun copyExtraInfo(extraInfo: Bundle?): Bundle? = extraInfo?.let(::Bundle)

/** The load's extras with the event's on top; null when neither has any. */
internal fun mergeEventExtraInfo(loadExtraInfo: Bundle?, eventExtraInfo: Bundle?): Bundle? =
    if (loadExtraInfo == null) eventExtraInfo else Bundle(loadExtraInfo).apply { eventExtraInfo?.let(::putAll) }

/** Runs an adapter call on the thread the adapter requires. */
internal suspend fun dispatchAdapterOperation(threadRequirement: CloudXAdapterThreadRequirement, operation: () -> Unit) =
    when (threadRequirement) {
        CloudXAdapterThreadRequirement.MAIN -> withMainContext { operation() }
        CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext { operation() }
    }
