/*
 * Resolves adapter factories for the configured bidders, then starts each matching initializer in
 * parallel and holds the caller until every one has finished or passed its per-bidder soft
 * timeout. resolveAndInitialize drives the flow: it returns a resolution failure unchanged,
 * otherwise it runs initializeAdapters and records one aggregate timing metric. Each initializer
 * runs in backgroundScope rather than the caller's scope, so slow adapters keep going after the
 * gate releases. They report through the shared AdapterReadinessRegistry (markStarted, then
 * markCompleted) and through per-adapter telemetry. awaitAdapterInit picks the dispatcher from the
 * adapter's thread requirement.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context
import android.os.Bundle
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXAdapterThreadRequirement
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.toTelemetryError
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.util.withMainContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.onTimeout
import kotlinx.coroutines.selects.select
import kotlin.time.TimeSource

// Service for resolving and initializing adapters based on bidder configuration.
// Uses soft timeouts for performance monitoring.
// Handles adapter lifecycle and readiness tracking.
// Coordinates with adapter factory resolver and metadata resolver.
internal class AdapterInitializerService(
    private val adapterResolver: AdapterFactoryResolver = AdapterFactoryResolver(),
    internal val backgroundScope: CoroutineScope = ThreadUtils.createIOScope("AdapterInitializerService"),
    internal val adapterMetadataResolver: AdapterMetadataResolver = AdapterMetadataResolver.getInstance(),
) {
    internal val logger = CXLogger.forComponent("AdapterInitializerService")

    /**
     * Individual adapter failures or soft timeouts do not change the returned value; the result
     * becomes a Failure only when factory resolution itself fails.
     */
    suspend fun resolveAndInitialize(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean
    ): CXResult<AdapterFactories> {
        // Resolve adapter factories for init gate
        val adapterFactoriesResult = withIOContext {
            adapterResolver.resolveAdapterFactories(
                bidders.keys,
                metricsTelemetryTracker
            )
        }

        return if (adapterFactoriesResult is CXResult.Failure) {
            adapterFactoriesResult
        } else {
            val adapterFactories = adapterFactoriesResult.requireSuccess()

            // Counts only initializers whose network is also a configured bidder. For example,
            // initializers for A, B and C with bidders A and C give 2, and an empty initializer
            // map gives 0.
            val initializersCount =
                adapterFactories.initializers.takeIf { it.isNotEmpty() }
                    ?.count { (adapterNetwork, _) ->
                        bidders.containsKey(adapterNetwork)
                    } ?: 0 // todo: move to a util function

            // Use monotonic clock for elapsed time instead of wall-clock.
            TimeSource.Monotonic.markNow().let { adapterInitStart ->
                initializeAdapters(
                    context,
                    bidders,
                    adapterFactories,
                    metricsTelemetryTracker,
                    eventTelemetryTracker,
                    readiness,
                    testMode
                )
                // The measured time ends when the gate releases, meaning each adapter has finished
                // or hit its soft timeout. It does not include adapters still initializing in the
                // background.
                metricsTelemetryTracker.track(
                    TelemetryMetric.AdapterInitAll(
                        initializationTime = adapterInitStart.elapsedNow().inWholeMilliseconds,
                        adapterCount = initializersCount
                    )
                )
                adapterFactories.toSuccess()
            }
        }
    }

    /**
     * Initializes adapters for only the bidders this publisher uses with soft timeout.
     * Waits for each adapter to complete or to reach its soft timeout before returning.
     * Adapters past the soft timeout keep initializing in the background and are logged as a warning.
     */
    private suspend fun initializeAdapters(
        context: Context,
        bidders: Map<AdNetwork, Config.Bidder>,
        adapterFactories: AdapterFactories,
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        readiness: AdapterReadinessRegistry,
        testMode: Boolean
    ) {
        val initializers = adapterFactories.initializers

        logger.i("Initializing adapters for: ${bidders.keys.map { it.networkName }.sorted().joinToString()}")

        // Start async initializations for all bidders
        coroutineScope {
            // Start all of the initializers in parallel with soft timeout
            val results = bidders.mapNotNull { (adapterNetwork, bidderConfig) ->
                val initializer = initializers[adapterNetwork]
                // A bidder without an initializer is skipped entirely, so it is never marked
                // started in readiness and gets no init telemetry.
                if (initializer == null) {
                    logger.w("No initializer found for $adapterNetwork")
                    return@mapNotNull null
                }
                // This async only waits for completion or the soft timeout; the initializer itself
                // runs in the separate background coroutine launched below.
                async {
                    val start = TimeSource.Monotonic.markNow()
                    val softDeadlineMillis = bidderConfig.softInitTimeoutMs

                    logger.i("Initializing adapter for $adapterNetwork (softTimeoutMs=$softDeadlineMillis)")

                    // Create the result holder upfront, and we will complete it from another coroutine
                    val initResult = CompletableDeferred<CXResult<Unit>?>()

                    // The network is marked started before the background launch, so inProgress()
                    // already lists it if the gate releases before it finishes.
                    readiness.markStarted(adapterNetwork)
                    // Start an independent background coroutine to run initializer and complete CompletableDeferred
                    backgroundScope.launch {
                        // This runs under backgroundScope, not the surrounding coroutineScope, so
                        // the coroutineScope returning after a soft timeout does not wait for or
                        // cancel this initialization.
                        val result = awaitAdapterInit(
                            initializer,
                            context,
                            bidderConfig.serverExtras,
                            testMode,
                            adapterNetwork
                        )
                        val elapsedTime = start.elapsedNow()
                        // Readiness is updated before initResult is completed. By the time the
                        // waiting select resumes, the registry therefore already shows this
                        // network as done.
                        readiness.markCompleted(adapterNetwork, result)
                        trackAdapterInit(
                            metricsTelemetryTracker,
                            eventTelemetryTracker,
                            adapterNetwork,
                            elapsedTime.inWholeMilliseconds,
                            (result as? CXResult.Failure)?.error
                        )
                        // If the soft timeout has already fired, nothing awaits this value any
                        // more; the outcome remains visible through readiness and the AdapterInit
                        // metric.
                        initResult.complete(result)
                    }

                    // Now wait for either the real result or the timeout
                    select<Unit> {
                        // The result value is ignored here; success or failure reaches other code
                        // only through readiness and telemetry.
                        initResult.onAwait { }
                        // Firing the timeout only ends the wait; initialization continues. The
                        // later AdapterInit metric still reports the full latency.
                        onTimeout(softDeadlineMillis) {
                            val metadata = adapterMetadataResolver.metadataFor(adapterNetwork)
                            metricsTelemetryTracker.track(
                                TelemetryMetric.AdapterInitSoftTimeout(
                                    adapterNetwork = adapterNetwork.networkName,
                                    softDeadlineMillis,
                                    adapterVersion = metadata?.adapterVersion,
                                    networkSdkVersion = metadata?.networkSdkVersion,
                                    minimumSdkVersion = metadata?.minimumSdkVersion,
                                    adapterApiVersion = metadata?.adapterApiVersion

                                )
                            )
                        }
                    }
                }
            }

            // Wait for every adapter to complete or reach its soft timeout
            results.awaitAll()

            // Log summary if any adapters are still running
            val stillInitializing = readiness.inProgress()
            // Completed adapters are marked in readiness before their deferred completes, so
            // anything listed here is one the gate stopped waiting for at its soft deadline.
            if (stillInitializing.isNotEmpty()) {
                logger.w("Init gate released; still initializing past soft deadline: ${stillInitializing.map { it.networkName }.sorted().joinToString()}")
            }
        }
    }

    /**
     * Function that initializes adapter using main or background depending on [initializer.initThreadRequirement]
     */
    internal suspend fun awaitAdapterInit(
        initializer: CloudXAdapterInitializer,
        context: Context,
        serverExtras: Bundle,
        testMode: Boolean,
        adNetwork: AdNetwork
    ): CXResult<Unit> {
        // The call is wrapped in a lambda so the same initialization can run on whichever
        // dispatcher is chosen below. currentCoroutineContext() is read inside the lambda, so the
        // adapter receives the context after the switch.
        val initBlock: suspend () -> CXResult<Unit> = {
            initializer.initialize(
                currentCoroutineContext(),
                context,
                serverExtras,
                testMode,
                adNetwork
            )
        }
        // Any requirement other than MAIN or BACKGROUND runs initBlock in the caller's current
        // context, which in initializeAdapters is backgroundScope.
        return when (initializer.initThreadRequirement) {
            CloudXAdapterThreadRequirement.MAIN -> withMainContext(action = initBlock)
            CloudXAdapterThreadRequirement.BACKGROUND -> withIOContext(action = initBlock)
            else -> initBlock()
        }
    }

    /**
     * A null error means the initialization succeeded, so only the AdapterInit metric is recorded.
     */
    internal fun trackAdapterInit(
        metricsTelemetryTracker: MetricsTelemetryTracker,
        eventTelemetryTracker: EventTelemetryTracker,
        adNetwork: AdNetwork,
        durationMs: Long,
        error: CloudXError?
    ) {
        // Metadata can be null, and then every version field in the metric is sent as null.
        val metadata = adapterMetadataResolver.metadataFor(adNetwork)
        metricsTelemetryTracker.track(
            TelemetryMetric.AdapterInit(
                adapterNetwork = adNetwork.networkName,
                latencyMs = durationMs,
                error = error?.toTelemetryError(),
                adapterVersion = metadata?.adapterVersion,
                networkSdkVersion = metadata?.networkSdkVersion,
                minimumSdkVersion = metadata?.minimumSdkVersion,
                adapterApiVersion = metadata?.adapterApiVersion
            )
        )
        if (error != null) {
            // Failures also go to event telemetry with the network name and formatted message. The
            // stack trace is null when the error has no cause.
            eventTelemetryTracker.trackError(
                message = "Adapter initialization failed: ${adNetwork.networkName} - ${error.formattedMessage}",
                stackTrace = error.cause?.stackTraceToString()
            )
        }
    }
}
