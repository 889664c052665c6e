package io.cloudx.sdk.internal.ads.banner

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The banner's refresh timer. It counts while auto-refresh is on and the banner is visible (or always, with the
 * visibility check bypassed); pause stops it and turns auto-refresh off, resume goes on where it stopped.
 */
internal class AdViewSuspendableTimer(bannerVisibility: StateFlow<Boolean>, autoRefreshEnabled: Boolean) {
    private val enabled = MutableStateFlow(autoRefreshEnabled)
    private val bypassVisibility = MutableStateFlow(false)
    private val counting = combine(enabled, bannerVisibility, bypassVisibility) { on, visible, bypass -> on && (visible || bypass) }

    val isAutoRefreshEnabled: Boolean get() = enabled.value

    fun setBypassVisibilityCheck(bypass: Boolean) {
        bypassVisibility.value = bypass
    }

    fun pause() {
        enabled.value = false
    }

    fun resume() {
        enabled.value = true
    }

    fun destroy() = pause()

    /** Returns once the timer has counted [millis]. */
    suspend fun awaitTimeout(millis: Long) {
        var left = millis
        while (left > 0) {
            counting.first { it }
            val start = SystemClock.uptimeMillis()
            withTimeoutOrNull(left) { counting.first { !it } } ?: return
            left -= SystemClock.uptimeMillis() - start
        }
    }
}
