package io.cloudx.adapter.googlewaterfall

import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import io.cloudx.adapter.googlecommon.PlacementConfig
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps one loaded Google ad per waterfall placement: [start] loads them all, [pollForShow] hands a placement's ad
 * over and loads its next. A placement of a format without a loader is skipped.
 */
internal class GoogleWaterfallPreloader(
    private val context: Context,
    private val placements: List<PlacementConfig>,
    private val logger: CloudXLogger,
) {
    private val ready = ConcurrentHashMap<String, Any>()
    private val loading = ConcurrentHashMap.newKeySet<String>()

    // Per format: load the ad unit's ad, then hand it (null: none) to the callback.
    private val loaders: Map<String, (String, (Any?) -> Unit) -> Unit> = mapOf(
        "interstitial" to ::loadInterstitial,
        "native" to ::loadNative,
    )

    fun start() = placements.forEach(::preload)

    /** The placement's loaded ad, or null; either way the placement loads its next. */
    fun pollForShow(adUnitId: String): Any? {
        val ad = ready.remove(adUnitId)
        placements.firstOrNull { it.adUnitId == adUnitId }?.let(::preload)
        return ad
    }

    private fun preload(placement: PlacementConfig) {
        val loader = loaders[placement.format] ?: return logger.w("No loader for ${placement.format} placement ${placement.adUnitId}")
        if (ready.containsKey(placement.adUnitId) || !loading.add(placement.adUnitId)) return
        loader(placement.adUnitId) { ad ->
            if (ad != null) ready[placement.adUnitId] = ad
            loading.remove(placement.adUnitId)
        }
    }

    private fun loadInterstitial(adUnitId: String, done: (Any?) -> Unit) =
        InterstitialAd.load(context, adUnitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) = done(ad)

            override fun onAdFailedToLoad(error: LoadAdError) = failed(adUnitId, error, done)
        })

    private fun loadNative(adUnitId: String, done: (Any?) -> Unit) =
        NativeAd.load(context, adUnitId, AdRequest.Builder().build(), object : AdLoadCallback<NativeAd>() {
            override fun onAdLoaded(ad: NativeAd) = done(ad)

            override fun onAdFailedToLoad(error: LoadAdError) = failed(adUnitId, error, done)
        })

    private fun failed(adUnitId: String, error: LoadAdError, done: (Any?) -> Unit) {
        logger.w("Preload of $adUnitId failed: ${error.message}")
        done(null)
    }
}
