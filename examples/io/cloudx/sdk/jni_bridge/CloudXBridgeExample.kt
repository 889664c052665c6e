/*
 * Feeds the bridge's parsers sample JSON and names and prints what they return, then shows a load
 * that is asked for before init ends. The arbiter bid array holds one entry per platform shape,
 * plus one levelplay entry with no revenue. Revenue data, a nested extra parameter and
 * screen-position names follow. Last, resolveQueuedLoad runs twice while init is still
 * Initializing: once init ends in success, once in failure.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.resolveQueuedLoad
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.jni_bridge.internal.ArbiterBidJsonParser
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.RevenueDataJsonParser
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The game engine bridge's part: JSON and names to the parsers, a load queued until init ends. */
@RunWith(RobolectricTestRunner::class)
class CloudXBridgeExample {

    @Test
    fun run() {
        val bids = ArbiterBidJsonParser.parse(
            """[
            {"platform":"CLOUDX","adFormat":"rewarded","adUnitId":"rw-1","placement":"level_end","networkName":"cloudx",
             "revenue":0.012,"adValues":{"auction":"a-17"}},
            {"platform":"levelplay","networkName":"ironsource","revenue":0.009,"precision":"BID","extras":{"instance":"7"}},
            {"platform":"pubmatic","price":0.011},
            {"platform":"custom","platformName":"Max","networkName":"applovin","revenuePerImpressionUSD":0.008,"precision":"estimated"},
            {"platform":"admob","adUnitId":"ca-app-pub-1/2","manualRevenuePerImpressionUSD":0.01},
            {"platform":"gam","adUnitId":"/6499/interstitial"},
            {"platform":"levelplay","networkName":"broken"}
            ]"""
        )
        for (bid in bids) {
            // Only CloudX bids are unpacked. The other bids are data classes whose toString
            // already lists their fields, while the ad inside a CloudX bid is an interface that
            // declares no toString.
            val ad = (bid as? CloudXArbiterBid.CloudX)?.ad
            println("arbiter bid: " + (ad?.run { "CloudX($adFormat $adUnitId $placement $networkName $revenuePerImpressionUSD $adValues)" } ?: bid))
        }

        println("revenue data: " + RevenueDataJsonParser.parse(
            """{"platform":"AdMob","revenue":0.0042,"adFormat":"BANNER","currencyCode":"USD","precision":"exact","countryCode":"DE"}"""
        ))
        println("extra parameter: " + ExtraParameterJson.decode("""{"value":{"user":{"level":12,"tags":["vip",true,null]},"ids":[[1,2],[3]]}}"""))
        println("positions: topleft -> ${AdViewPosition.fromString("topleft")}, upside-down -> ${AdViewPosition.fromString("upside-down")}, " +
            "right -> ${AdViewVerticalPosition.fromString("right")}")

        // Its formattedMessage is "INTERNAL_ERROR: no network", because toCloudXError keeps the
        // message it is given.
        val failedInit = InitializationState.Failed(CloudXErrorCode.INTERNAL_ERROR.toCloudXError("no network"))
        // runBlocking returns only after initJob finishes, so each run ends with the state set to
        // its outcome.
        for (outcome in listOf(InitializationState.Initialized, failedInit)) runBlocking {
            val state = MutableStateFlow<InitializationState>(InitializationState.Initializing)
            // On runBlocking's single thread this job starts only once the caller suspends, so the
            // state is still Initializing when resolveQueuedLoad is called.
            val initJob = launch {
                delay(50)
                state.value = outcome
            }
            println("queued load, init state Initializing, then $outcome:")
            // The providers return a fixed manager name, no ad unit error and a unit that isn't
            // destroyed, so the init outcome is the only input that differs between the two runs.
            resolveQueuedLoad(
                state, initJob,
                managerProvider = { "interstitial manager" },
                adUnitErrorProvider = { null },
                isDestroyed = { false },
                onLoad = { println("  loads through the $it") },
                onLoadFailed = { println("  load failed: ${it.formattedMessage}") },
                onManagerUnavailable = { println("  no manager") },
                logger = CXLogger.forComponent("Bridge"),
            )
        }
    }
}
