/*
 * Looks up each network's adapter objects by reflection and gathers them into AdapterFactories.
 * For each suffix, resolve builds the class name, skips networks whose class is missing, and reads
 * the Kotlin object's INSTANCE field. A missing field or an object of the wrong type throws, and
 * the whole result becomes an INTERNAL_ERROR failure. Only the interstitial, native and
 * initializer maps are filled; the others stay empty.
 */
package io.cloudx.sdk.internal.initialization

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.adapter.CloudXAdapterInitializer
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterFactory
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterFactory
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError

/**
 * Finds the adapters present for each network by class name: the object
 * `io.cloudx.adapter.<networkName>.<network><suffix>`, e.g. GoogleWaterfallInterstitialFactory.
 * A network without such a class gets no entry; one that is not the expected kind fails the resolution.
 */
internal open class AdapterFactoryResolver {

    open fun resolveAdapterFactories(
        networks: Set<AdNetwork>,
        metricsTelemetryTracker: MetricsTelemetryTracker,
    ): CXResult<AdapterFactories> = try {
        AdapterFactories(
            interstitials = resolve<CloudXInterstitialAdapterFactory>(networks, "InterstitialFactory"),
            nativeAds = resolve<CloudXNativeAdAdapterFactory>(networks, "NativeAdFactory"),
            initializers = resolve<CloudXAdapterInitializer>(networks, "Initializer"),
        ).toSuccess()
    } catch (e: ReflectiveOperationException) {
        CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Adapter resolution failed: $e", e).toFailure()
    } catch (e: ClassCastException) {
        CloudXErrorCode.INTERNAL_ERROR.toCloudXError("Adapter resolution failed: $e", e).toFailure()
    }

    private inline fun <reified T> resolve(networks: Set<AdNetwork>, suffix: String): Map<AdNetwork, T> =
        networks.mapNotNull { network ->
            val adapterClass = try {
                // The package comes from the network's networkName, and the class prefix comes
                // from its toString.
                Class.forName("io.cloudx.adapter.${network.networkName}.$network$suffix")
            } catch (e: ClassNotFoundException) {
                return@mapNotNull null
            }
            // The reified cast checks the object's type, so a class of another kind throws
            // ClassCastException here rather than later.
            network to adapterClass.getField("INSTANCE").get(null) as T
        }.toMap()
}
