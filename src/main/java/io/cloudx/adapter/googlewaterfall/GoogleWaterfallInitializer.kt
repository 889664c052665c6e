/*
 * Starts Google Mobile Ads on the main thread, then starts the waterfall preloader and publishes
 * it where the waterfall adapters look for it. It fails early, without touching Google, when the
 * server extras list no placements.
 */
package io.cloudx.adapter.googlewaterfall

import android.content.Context
import android.os.Bundle
import com.google.android.gms.ads.MobileAds
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** Starts Google Mobile Ads, then preloads the bidder's waterfall placements into [PreloaderHolder]. */
internal object GoogleWaterfallInitializer : CloudXAdapterInitializer {
    override val initThreadRequirement = CloudXAdapterThreadRequirement.MAIN

    override suspend fun initialize(
        coroutineContext: CoroutineContext,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork,
    ): CXResult<Unit> {
        val placements = serverExtras.getGoogleWaterfallPlacements()
        if (placements.isEmpty()) {
            return CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("No waterfall placements in the server extras").toFailure()
        }
        // Suspends until Google calls back that init is done; the status passed to that callback
        // is not read.
        suspendCancellableCoroutine { done -> MobileAds.initialize(context) { done.resume(Unit) } }
        val preloader = GoogleWaterfallPreloader(context.applicationContext, placements, CXLogger.forComponent("GoogleWaterfallPreloader"))
        // Published before start, so adapters find the preloader while its first loads run; until
        // a load completes, their polls get null.
        PreloaderHolder.set(preloader)
        preloader.start()
        // Success means the loads are started, not finished.
        return Unit.toSuccess()
    }
}
