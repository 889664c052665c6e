/*
 * Checks ArbiterBidJsonParser.parse, which turns a JSON array into CloudXArbiterBid values. The
 * platform field picks the subtype whatever its case, and each subtype reads its own fields. A bad
 * entry is dropped on its own while the rest survive, and input that is not a JSON array gives an
 * empty list.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPrecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArbiterBidJsonParserTest {

    @Test
    fun eachPlatformBecomesABidWhateverItsCase() {
        val bids = ArbiterBidJsonParser.parse(
            """[
            {"platform":"cloudx","adFormat":"Interstitial","adUnitId":"u1","networkName":"net","revenue":0.5,
             "adValues":{"k":"v","n":1.5," ":"blank key","nul":null,"empty":" "}},
            {"platform":"LevelPlay","networkName":"ironsource","revenue":0.3,"precision":"BID","extras":{"a":"b"}},
            {"platform":"PubMatic","price":0.2,"partnerName":""},
            {"platform":"custom","platformName":"Max","networkName":"n","revenuePerImpressionUSD":0.1,"precision":"Exact"},
            {"platform":"admob","adUnitId":"ca-1","manualRevenuePerImpressionUSD":null},
            {"platform":"gam","adUnitId":"/1/gam","networkName":"g","manualRevenuePerImpressionUSD":0.7}
            ]"""
        )

        val cloudX = (bids[0] as CloudXArbiterBid.CloudX).ad
        assertEquals(CloudXAdFormat.INTERSTITIAL, cloudX.adFormat)
        assertEquals(listOf("u1", "net", null), listOf(cloudX.adUnitId, cloudX.networkName, cloudX.placement))
        // adValues keeps values as text, so the number 1.5 becomes the string 1.5; the blank key,
        // the null value and the blank value are dropped.
        assertEquals(mapOf("k" to "v", "n" to "1.5"), cloudX.adValues)
        // LevelPlay keeps precision as the raw string and carries its extras.
        assertEquals(CloudXArbiterBid.LevelPlay("ironsource", 0.3, "BID", mapOf("a" to "b")), bids[1])
        // An empty partnerName becomes null.
        assertEquals(CloudXArbiterBid.PubMatic(0.2, null, emptyMap()), bids[2])
        // Custom precision is matched to the enum regardless of case.
        assertEquals(CloudXArbiterBid.Custom("Max", "n", 0.1, CloudXArbiterPrecision.EXACT, emptyMap()), bids[3])
        // AdMob's network name defaults to admob, and a null manual revenue stays null.
        assertEquals(CloudXArbiterBid.AdMob("ca-1", "admob", null, emptyMap()), bids[4])
        assertEquals(CloudXArbiterBid.Gam("/1/gam", "g", 0.7, emptyMap()), bids[5])
    }

    @Test
    fun brokenEntriesAreDroppedAndABadDocumentGivesNothing() {
        val bids = ArbiterBidJsonParser.parse(
            """[
            {"platform":"levelplay","networkName":"x","precision":"BID"},
            {"platform":"pubmatic","price":0.4},
            7,
            {"platform":"unknown","price":1},
            {"platform":"custom","platformName":" ","networkName":"n","revenuePerImpressionUSD":0.1,"precision":"exact"},
            {"platform":"custom","platformName":"Max","networkName":"n","revenuePerImpressionUSD":0.1,"precision":"roughly"},
            {"platform":"cloudx","adFormat":"video","adUnitId":"u","networkName":"n","revenue":1},
            {"platform":"gam","adUnitId":" "},
            {"platform":"admob","adUnitId":"ca-2"}
            ]"""
        )

        // Only these two survive. The dropped entries are LevelPlay without revenue, the bare
        // number, the unknown platform, Custom with a blank platformName or an unknown precision,
        // CloudX with an unknown ad format, and Gam with a blank ad unit id.
        assertEquals(listOf(CloudXArbiterBid.PubMatic(0.4, null, emptyMap()), CloudXArbiterBid.AdMob("ca-2", "admob", null, emptyMap())), bids)
        // A single object instead of an array gives nothing, and so does text that is not JSON.
        assertTrue(ArbiterBidJsonParser.parse("""{"platform":"pubmatic"}""").isEmpty())
        assertTrue(ArbiterBidJsonParser.parse("not json").isEmpty())
    }
}
