package io.cloudx.sdk.internal.connector

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.internal.CXLogger

internal object AdRevenueDispatcher {
    private val logger = CXLogger.forComponent("AdRevenueDispatcher")

    /** Tells [listener] of the revenue of an impression of [ad]. */
    fun dispatch(ad: CloudXAd, listener: CloudXAdRevenueListener?) {
        logger.d("${ad.revenuePerImpressionUSD} USD from ${ad.networkName} on ${ad.adUnitId}")
        listener?.onAdRevenuePaid(ad)
    }
}
