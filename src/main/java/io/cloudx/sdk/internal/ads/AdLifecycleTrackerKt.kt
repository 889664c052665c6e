@file:JvmName("AdLifecycleTrackerKt")

package io.cloudx.sdk.internal.ads

import android.os.Bundle

import io.cloudx.sdk.CloudXLogger

/**
 * "creative_id" wins over "creativeId"; a blank value counts as absent and falls through, giving
 * null when both are missing or blank.
 */
internal fun tryExtractCreativeId(extraInfo: Bundle): String? =
    extraInfo.getString("creative_id")?.takeIf { it.isNotBlank() }
        ?: extraInfo.getString("creativeId")?.takeIf { it.isNotBlank() }

/**
 * A missing key defaults to 0, which, like any unlisted value, maps to "undefined".
 */
internal fun toPrecisionToken(extraInfo: Bundle): String =
    when (extraInfo.getInt("precisionType", 0)) {
        3 -> "exact"
        2 -> "publisher_defined"
        1 -> "estimated"
        else -> "undefined"
    }

internal fun tryExtractIlrdRevenueUsd(extraInfo: Bundle, logger: CloudXLogger): Double? {
    if (!extraInfo.containsKey("valueMicros")) return null
    val micros = extraInfo.getLong("valueMicros")
    val currencyCode = extraInfo.getString("currencyCode")
    if (!currencyCode.isNullOrBlank() && currencyCode != "USD") {
        logger.w("ILRD currency $currencyCode != USD; using raw micros without conversion")
    }
    // Per-impression micros to currency units: 2_500 micros becomes 0.0025.
    return micros / 1_000_000.0
}
