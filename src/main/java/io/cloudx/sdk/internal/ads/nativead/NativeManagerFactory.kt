/*
 * Builds a NativeManager for one native ad unit by wiring an auction coordinator, a bid API client
 * and an ad loader from shared config and trackers. The loader's adapterProvider lambda receives a
 * BidContext and wraps it in a NativeAdapterWrapperImpl. That wrapper's adapterFactory calls back
 * into createAdapter. createAdapter sends CloudX bids to the built-in native renderer and every
 * other network to a factory registered in adapterFactories, throwing when the bid cannot be
 * served.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.content.Context
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.ads.AdLoader
import io.cloudx.sdk.internal.ads.AuctionCoordinator
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidContext
import io.cloudx.sdk.internal.bid.BidResponseOverrideLoaderFactory
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.isArbiterEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/**
 * Holds dependencies shared by every manager it creates; the trackers and the optional
 * realizedPriceFeed are handed unchanged to each AdLifecycleTracker.
 */
internal class NativeManagerFactory(
    /**
     * Only its application context is kept.
     */
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    val sessionMetricsTracker: SessionMetricsTracker,
    val eventTelemetryTracker: EventTelemetryTracker,
    val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    val realizedPriceFeed: RealizedPriceFeed? = null,
) {
    /**
     * This application context is the one passed on to BidApi, the override loader, the CloudX
     * renderer and adapter params.
     */
    private val appContext: Context = context.applicationContext

    /**
     * Each call builds a new coordinator, BidApi and loader, so managers share only the
     * constructor dependencies. The providers are functions, so their values are read when used
     * rather than when the manager is built.
     */
    fun createNativeManager(
        adUnit: Config.AdUnit.Native,
        placementProvider: () -> String,
        customDataProvider: () -> String,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
        adapterLocalExtrasProvider: () -> Map<String, Any>,
    ): NativeManager {
        val adType = AdType.Native

        // Bid timeout and retry limits come from the ad unit, while the auction endpoint comes
        // from the global config; arbiter use is also decided per ad unit.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = BidApi(
                context = appContext,
                auctionEndpointUrl = config.auctionEndpointUrl,
                bidResponseTimeoutMillis = adUnit.bidResponseTimeoutMillis,
                bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
                eventTelemetryTracker = eventTelemetryTracker,
                bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext)
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )

        // placementProvider is evaluated each time the provider builds a wrapper.
        // adapterLocalExtrasProvider is evaluated only when that wrapper invokes its
        // adapterFactory with a listener, so extras set after wrapping are still picked up.
        val adLoader = AdLoader(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            adapterProvider = { bidContext ->
                NativeAdapterWrapperImpl(
                    adFormat = adType.toCloudXAdFormat(),
                    adUnitId = bidContext.adUnitId,
                    networkName = bidContext.bid.networkNameRaw,
                    networkPlacement = bidContext.bid.networkPlacement,
                    revenue = bidContext.revenue,
                    placement = placementProvider(),
                    adLifecycleTracker = AdLifecycleTracker(
                        bidContext,
                        sessionMetricsTracker,
                        eventTelemetryTracker,
                        metricsTelemetryTracker,
                        realizedPriceFeed,
                    ),
                    auctionPayload = bidContext.auctionPayload,
                    bidPayload = bidContext.bidPayload,
                    arbiterAuctionPayload = bidContext.arbiterAuctionPayload,
                    arbiterBidPayload = bidContext.arbiterBidPayload,
                    adapterFactory = { listener ->
                        createAdapter(bidContext, adapterLocalExtrasProvider(), listener)
                    },
                )
            },
        )

        // The manager sees only the loader; auction and adapter creation stay behind it.
        return NativeManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
        )
    }

    /**
     * Picks the adapter from bid.adNetwork. For example, a CloudX bid with creativeType NATIVE
     * yields a CloudXRendererNativeAdapter. A CloudX bid with a null creativeType throws
     * IllegalArgumentException from requireNotNull, and one with any other type throws
     * IllegalStateException from check.
     */
    internal fun createAdapter(
        bidContext: BidContext,
        localExtras: Map<String, Any>,
        listener: CloudXNativeAdAdapterListener,
    ): CloudXNativeAdAdapter {
        val bid = bidContext.bid
        if (bid.adNetwork == AdNetwork.CloudX) {
            val creativeType = requireNotNull(bid.creativeType) {
                "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
            }
            check(creativeType == CreativeType.NATIVE) {
                "CloudX ${creativeType.name} creative on a native placement -- not renderable"
            }
            // Log lines from the renderer are tagged with this ad unit's id.
            val sdkLogger = CXLogger.forAdUnit("CloudXRendererNative", bidContext.adUnitId)
            // Renderer metrics carry the bid, auction id, the format name of AdType.Native and the
            // raw auction payload, so they can be tied back to this auction.
            val telemetry = MetricsRendererTelemetry(
                metricsTelemetryTracker = metricsTelemetryTracker,
                context = buildRendererTelemetryContext(
                    bid = bid,
                    auctionId = bidContext.auctionId,
                    adFormat = AdType.Native.name,
                    rawPayload = bidContext.auctionPayload,
                ),
            )
            // The renderer gets the bid's adm markup directly; no third-party adapter factory is
            // consulted for CloudX bids.
            return CloudXRendererNativeAdapter(
                context = appContext,
                adm = bid.adm,
                adListener = listener,
                logger = sdkLogger,
                telemetry = telemetry,
            )
        }
        // A network with no registered native factory fails here with IllegalStateException, whose
        // message names the network and the missing adapter module.
        val adapterFactory = adapterFactories.nativeAds[bid.adNetwork]
            ?: error(
                "No native ad adapter factory registered for '${bid.adNetwork.networkName}'. " +
                        "Ensure the ${bid.adNetwork.networkName} adapter module is included as a dependency " +
                        "and registers a native ad factory."
            )

        // Server extras come from the bid and local extras from the publisher's provider. The
        // component label is the network's string form followed by NativeAdapter.
        val adapterParams = AdapterParamsFactory.createNativeParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = localExtras,
            listener = listener,
            component = "${bidContext.bid.adNetwork}NativeAdapter",
        )

        // The network-specific factory builds the adapter from these params; the listener inside
        // them is the one passed in by the wrapper.
        return adapterFactory.create(adapterParams)
    }
}
