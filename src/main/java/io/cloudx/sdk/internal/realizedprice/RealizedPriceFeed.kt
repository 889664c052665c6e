package io.cloudx.sdk.internal.realizedprice

import java.util.concurrent.ConcurrentHashMap

/** The SDK-measured price of each Google line item (by its ad unit id): the latest impression's CPM in USD. */
internal class RealizedPriceFeed {
    data class RealizedPrice(val priceCpmUsd: Double, val precisionType: String)

    private val prices = ConcurrentHashMap<String, RealizedPrice>()

    fun storeRealized(adUnitId: String, priceCpmUsd: Double, precisionType: String) {
        prices[adUnitId] = RealizedPrice(priceCpmUsd, precisionType)
    }

    fun realizedPrice(adUnitId: String): RealizedPrice? = prices[adUnitId]
}
