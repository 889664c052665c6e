/*
 * Converts a bridge string into Left or Right by matching names case-insensitively.
 */
package io.cloudx.sdk.jni_bridge

import io.cloudx.sdk.internal.CXLogger

internal enum class AdViewVerticalPosition {
    Left,
    Right;

    companion object {
        private val logger = CXLogger.forComponent("AdViewVerticalPosition")
        fun fromString(value: String): AdViewVerticalPosition {
            // Any other value, such as "left " with a trailing space, logs a warning that lists
            // both names and yields Left.
            return entries.find { it.name.equals(value, ignoreCase = true) }
                ?: run {
                    val validValues = entries.joinToString { it.name }
                    logger.w("Invalid AdViewVerticalPosition: $value. Falling back to Left. Valid values: $validValues")
                    Left
                }
        }
    }
}
