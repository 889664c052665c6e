/*
 * Lets an interstitial adapter stand in for an app-open one. InterstitialBackedAppOpenAdapter
 * forwards every call and both thread requirements to the interstitial adapter it holds.
 * asInterstitialAdapterListener turns an app-open listener into one an interstitial adapter can be
 * built with. FailedInterstitialAdapter fills the interstitial slot where no adapter exists, and
 * answers both load and show with its error through the given listener.
 */
package io.cloudx.sdk.internal.ads.fullscreen.appopen

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXAppOpenAdapter
import io.cloudx.sdk.adapter.CloudXAppOpenAdapterListener
import io.cloudx.sdk.adapter.CloudXFullscreenAdapterListener
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener

/** An interstitial adapter serving an app-open ad unit; it reports through [asInterstitialAdapterListener]. */
internal class InterstitialBackedAppOpenAdapter(private val interstitialAdapter: CloudXInterstitialAdapter) : CloudXAppOpenAdapter() {
    /**
     * Thread requirements are read from the wrapped adapter on each access, so a caller follows
     * the interstitial adapter's needs for loads and shows.
     */
    override val loadThreadRequirement get() = interstitialAdapter.loadThreadRequirement
    override val showThreadRequirement get() = interstitialAdapter.showThreadRequirement

    override fun load(params: CloudXAdapterLoadParams) = interstitialAdapter.load(params)
    override fun show(params: CloudXAdapterShowParams) = interstitialAdapter.show(params)
    override fun isAdReady() = interstitialAdapter.isAdReady()
    override fun destroy() = interstitialAdapter.destroy()
}

/** The interstitial adapter's events, passed on as the app-open [listener]'s. */
internal fun asInterstitialAdapterListener(listener: CloudXAppOpenAdapterListener): CloudXInterstitialAdapterListener =
    object : CloudXInterstitialAdapterListener, CloudXFullscreenAdapterListener by listener {}

/** Stands where no adapter can be built: its load reports [error]. */
internal class FailedInterstitialAdapter(
    private val listener: CloudXInterstitialAdapterListener,
    private val error: CloudXError,
) : CloudXInterstitialAdapter() {
    /**
     * Load and show both call onAdError directly on the calling thread, so a caller gets an error
     * callback rather than a silent no-op.
     */
    override fun load(params: CloudXAdapterLoadParams) = listener.onAdError(error)
    override fun show(params: CloudXAdapterShowParams) = listener.onAdError(error)
    /**
     * It is never ready, and destroy has nothing to release.
     */
    override fun isAdReady() = false
    override fun destroy() = Unit
}
