package io.cloudx.sdk.adapter

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.util.CXResult
import kotlin.coroutines.CoroutineContext

/** Starts a network's SDK before its adapters load; the SDK runs it on [initThreadRequirement]'s thread. */
internal interface CloudXAdapterInitializer {
    val initThreadRequirement: CloudXAdapterThreadRequirement

    /** Suspends until the network is ready, or failed; [serverExtras] are the bidder's. */
    suspend fun initialize(
        coroutineContext: CoroutineContext,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit>
}
