/*
 * Converts a position string from the bridge into one of nine ad view placements by matching enum
 * names case-insensitively.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

internal enum class AdViewPosition {
    TopLeft,
    TopCenter,
    TopRight,
    CenterLeft,
    Centered,
    CenterRight,
    BottomLeft,
    BottomCenter,
    BottomRight;

    companion object {
        private val logger = CXLogger.forComponent("AdViewPosition")
        fun fromString(value: String): AdViewPosition {
            // Example: "topleft" gives TopLeft, while "middle" or an empty string logs the valid
            // names and gives BottomCenter.
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: run {
                    val validValues = entries.joinToString { it.name }
                    logger.w("Invalid AdViewPosition: $value. Falling back to BottomCenter. Valid values: $validValues")
                    BottomCenter
                }
        }
    }
}
