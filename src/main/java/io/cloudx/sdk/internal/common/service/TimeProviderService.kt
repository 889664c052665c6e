/*
 * Gives milliseconds since boot, not counting deep sleep, from SystemClock.
 */
package io.cloudx.sdk.internal.common.service

import android.os.SystemClock

internal class TimeProviderService {
    fun uptimeMillis(): Long = SystemClock.uptimeMillis()
}
