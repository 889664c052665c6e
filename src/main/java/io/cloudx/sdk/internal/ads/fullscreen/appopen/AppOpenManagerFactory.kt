/*
 * Builds an AppOpenManager for one app-open ad unit by chaining three parts: an auction
 * coordinator, an ad loader and the manager. The auction coordinator sends bid requests through a
 * BidApi that is set up with the unit's timeout and retry limits. For each bid, the loader's
 * provider creates a fresh lifecycle tracker and a wrapper, and the wrapper is given a lambda that
 * builds its adapter through createAdapter. createAdapter prefers the network's app-open factory.
 * Otherwise it falls back to an interstitial adapter presented as app-open: CloudX bids go to the
 * internal renderer, and networks with no factory at all get a failing adapter.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.toCloudXError
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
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
import io.cloudx.sdk.internal.config.isPostBidEnabledFor
import io.cloudx.sdk.internal.initialization.AdapterFactories
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.realizedprice.RealizedPriceFeed
import io.cloudx.sdk.internal.renderer.MetricsRendererTelemetry
import io.cloudx.sdk.internal.renderer.buildRendererTelemetryContext
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker

/** Wires [AppOpenManager] from shared deps and the per-ad-unit config. */
internal class AppOpenManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val neftaService: CXNeftaService? = null,
) {

    /**
     * Only the application context is kept, so the factory holds no reference to an Activity
     * passed in. The BidApi, all adapter params and the renderer below all use this context.
     */
    private val appContext = context.applicationContext

    /**
     * Each call builds a new coordinator, loader and manager, and nothing is cached per ad unit.
     * Calling this twice for the same unit therefore yields two managers with separate
     * coordinators.
     */
    fun createAppOpenManager(
        adUnit: Config.AdUnit.AppOpen,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ): AppOpenManager {

        // This one value is shared by the coordinator and the loader, and its name is also reused
        // in renderer telemetry.
        val adType = AdType.AppOpen

        // The arbiter and post-bid switches are read from the global config for this unit.
        // Timeouts and retry counts come directly from the ad unit. A new bid-response override
        // loader is created for every coordinator.
        val auctionCoordinator = AuctionCoordinator(
            appKey = appKey,
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            adType = adType,
            bidSignalsProvider = bidSignalsProvider,
            pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
            neftaService = neftaService,
            arbiterEnabled = config.isArbiterEnabledFor(adUnit),
            bidApi = BidApi(
                context = appContext,
                auctionEndpointUrl = config.auctionEndpointUrl,
                bidResponseTimeoutMillis = adUnit.bidResponseTimeoutMillis,
                bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
                eventTelemetryTracker = eventTelemetryTracker,
                bidResponseOverrideLoader = BidResponseOverrideLoaderFactory.create(appContext),
            ),
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
        )

        // adapterProvider runs once per winning bid, so each wrapper gets its own AdLifecycleTracker.
        val adLoader = AdLoader<AppOpenAdapterWrapper>(
            adUnitId = adUnit.id,
            adUnitName = adUnit.name,
            auctionCoordinator = auctionCoordinator,
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = adType,
            adapterProvider = { bidContext ->
                val adLifecycleTracker = AdLifecycleTracker(
                    bidContext,
                    sessionMetricsTracker,
                    eventTelemetryTracker,
                    metricsTelemetryTracker,
                    realizedPriceFeed,
                )

                AppOpenAdapterWrapperImpl(
                    adUnitId = bidContext.adUnitId,
                    networkName = bidContext.bid.networkNameRaw,
                    networkPlacement = bidContext.bid.networkPlacement,
                    revenue = bidContext.revenue,
                    adLifecycleTracker = adLifecycleTracker,
                    auctionPayload = bidContext.auctionPayload,
                    bidPayload = bidContext.bidPayload,
                    arbiterAuctionPayload = bidContext.arbiterAuctionPayload,
                    arbiterBidPayload = bidContext.arbiterBidPayload,
                    createAppOpenAdapter = { listener ->
                        createAdapter(bidContext, adUnit.name, listener)
                    }
                )
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit),
        )

        // The unit's own show-confirmation timeout replaces the FullscreenAdManager default.
        return AppOpenManager(
            adUnitId = adUnit.id,
            adLoader = adLoader,
            showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis,
        )
    }

    /**
     * Per-bid adapter creation. Uses the network's app-open adapter when one is registered;
     * otherwise wraps an interstitial adapter in [InterstitialBackedAppOpenAdapter].
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXAppOpenAdapterListener,
    ): CloudXAppOpenAdapter {
        // The lookup uses the bid's network, and a missing entry yields null, which sends the
        // request down the fallback path. For a CloudX bid the app-open factory is ignored even if
        // one is registered. A network that has only an interstitial factory uses that factory.
        val appOpenFactory = adapterFactories.appOpens[bidContext.bid.adNetwork]
        // CloudX bids, and networks without an app-open factory, fall back to an interstitial adapter.
        if (bidContext.bid.adNetwork == AdNetwork.CloudX || appOpenFactory == null) {
            // The app-open listener is converted into the interstitial listener type that the
            // interstitial path requires, so both paths report to the same wrapper listener.
            val interstitialAdapter = createInterstitialAdapter(
                bidContext,
                adUnitName,
                asInterstitialAdapterListener(listener),
            )
            // Callers receive a CloudXAppOpenAdapter on both paths, whether it comes from a native
            // factory or from an interstitial.
            return InterstitialBackedAppOpenAdapter(interstitialAdapter)
        }

        // Local extras are always empty, so only the server extras from the bid reach the adapter.
        // The component name is the network's toString value plus a suffix; for example, a network
        // whose toString is X gives XAppOpenAdapter.
        val adapterParams = AdapterParamsFactory.createAppOpenParams(
            context = appContext,
            adUnitId = bidContext.adUnitId,
            adm = bidContext.bid.adm,
            serverExtras = bidContext.bid.adapterExtras,
            localExtras = emptyMap(),
            listener = listener,
            component = bidContext.bid.adNetwork.toString() + "AppOpenAdapter"
        )

        // This line is reached only for a non-CloudX network that has a registered app-open
        // factory.
        return appOpenFactory.create(adapterParams)
    }

    /**
     * CloudX bids use the internal renderer; other networks use their interstitial adapter
     * factory, or a failing adapter when none is registered.
     */
    private fun createInterstitialAdapter(
        bidContext: BidContext,
        adUnitName: String,
        listener: CloudXInterstitialAdapterListener,
    ): CloudXInterstitialAdapter {
        // This method is called only from the fallback in createAdapter. That means it receives
        // every CloudX bid, plus any other network that lacks an app-open factory.
        return if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // A CloudX bid must have a creativeType, and requireNotNull throws
            // IllegalArgumentException when it is null instead of returning a failed adapter. The
            // telemetry context is built from the bid, the auction id, the AppOpen type name and
            // the auction payload. The bid id is passed as the highlight signal.
            adapterFactories.renderer.interstitial.create(
                context = appContext,
                adm = bidContext.bid.adm,
                listener = listener,
                creativeType = requireNotNull(bidContext.bid.creativeType) {
                    "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse"
                },
                playerConfig = bidContext.bid.playerConfig,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(
                        bidContext.bid,
                        bidContext.auctionId,
                        AdType.AppOpen.name,
                        bidContext.auctionPayload,
                    ),
                ),
                highlightSignal = bidContext.bid.id,
                adomain = bidContext.bid.adomain,
            )
        } else {
            // These parameters mirror the app-open path, using the same adm, server extras and
            // empty local extras, but with the InterstitialAdapter component suffix.
            val interstitialParams = AdapterParamsFactory.createInterstitialParams(
                context = appContext,
                adUnitId = bidContext.adUnitId,
                adm = bidContext.bid.adm,
                serverExtras = bidContext.bid.adapterExtras,
                localExtras = emptyMap(),
                listener = listener,
                component = bidContext.bid.adNetwork.toString() + "InterstitialAdapter",
            )
            // If the network has no interstitial factory either, the method returns a
            // FailedInterstitialAdapter instead of throwing. That adapter holds the listener and
            // an INTERNAL_ERROR that names the network.
            adapterFactories.interstitials[bidContext.bid.adNetwork]?.create(interstitialParams)
                ?: FailedInterstitialAdapter(
                    listener,
                    CloudXErrorCode.INTERNAL_ERROR.toCloudXError("No app-open or interstitial adapter for network ${bidContext.bid.adNetwork.networkName}"),
                )
        }
    }
}
