/*
 * The publisher-facing view of a loaded ad, with the enum of ad formats and the reward a viewer
 * earns.
 */
package io.cloudx.sdk

/** A loaded ad as the publisher sees it. */
interface CloudXAd {
    val adFormat: CloudXAdFormat
    val adUnitId: String
    val placement: String?
    val networkName: String
    val networkPlacement: String?
    val revenuePerImpressionUSD: Double
    val adValues: Map<String, String>
}

enum class CloudXAdFormat { BANNER, MREC, INTERSTITIAL, APP_OPEN, REWARDED, NATIVE }

data class CloudXReward(val amount: Int, val label: String)
