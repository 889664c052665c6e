// Stand-in for Google Mobile Ads' native ad: its assets and media content, as its ad unit's demand names them (AdDemand.set).
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.AdDemand;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Assets: "headline", "advertiser", "body", "callToAction" (text), "starRating" (a number), "icon" and "images"
 * (a drawable or a URI each), "aspectRatio" (the media's; none: no media content), "videoSeconds" (video media).
 */
public final class NativeAd {

    private AdDemand bid;

    private NativeAd(AdDemand bid) {
        this.bid = bid;
    }

    /** Loads the ad unit's native ad: it fills or refuses by the request's floor, as the other formats do. */
    public static void load(Context context, String adUnitId, AdRequest request, AdLoadCallback<NativeAd> callback) {
        AdDemand.load(adUnitId, request, callback, NativeAd::new);
    }

    /** Releases the ad: its assets read null from then on. */
    public void destroy() {
        bid = null;
    }

    private Object asset(String name) {
        return bid != null ? bid.asset(name) : null;
    }

    public String getHeadline() {
        return (String) asset("headline");
    }

    public String getAdvertiser() {
        return (String) asset("advertiser");
    }

    public String getBody() {
        return (String) asset("body");
    }

    public String getCallToAction() {
        return (String) asset("callToAction");
    }

    public Double getStarRating() {
        Number rating = (Number) asset("starRating");
        return rating != null ? rating.doubleValue() : null;
    }

    public Image getIcon() {
        return Image.of(asset("icon"));
    }

    public List<Image> getImages() {
        List<Image> images = new ArrayList<>();
        List<?> assets = (List<?>) asset("images");
        if (assets != null) {
            assets.forEach(asset -> images.add(Image.of(asset)));
        }
        return images;
    }

    public MediaContent getMediaContent() {
        Number aspectRatio = (Number) asset("aspectRatio");
        Number videoSeconds = (Number) asset("videoSeconds");
        return aspectRatio != null ? new MediaContent(aspectRatio.floatValue(), videoSeconds != null ? videoSeconds.floatValue() : 0) : null;
    }

    /** An image asset: a drawable, or the URI to fetch it from. */
    public static final class Image {
        private final Drawable drawable;
        private final Uri uri;

        private Image(Drawable drawable, Uri uri) {
            this.drawable = drawable;
            this.uri = uri;
        }

        static Image of(Object asset) {
            if (asset == null) {
                return null;
            }
            return asset instanceof Drawable ? new Image((Drawable) asset, null) : new Image(null, Uri.parse(asset.toString()));
        }

        public Drawable getDrawable() {
            return drawable;
        }

        public Uri getUri() {
            return uri;
        }
    }

    /** The ad's main media: its shape, and a video's length in seconds (0: an image). */
    public static final class MediaContent {
        private final float aspectRatio;
        private final float duration;

        private MediaContent(float aspectRatio, float duration) {
            this.aspectRatio = aspectRatio;
            this.duration = duration;
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        public boolean hasVideoContent() {
            return duration > 0;
        }

        public float getDuration() {
            return duration;
        }
    }
}
