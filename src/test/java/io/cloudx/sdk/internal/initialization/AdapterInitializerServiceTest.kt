/*
 * Checks AdapterInitializerService.resolveAndInitialize, which finds adapter factories for the
 * configured bidders, initializes each network it finds, and records the outcome in an
 * AdapterReadinessRegistry, in metrics and in events. The first test uses the real resolver:
 * GoogleWaterfall has an adapter and Ad Manager has none, and the waterfall init succeeds or fails
 * depending on its placements extra. The second test injects a resolver with two controlled
 * initializers. It shows that each initializer runs on the thread it asks for, and that the call
 * returns once a slow one passes its soft timeout, with that one finishing later.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.ads.AdDemand
import io.cloudx.adapter.googlewaterfall.PreloaderHolder
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.idleMainLooperUntil
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdNetwork.GoogleAdManager
import io.cloudx.sdk.internal.AdNetwork.GoogleWaterfall
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import kotlin.coroutines.CoroutineContext

@RunWith(RobolectricTestRunner::class)
class AdapterInitializerServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val metrics = MetricsTelemetryTracker()
    private val events = EventTelemetryTracker()
    /**
     * Shared by every initialize call in a test, so a later call overwrites an earlier state for
     * the same network.
     */
    private val readiness = AdapterReadinessRegistry()

    /**
     * Bidder config with a soft init timeout and a googleWaterfallPlacements extra, which is put
     * even when null.
     */
    private fun bidder(softInitTimeoutMs: Long = 1_000, placements: String? = null) =
        Config.Bidder(softInitTimeoutMs, Bundle().apply { putString("googleWaterfallPlacements", placements) })

    /** Runs the service off the main thread, idling the main looper (MAIN initializers run there) until it returns. */
    private fun initialize(bidders: Map<AdNetwork, Config.Bidder>, service: AdapterInitializerService = AdapterInitializerService()): CXResult<AdapterFactories> {
        // The service runs on Dispatchers.IO so the test thread stays free to idle the main looper
        // for MAIN initializers; getCompleted is read only after completion.
        val result = CoroutineScope(Dispatchers.IO).async { service.resolveAndInitialize(context, bidders, metrics, events, readiness, testMode = true) }
        idleMainLooperUntil { result.isCompleted }
        return result.getCompleted()
    }

    @Test
    fun resolvesTheBiddersAdaptersAndInitializesThose() {
        // Sets demand for wf/1, the ad unit named in the placements below, so the initialized
        // preloader has an ad for it later.
        AdDemand.set("wf/1", 1.0, false, false)
        val factories = initialize(mapOf(GoogleWaterfall to bidder(placements = """[{"adUnitId":"wf/1"}]"""), GoogleAdManager to bidder())).requireSuccess()

        // Ad Manager has no adapter: no factory, no readiness entry, no AdapterInit metric.
        assertEquals(setOf(GoogleWaterfall), factories.interstitials.keys)
        assertEquals(setOf(GoogleWaterfall), factories.initializers.keys)
        assertEquals(mapOf(GoogleWaterfall to InitializationState.Initialized), readiness.snapshot)
        assertEquals(listOf("googlewaterfall" to null), metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInit>().map { it.adapterNetwork to it.error })
        // AdapterInitAll counts one adapter, because networks without an adapter are not counted.
        assertEquals(1, metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInitAll>().single().adapterCount)
        // Lets the work the preloader posted to the main looper run before the test polls it.
        ShadowLooper.idleMainLooper()
        assertNotNull(PreloaderHolder.get()!!.pollForShow("wf/1"))

        // Without placements the adapter's init fails: readiness and an error event say so.
        initialize(mapOf(GoogleWaterfall to bidder()))
        // The failure replaces the earlier Initialized entry in the shared registry.
        assertEquals(CloudXErrorCode.ADAPTER_INTERNAL_ERROR, (readiness.snapshot[GoogleWaterfall] as InitializationState.Failed).error.code)
        // single() shows that the successful first run sent no event.
        assertTrue(events.events.single().fields["message"].toString().startsWith("Adapter initialization failed: googlewaterfall - ADAPTER_INTERNAL_ERROR"))
    }

    @Test
    fun initRunsOnItsThreadAndASlowOneGoesOnPastItsSoftTimeout() {
        // Holds the BACKGROUND initializer until the test completes it.
        val gate = CompletableDeferred<Unit>()
        // Written from two threads, hence the synchronized block.
        val threads = mutableMapOf<AdNetwork, Thread>()
        fun initializer(requirement: CloudXAdapterThreadRequirement) = object : CloudXAdapterInitializer {
            override val initThreadRequirement = requirement
            override suspend fun initialize(coroutineContext: CoroutineContext, context: Context, serverExtras: Bundle, testMode: Boolean, adNetwork: AdNetwork): CXResult<Unit> {
                synchronized(threads) { threads[adNetwork] = Thread.currentThread() }
                // Only the BACKGROUND initializer waits; the MAIN one returns at once.
                if (requirement == CloudXAdapterThreadRequirement.BACKGROUND) gate.await()
                return Unit.toSuccess()
            }
        }
        // Ignores the networks asked for and returns the two test initializers.
        val resolver = object : AdapterFactoryResolver() {
            override fun resolveAdapterFactories(networks: Set<AdNetwork>, metricsTelemetryTracker: MetricsTelemetryTracker) = AdapterFactories(
                initializers = mapOf(GoogleWaterfall to initializer(CloudXAdapterThreadRequirement.BACKGROUND), GoogleAdManager to initializer(CloudXAdapterThreadRequirement.MAIN)),
            ).toSuccess()
        }

        // 50 ms soft timeouts: the gated init passes its deadline, and the call returns without
        // it.
        initialize(mapOf(GoogleWaterfall to bidder(50), GoogleAdManager to bidder(50)), AdapterInitializerService(resolver))

        // The MAIN initializer ran on the main looper's thread, and the BACKGROUND one ran on
        // another thread.
        assertEquals(Looper.getMainLooper().thread, threads[GoogleAdManager])
        assertNotEquals(Looper.getMainLooper().thread, threads[GoogleWaterfall])
        // On return GoogleWaterfall is still in progress, so readiness shows which init is
        // unfinished.
        assertEquals(setOf(GoogleWaterfall), readiness.inProgress())
        // The soft timeout metric names the late network and its 50 ms deadline.
        assertEquals(listOf("googlewaterfall" to 50L), metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInitSoftTimeout>().map { it.adapterNetwork to it.softDeadlineMillis })
        // By then, only Ad Manager had an init metric.
        assertEquals(listOf("googleadmanager"), metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInit>().map { it.adapterNetwork })

        // Releasing the gate lets the late init finish after resolveAndInitialize has returned,
        // and it still records its metric and readiness.
        gate.complete(Unit)
        // Waits for the late AdapterInit metric.
        idleMainLooperUntil { metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInit>().size == 2 }
        assertEquals(InitializationState.Initialized, readiness.snapshot[GoogleWaterfall])
        assertEquals(2, metrics.metrics.filterIsInstance<TelemetryMetric.AdapterInit>().size)
    }
}
