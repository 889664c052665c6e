/*
 * Adapts a Google Mobile Ads NativeAd to CloudXNativeAd. Text and rating getters read the ad again
 * on each access, images become drawable-or-uri CloudX images, and media facts come from its
 * mediaContent. prepareForInteraction is the binding step: it either reuses a NativeAdView already
 * at index 0 of the container or wraps the container's content in a new one. It then maps declared
 * CloudXNativeAdView slots, or a single click target, onto that view and only then calls
 * setNativeAd. Failures there are logged and returned as false instead of thrown.
 */
package io.cloudx.adapter.googlewaterfall

import android.view.View
import android.view.ViewGroup

import androidx.annotation.VisibleForTesting

import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.CloudXNativeAdImage
import io.cloudx.sdk.CloudXNativeAdView

internal class GoogleWaterfallCloudXNativeAd(
    private val ad: NativeAd,
    private val logger: CloudXLogger,
) : CloudXNativeAd {
    private var expiredValue: Boolean = false
    private var mediaViewValue: View? = null
    private var optionsViewValue: View? = null

    override val title: String?
        get() = ad.headline
    override val advertiser: String?
        get() = ad.advertiser
    override val body: String?
        get() = ad.body
    override val callToAction: String?
        get() = ad.callToAction
    override val starRating: Double?
        get() = ad.starRating

    /**
     * A drawable wins over a uri; if there is no icon, or the icon has neither, the result is
     * null.
     */
    override val icon: CloudXNativeAdImage?
        get() = ad.icon?.let { img ->
            img.drawable?.let { CloudXNativeAdImage(drawable = it) }
                ?: img.uri?.let { CloudXNativeAdImage(uri = it) }
        }

    /**
     * Only the first image is exposed; an empty list gives null, and the same drawable-then-uri
     * preference as icon applies.
     */
    override val mainImage: CloudXNativeAdImage?
        get() = ad.images.firstOrNull()?.let { img ->
            img.drawable?.let { CloudXNativeAdImage(drawable = it) }
                ?: img.uri?.let { CloudXNativeAdImage(uri = it) }
        }

    override val mediaView: View?
        get() = mediaViewValue

    override val optionsView: View?
        get() = optionsViewValue

    /**
     * With no media content the ratio falls back to 0f, and the two getters below fall back to
     * false and 0.0.
     */
    override val mediaContentAspectRatio: Float
        get() = ad.mediaContent?.aspectRatio ?: 0f

    override val isVideoContent: Boolean
        get() = ad.mediaContent?.hasVideoContent() ?: false

    override val videoDuration: Double
        get() = ad.mediaContent?.duration?.toDouble() ?: 0.0

    override val isExpired: Boolean
        get() = expiredValue

    /**
     * Replaces every existing child of mediaGroup with one fresh MediaView, so repeated binding
     * never stacks views. The group is hidden when the ad has no media content, but the MediaView
     * is still returned and assigned.
     */
    private fun attachMediaView(mediaGroup: ViewGroup): MediaView {
        val mv = MediaView(mediaGroup.context)
        mediaGroup.removeAllViews()
        mediaGroup.addView(mv)
        mediaGroup.visibility = if (ad.mediaContent != null) View.VISIBLE else View.GONE
        return mv
    }

    /**
     * The click target used when the container is not a [CloudXNativeAdView]:
     * a single clickable view, if present, is treated as the CTA; otherwise the content view.
     */
    @VisibleForTesting
    internal fun untypedClickTarget(clickableViews: List<View>, content: View?): View? =
        clickableViews.singleOrNull() ?: content

    override fun prepareForInteraction(
        clickableViews: List<View>,
        container: ViewGroup,
    ): Boolean {
        return try {
            // A wrapper at index 0 marks a container bound before: when the content was its only
            // child, the earlier call moved it out and left the new NativeAdView as child 0.
            val existing = container.getChildAt(0) as? NativeAdView
            if (existing != null) {
                // Container already holds a NativeAdView; bind the ad to it directly.
                (container as? CloudXNativeAdView)?.mediaContentViewGroup?.let { existing.mediaView = attachMediaView(it) }
                existing.setNativeAd(ad)
                return true
            }

            val typed = container as? CloudXNativeAdView
            // Typed containers wrap their mainView; untyped ones wrap whatever child sits at index
            // 0, which may be null, leaving an empty wrapper.
            val content = typed?.mainView ?: container.getChildAt(0)

            val nativeAdView = NativeAdView(container.context)
            if (content != null) {
                (content.parent as? ViewGroup)?.removeView(content)
                nativeAdView.addView(content)
            }
            container.addView(nativeAdView)

            // Slot views are assigned after the content is inside the wrapper, and setNativeAd is
            // called last, after every asset view is set.
            if (typed != null) {
                // CloudXNativeAdView declared slots — bind each explicitly.
                nativeAdView.headlineView = typed.titleView
                nativeAdView.bodyView = typed.bodyView
                nativeAdView.callToActionView = typed.callToActionView
                nativeAdView.iconView = typed.iconView
                nativeAdView.advertiserView = typed.advertiserView
                typed.starRatingContentViewGroup?.let { nativeAdView.starRatingView = it }
                typed.mediaContentViewGroup?.let { nativeAdView.mediaView = attachMediaView(it) }
            }
            if (typed == null) {
                // For example, one clickable button becomes the CTA; two or none make the whole
                // content the CTA, and a null content assigns nothing.
                untypedClickTarget(clickableViews, content)?.let { nativeAdView.callToActionView = it }
            }
            nativeAdView.setNativeAd(ad)
            true
        } catch (t: Throwable) {
            logger.e("prepareForInteraction failed: ${t.message}")
            false
        }
    }
}
