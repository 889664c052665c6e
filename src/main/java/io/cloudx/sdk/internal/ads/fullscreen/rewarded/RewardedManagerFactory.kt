/*
 * Builds the rewarded-ad object graph for each configured ad unit. A RewardedManager wraps an
 * AdLoader, which runs an AuctionCoordinator backed by its own BidApi and turns each winning bid
 * context into a RewardedAdapterWrapperImpl. The factory holds the shared trackers, the bid
 * signals provider and the optional realized-price feed and Nefta service, and passes them into
 * every manager it builds. Adapter creation is deferred: the wrapper gets a lambda and calls it
 * with its own listener, and that call reaches createAdapter. createAdapter sends CloudX bids to
 * the built-in renderer and sends all other networks to their registered factory.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.content.Context
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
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

/**
 * The context is not kept as a field; only its application context is stored. realizedPriceFeed
 * and neftaService default to null. That null is passed unchanged to each AdLifecycleTracker and
 * AuctionCoordinator, so whether those features run depends on the caller wiring them in.
 */
internal class RewardedManagerFactory(
    context: Context,
    private val appKey: String,
    private val config: Config,
    private val adapterFactories: AdapterFactories,
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val bidSignalsProvider: BidSignalsProvider,
    private val realizedPriceFeed: RealizedPriceFeed? = null,
    private val neftaService: CXNeftaService? = null
) {
    /**
     * Only the application context is kept. It goes to BidApi, the bid-response override loader
     * and every adapter, so none of them hold the Context that was passed in, such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Each call builds its own AuctionCoordinator and BidApi, using this ad unit's bid timeout,
     * retry count, adapter load timeout and show confirmation timeout. A new wrapper and
     * AdLifecycleTracker are created for every bid context the loader hands to adapterProvider.
     * The network adapter itself is only created once the wrapper supplies its listener through
     * createRewardedAdapter.
     */
    fun createRewardedManager(
        adUnit: Config.AdUnit.Rewarded,
        pubBidRequestExtrasProvider: () -> Map<String, Any>,
    ) = RewardedManager(
        adUnit.id,
        adLoader = AdLoader(
            adUnit.id,
            adUnit.name,
            auctionCoordinator = AuctionCoordinator(
                appKey = appKey,
                adUnitId = adUnit.id,
                adUnitName = adUnit.name,
                adType = AdType.Rewarded,
                bidSignalsProvider = bidSignalsProvider,
                pubBidRequestExtrasProvider = pubBidRequestExtrasProvider,
                neftaService = neftaService,
                arbiterEnabled = config.isArbiterEnabledFor(adUnit),
                BidApi(
                    appContext,
                    auctionEndpointUrl = config.auctionEndpointUrl,
                    bidResponseTimeoutMillis = adUnit.bidResponseTimeoutMillis,
                    bidRequestMaxRetries = adUnit.bidRequestMaxRetries,
                    eventTelemetryTracker,
                    BidResponseOverrideLoaderFactory.create(appContext)
                ),
                eventTelemetryTracker,
                metricsTelemetryTracker
            ),
            adapterLoadTimeoutMillis = adUnit.adapterLoadTimeoutMillis,
            eventTelemetryTracker = eventTelemetryTracker,
            metricsTelemetryTracker = metricsTelemetryTracker,
            adType = AdType.Rewarded,
            adapterProvider = { bidContext ->
                RewardedAdapterWrapperImpl(
                    adUnitId = bidContext.adUnitId,
                    networkName = bidContext.bid.networkNameRaw,
                    networkPlacement = bidContext.bid.networkPlacement,
                    revenue = bidContext.revenue,
                    adLifecycleTracker = AdLifecycleTracker(
                        bidContext,
                        sessionMetricsTracker,
                        eventTelemetryTracker,
                        metricsTelemetryTracker,
                        realizedPriceFeed
                    ),
                    auctionPayload = bidContext.auctionPayload,
                    bidPayload = bidContext.bidPayload,
                    arbiterAuctionPayload = bidContext.arbiterAuctionPayload,
                    arbiterBidPayload = bidContext.arbiterBidPayload,
                    createRewardedAdapter = { cloudxListener ->
                        createAdapter(
                            bidContext,
                            adUnit.name,
                            adUnit.reward,
                            cloudxListener
                        )
                    }
                )
            },
            isPostBidEnabled = config.isPostBidEnabledFor(adUnit)
        ),
        showConfirmationTimeoutMs = adUnit.showConfirmationTimeoutMillis,
    )

    /**
     * This runs once for each wrapper, at the point the wrapper supplies its listener. The reward
     * always comes from the ad unit's config, never from the bid. Both branches return an adapter
     * that reports back through the same cloudxListener. The wrapper therefore sees the same
     * callbacks whichever network won.
     */
    private fun createAdapter(
        bidContext: BidContext,
        adUnitName: String,
        reward: io.cloudx.sdk.CloudXReward,
        cloudxListener: CloudXRewardedAdapterListener
    ): CloudXRewardedAdapter {
        // CloudX bids go to the built-in renderer; other networks use their registered adapter factories
        return if (bidContext.bid.adNetwork == AdNetwork.CloudX) {
            // A null creativeType makes requireNotNull throw IllegalArgumentException, and the
            // renderer is never reached. Renderer telemetry is tagged with the bid, the auction
            // id, the "Rewarded" type name and the auction payload. The winning bid id is passed
            // as highlightSignal.
            adapterFactories.renderer.rewarded.create(
                context = appContext,
                adm = bidContext.bid.adm,
                reward = reward,
                listener = cloudxListener,
                creativeType = requireNotNull(bidContext.bid.creativeType) { "CloudX bid missing creativeType -- should be filtered in jsonToBidResponse" },
                playerConfig = bidContext.bid.playerConfig,
                telemetry = MetricsRendererTelemetry(
                    metricsTelemetryTracker,
                    buildRendererTelemetryContext(bidContext.bid, bidContext.auctionId, AdType.Rewarded.name, bidContext.auctionPayload)
                ),
                highlightSignal = bidContext.bid.id,
                adomain = bidContext.bid.adomain
            )
        } else {
            // The factory lookup is keyed by the bid's adNetwork. If no factory is registered for
            // that network, !! throws NullPointerException, and no adapter is built for this bid.
            // Bid-level adapterExtras are forwarded, and the other extras map is always empty
            // here. The adapter's name is the network's string form with "RewardedAdapter"
            // appended.
            adapterFactories.rewardedAds.get(bidContext.bid.adNetwork)!!.create(
                AdapterParamsFactory.createRewardedParams(
                    appContext,
                    bidContext.adUnitId,
                    bidContext.bid.adm,
                    bidContext.bid.adapterExtras,
                    emptyMap(),
                    reward,
                    cloudxListener,
                    "${bidContext.bid.adNetwork}RewardedAdapter"
                )
            )
        }
    }
}
