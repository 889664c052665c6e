package io.cloudx.sdk

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** A loaded native ad: its assets, for the app to lay out, and the binding of its views. */
interface CloudXNativeAd {
    val title: String?
    val advertiser: String?
    val body: String?
    val callToAction: String?
    val starRating: Double?
    val icon: CloudXNativeAdImage?
    val mainImage: CloudXNativeAdImage?
    val mediaView: View?
    val optionsView: View?
    val mediaContentAspectRatio: Float
    val isVideoContent: Boolean
    val videoDuration: Double
    val isExpired: Boolean

    /** Binds the ad to [container], laid out by the app, with [clickableViews]; false when it can't. */
    fun prepareForInteraction(clickableViews: List<View>, container: ViewGroup): Boolean
}

/** An image asset: a drawable at hand, or where to fetch it. */
class CloudXNativeAdImage(val drawable: Drawable? = null, val uri: Uri? = null)

/** The app's layout for a native ad, telling which of its views shows which asset. */
open class CloudXNativeAdView(context: Context) : FrameLayout(context) {
    var mainView: View? = null
    var titleView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var iconView: View? = null
    var advertiserView: View? = null
    var starRatingContentViewGroup: ViewGroup? = null
    var mediaContentViewGroup: ViewGroup? = null
}

/** Callbacks of a native ad unit, on the main thread. */
interface CloudXNativeAdListener {
    fun onAdLoaded(ad: CloudXAd, nativeAd: CloudXNativeAd)
    fun onAdLoadFailed(adUnitId: String, error: CloudXError)
}
