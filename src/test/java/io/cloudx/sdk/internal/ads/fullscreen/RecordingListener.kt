/*
 * Turns every fullscreen listener callback into a short string and appends it to a list the test
 * owns, so a test can assert the exact order of callbacks across load, show and reward. One
 * instance serves interstitial, rewarded and app-open units alike.
 */
package io.cloudx.sdk.internal.ads.fullscreen

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAppOpenListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener

/** A fullscreen ad unit's listener that writes each callback into [calls]. */
internal class RecordingListener(private val calls: MutableList<String>) : CloudXInterstitialListener, CloudXRewardedListener, CloudXAppOpenListener {
    /**
     * Revenue here is per impression, so in these tests a 1.0 bid shows as 0.001.
     */
    override fun onAdLoaded(ad: CloudXAd) { calls += "loaded ${ad.networkName} ${ad.revenuePerImpressionUSD}" }
    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { calls += "load failed ${error.code}" }
    override fun onAdDisplayed(ad: CloudXAd) { calls += "displayed ${ad.placement}" }
    override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { calls += "display failed ${error.code}" }
    override fun onAdHidden(ad: CloudXAd) { calls += "hidden" }
    override fun onAdClicked(ad: CloudXAd) { calls += "clicked" }
    override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { calls += "rewarded ${reward.amount} ${reward.label}" }
}
