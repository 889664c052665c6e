// Stand-in for Google Mobile Ads' banner size: a width and height in dp; named and adaptive sizes carry a tag after an underscore.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50, "mb");
    public static final AdSize LARGE_BANNER = new AdSize(320, 100, "lb");
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250, "mr");
    public static final AdSize FULL_BANNER = new AdSize(468, 60, "fb");
    public static final AdSize LEADERBOARD = new AdSize(728, 90, "ld");

    private final int width;
    private final int height;
    private final String tag;

    public AdSize(int width, int height) {
        this(width, height, null);
    }

    private AdSize(int width, int height, String tag) {
        this.width = width;
        this.height = height;
        this.tag = tag;
    }

    /** The given width, at most maxHeight tall. */
    public static AdSize getInlineAdaptiveBannerAdSize(int width, int maxHeight) {
        return new AdSize(width, maxHeight, "ia");
    }

    /** The given width, at most as tall as the screen in its current orientation. */
    public static AdSize getCurrentOrientationInlineAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getInlineAdaptiveBannerAdSize(width, (int) (metrics.heightPixels / metrics.density));
    }

    @Override
    public String toString() {
        return width + "x" + height + (tag != null ? "_" + tag : "");
    }
}
