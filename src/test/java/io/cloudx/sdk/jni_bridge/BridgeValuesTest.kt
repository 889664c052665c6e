/*
 * Checks two bridge helpers. ExtraParameterJson.decode reads the value key of a JSON object into
 * nested Kotlin maps, lists and plain values. The position enums' fromString matches names
 * regardless of case, and when a name is unknown it falls back to a default and logs a warning
 * under the CloudX tag.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson
import io.cloudx.sdk.jni_bridge.internal.ExtraParameterJson.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BridgeValuesTest {

    @Test
    fun extraParametersAreDecodedNestedAndNullIsNotMissing() {
        val decoded = ExtraParameterJson.decode("""{"value":{"tags":["a",2,null,{"deep":true}],"n":null}}""")

        // Nested nulls survive, numbers stay Int, and the n key is kept with a null value.
        assertEquals(Result.Value(mapOf("tags" to listOf("a", 2, null, mapOf("deep" to true)), "n" to null)), decoded)
        // An explicit null value gives a Value, not Invalid; a missing key or broken JSON gives
        // Invalid.
        assertEquals(Result.Value(null), ExtraParameterJson.decode("""{"value":null}"""))
        assertEquals(Result.Invalid, ExtraParameterJson.decode("""{"other":1}"""))
        assertEquals(Result.Invalid, ExtraParameterJson.decode("{value"))
    }

    @Test
    fun positionsIgnoreCaseAndUnknownNamesFallBackWithAWarning() {
        assertEquals(AdViewPosition.TopRight, AdViewPosition.fromString("topright"))
        assertEquals(AdViewVerticalPosition.Right, AdViewVerticalPosition.fromString("RIGHT"))
        // Unknown names fall back to BottomCenter and Left, and each fallback is logged.
        assertEquals(AdViewPosition.BottomCenter, AdViewPosition.fromString("middle"))
        assertEquals(AdViewVerticalPosition.Left, AdViewVerticalPosition.fromString(""))
        val warnings = ShadowLog.getLogsForTag("CloudX").map { it.msg }
        assertTrue(warnings.any { it.startsWith("AdViewPosition: Invalid AdViewPosition: middle") })
        assertTrue(warnings.any { it.startsWith("AdViewVerticalPosition: Invalid AdViewVerticalPosition: .") })
    }
}
