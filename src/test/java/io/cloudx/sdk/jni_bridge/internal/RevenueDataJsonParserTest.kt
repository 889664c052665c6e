/*
 * Checks RevenueDataJsonParser.parse, which builds CloudXRevenueData from a JSON object. Platform,
 * revenue and adFormat are required, and if any of them is missing or unusable the result is null,
 * while a bad optional field is only dropped.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RevenueDataJsonParserTest {

    @Test
    fun aRecordIsParsed() {
        // Revenue given as text is parsed, adFormat is trimmed, and precision matches regardless
        // of case; the blank creativeId and the numeric countryCode are left out.
        val data = RevenueDataJsonParser.parse(
            """{"platform":"admob","revenue":"0.0125","adFormat":" banner ","currencyCode":"USD","precision":"Publisher_Defined",
                "networkName":"meta","adUnitId":"ca-1","creativeId":" ","countryCode":7,"userSegment":"whales"}"""
        )

        assertEquals(
            CloudXRevenueData(
                CloudXRevenuePlatform.ADMOB, 0.0125, "banner", currencyCode = "USD",
                precision = CloudXRevenuePrecision.PUBLISHER_DEFINED, networkName = "meta", adUnitId = "ca-1", userSegment = "whales",
            ),
            data,
        )
        // A platform name with no known match becomes a custom platform.
        assertEquals(CloudXRevenuePlatform.custom("Unity"), RevenueDataJsonParser.parse("""{"platform":"Unity","revenue":1,"adFormat":"x"}""")?.platform)
    }

    @Test
    fun badInputGivesNullButAnUnknownPrecisionOnlyDropsThePrecision() {
        assertNull(RevenueDataJsonParser.parse("""{"revenue":1,"adFormat":"x"}"""))
        assertNull(RevenueDataJsonParser.parse("""{"platform":"gam","revenue":null,"adFormat":"x"}"""))
        // NaN text is refused like any other non-number.
        assertNull(RevenueDataJsonParser.parse("""{"platform":"gam","revenue":"NaN","adFormat":"x"}"""))
        assertNull(RevenueDataJsonParser.parse("""{"platform":"gam","revenue":"lots","adFormat":"x"}"""))
        assertNull(RevenueDataJsonParser.parse("""{"platform":"gam","revenue":1,"adFormat":3}"""))
        // A top-level array gives null.
        assertNull(RevenueDataJsonParser.parse("[]"))

        // An unknown precision is dropped while the rest of the record is kept, and GAM matches
        // regardless of case.
        val data = RevenueDataJsonParser.parse("""{"platform":"GAM","revenue":2,"adFormat":"x","precision":"guessed"}""")
        assertEquals(CloudXRevenueData(CloudXRevenuePlatform.GAM, 2.0, "x"), data)
    }
}
