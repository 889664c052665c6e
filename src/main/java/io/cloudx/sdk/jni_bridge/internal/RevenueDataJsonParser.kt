/*
 * Turns a JSON string into CloudXRevenueData, returning null and logging a warning whenever the
 * input cannot be used. parse builds the JSONObject and hands it to parseObject. parseObject
 * checks the required platform, revenue and adFormat fields, then fills the optional fields
 * through the builder. The string helpers read only trimmed, non-blank string values, so wrong
 * types and whitespace count as absent.
 */
package io.cloudx.sdk.jni_bridge.internal

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import io.cloudx.sdk.internal.CXLogger
import org.json.JSONObject

internal object RevenueDataJsonParser {

    private val logger: CloudXLogger = CXLogger.forComponent("RevenueDataJsonParser")

    /**
     * Any exception, such as malformed JSON or a revenue that getDouble cannot read as a number,
     * is caught here and becomes null.
     */
    internal fun parse(json: String): CloudXRevenueData? = try {
        parseObject(JSONObject(json))
    } catch (exception: Exception) {
        logger.w("reportRevenueData: failed to parse JSON: ${exception.message}")
        null
    }

    private fun parseObject(obj: JSONObject): CloudXRevenueData? {
        val platformName = obj.requiredString("platform") ?: return invalid("missing platform")
        val platform = parsePlatform(platformName)
        if (!obj.has("revenue") || obj.isNull("revenue")) return invalid("missing revenue")
        val revenue = obj.getDouble("revenue")
        // Rejects NaN and infinite values, so only a finite amount reaches the builder.
        if (!revenue.isFinite()) return invalid("non-finite revenue")
        val adFormat = obj.requiredString("adFormat") ?: return invalid("missing adFormat")
        // An unknown precision is logged and dropped to null rather than failing the whole record.
        val precision = parseNullablePrecision(obj)
        return CloudXRevenueData.builder(platform, revenue, adFormat)
            .currencyCode(obj.optionalString("currencyCode"))
            .precision(precision)
            .networkName(obj.optionalString("networkName"))
            .adUnitId(obj.optionalString("adUnitId"))
            .thirdPartyAdPlacementId(obj.optionalString("thirdPartyAdPlacementId"))
            .creativeId(obj.optionalString("creativeId"))
            .networkPlacement(obj.optionalString("networkPlacement"))
            .countryCode(obj.optionalString("countryCode"))
            .userSegment(obj.optionalString("userSegment"))
            .build()
    }

    /**
     * Known names match ignoring case, so "admob" gives ADMOB; any other name, already trimmed,
     * becomes a custom platform.
     */
    private fun parsePlatform(name: String): CloudXRevenuePlatform = when {
        name.equals("AdMob", ignoreCase = true) -> CloudXRevenuePlatform.ADMOB
        name.equals("GAM", ignoreCase = true) -> CloudXRevenuePlatform.GAM
        name.equals("InMobi", ignoreCase = true) -> CloudXRevenuePlatform.INMOBI
        name.equals("TopOn", ignoreCase = true) -> CloudXRevenuePlatform.TOPON
        else -> CloudXRevenuePlatform.custom(name)
    }

    private fun parseNullablePrecision(obj: JSONObject): CloudXRevenuePrecision? {
        val precision = obj.optionalString("precision") ?: return null
        // Lowercasing makes "EXACT" and "Exact" both map to EXACT.
        return when (precision.lowercase()) {
            "undefined" -> CloudXRevenuePrecision.UNDEFINED
            "estimated" -> CloudXRevenuePrecision.ESTIMATED
            "publisher_defined" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
            "exact" -> CloudXRevenuePrecision.EXACT
            else -> {
                logger.w("reportRevenueData: ignoring unknown precision=$precision")
                null
            }
        }
    }

    /**
     * A value that is not a JSON string, such as 5 or true, yields null, as does "  " after
     * trimming.
     */
    private fun JSONObject.requiredString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = (opt(key) as? String)?.trim() ?: return null
        return value.takeIf { it.isNotBlank() }
    }

    private fun JSONObject.optionalString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        val value = (opt(key) as? String)?.trim() ?: return null
        return value.takeIf { it.isNotBlank() }
    }

    /**
     * Returning Nothing? lets a call sit after ?: in a function that returns CloudXRevenueData?,
     * logging the reason and yielding null.
     */
    private fun invalid(message: String): Nothing? {
        logger.w("reportRevenueData: $message")
        return null
    }
}
