package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.common.service.TimeProviderService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/** Counts of this session (since it was made): impressions by ad type, clicks by auction, the first impression's time. */
internal class SessionMetricsTracker(private val timeProvider: TimeProviderService = TimeProviderService()) {
    private val sessionStartMs = timeProvider.uptimeMillis()
    private val firstImpressionRecorded = AtomicBoolean(false)
    private val impressionCounts = ConcurrentHashMap<AdType, Int>()
    private val clickCounts = ConcurrentHashMap<String, Int>()

    val impressions: Map<AdType, Int> get() = impressionCounts

    fun recordImpression(adType: AdType) {
        impressionCounts.merge(adType, 1, Int::plus)
    }

    /** The time from the session's start to its first impression, on that impression only; null after. */
    fun maybeRecordFirstImpression(): Long? =
        if (firstImpressionRecorded.compareAndSet(false, true)) timeProvider.uptimeMillis() - sessionStartMs else null

    fun incrementAndGetClickCount(auctionId: String): Int = clickCounts.merge(auctionId, 1, Int::plus)!!
}
