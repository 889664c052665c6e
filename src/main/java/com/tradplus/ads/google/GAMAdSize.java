/*
 * Turns publisher-supplied and server-configured banner sizes into Google Mobile Ads AdSize
 * arrays. Publishers put GAMAdSize lists into a localParams map, under a global key or a
 * per-placement key. toGoogleAdSizes then prefers the placement list, then the global list, then
 * an inline adaptive size when asked, and finally a size mapped from the server's code. After
 * load, getBannerAdSize and updateBannerAdSize read the size back off the ad view as a short
 * string for reporting.
 */
package com.tradplus.ads.google;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class GAMAdSize {

    /**
     * Global key; per-placement lists use this plus "_" and the placement id, e.g.
     * "gam_ad_sizes_abc".
     */
    static final String LOCAL_PARAM_AD_SIZES = "gam_ad_sizes";

    private static final String TAG = "GAMAdSize";

    /**
     * Each instance holds either width/height or a ready AdSize; toGoogleAdSize checks adSize
     * first.
     */
    private int width;
    private int height;
    private AdSize adSize;

    private GAMAdSize(int w, int h) {
        this.width = w;
        this.height = h;
    }

    private GAMAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Rejecting null here makes putAdSizesWithKey throw before it writes anything to the map.
     */
    private static void addAdSize(ArrayList<GAMAdSize> adSizes, GAMAdSize adSize) {
        if (adSize == null) {
            throw new IllegalArgumentException("GAMAdSize must not be null");
        }
        adSizes.add(adSize);
    }

    /**
     * Anything that is not Iterable, and any item that is not a GAMAdSize, is skipped with a log
     * line. If nothing valid remains, the list stays empty and toGoogleAdSizes falls back to
     * adaptive or server sizing.
     */
    private static void addLocalBannerAdSizes(ArrayList<AdSize> localAdSizes, Object value) {
        if (!(value instanceof Iterable)) {
            Log.i(TAG, "Invalid local GAM ad sizes: " + value);
            return;
        }
        Iterable<?> list = (Iterable<?>) value;
        for (Object object : list) {
            if (object instanceof GAMAdSize) {
                GAMAdSize adSize = (GAMAdSize) object;
                AdSize googleAdSize = toGoogleAdSize(adSize);
                Log.i(TAG, "Add local GAM ad size: " + googleAdSize);
                localAdSizes.add(googleAdSize);
            } else {
                Log.i(TAG, "Ignore invalid GAM ad size item: " + object);
            }
        }
    }

    /**
     * Codes "2" to "6" map to fixed or adaptive sizes; any other value, null included, yields
     * BANNER. For "6" without both dimensions, the screen width is converted to dp, e.g. 1080 px
     * at density 2.625 gives 411.
     */
    static AdSize calculateBannerAdSize(String adSize, Context context, int adViewWidth, int devHeight) {
        if ("2".equals(adSize)) {
            Log.i(TAG, "Fallback server ad size: LARGE_BANNER");
            return AdSize.LARGE_BANNER;
        }
        if ("3".equals(adSize)) {
            Log.i(TAG, "Fallback server ad size: MEDIUM_RECTANGLE");
            return AdSize.MEDIUM_RECTANGLE;
        }
        if ("4".equals(adSize)) {
            Log.i(TAG, "Fallback server ad size: FULL_BANNER");
            return AdSize.FULL_BANNER;
        }
        if ("5".equals(adSize)) {
            Log.i(TAG, "Fallback server ad size: LEADERBOARD");
            return AdSize.LEADERBOARD;
        }
        if ("6".equals(adSize)) {
            if (adViewWidth > 0 && devHeight > 0) {
                Log.i(TAG, "Fallback server ad size: INLINE_ADAPTIVE custom " + adViewWidth + "x" + devHeight);
                return AdSize.getInlineAdaptiveBannerAdSize(adViewWidth, devHeight);
            }
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
            Log.i(TAG, "Fallback server ad size: INLINE_ADAPTIVE screen width " + screenWidthDp);
            return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, screenWidthDp);
        }
        Log.i(TAG, "Fallback server ad size: BANNER");
        return AdSize.BANNER;
    }

    /**
     * Both dimensions must be strictly positive.
     */
    public static GAMAdSize custom(int w, int h) {
        if (w <= 0 || h <= 0) {
            throw new IllegalArgumentException("GAM banner width and height must be greater than 0");
        }
        return new GAMAdSize(w, h);
    }

    public static GAMAdSize custom(AdSize adSize) {
        if (adSize == null) {
            throw new IllegalArgumentException("GAM banner width and height must not be null");
        }
        return new GAMAdSize(adSize);
    }

    /**
     * Returns the AdSize text up to its first underscore, e.g. "320x50_mb" becomes "320x50".
     * Returns "" for a null view, a missing size or a view of neither type. An underscore at
     * position 0 keeps the whole string.
     */
    static String getBannerAdSize(Object adView) {
        if (adView == null) {
            return "";
        }
        String bannerAdSize = "";
        if (adView instanceof AdManagerAdView) {
            AdManagerAdView adManagerAdView = (AdManagerAdView) adView;
            AdSize adSize = adManagerAdView.getAdSize();
            if (adSize == null) {
                return "";
            }
            bannerAdSize = String.valueOf(adSize);
        }
        if (adView instanceof AdView) {
            AdView googleAdView = (AdView) adView;
            AdSize adSize = googleAdView.getAdSize();
            if (adSize == null) {
                return "";
            }
            bannerAdSize = String.valueOf(adSize);
        }
        int idx = bannerAdSize.indexOf("_");
        if (idx > 0) {
            bannerAdSize = bannerAdSize.substring(0, idx);
        }
        return bannerAdSize;
    }

    /**
     * The placement key wins whenever it is present, even if its value is null. In that case null
     * is returned without consulting the global key.
     */
    private static Object getLocalAdSizes(String placementId, Map<String, Object> localParams) {
        if (localParams == null) {
            return null;
        }
        if (!isEmpty(placementId)) {
            String key = getPlacementAdSizesKey(placementId);
            if (localParams.containsKey(key)) {
                return localParams.get(key);
            }
        }
        if (localParams.containsKey(LOCAL_PARAM_AD_SIZES)) {
            return localParams.get(LOCAL_PARAM_AD_SIZES);
        }
        return null;
    }

    private static String getPlacementAdSizesKey(String placementId) {
        return LOCAL_PARAM_AD_SIZES + "_" + placementId;
    }

    private static boolean isEmpty(String input) {
        return input == null || input.length() == 0;
    }

    /**
     * Builds a new map holding only the global size list.
     */
    public static Map<String, Object> localParams(GAMAdSize... gamAdSizes) {
        Map<String, Object> localParams = new HashMap<>();
        putAdSizes(localParams, gamAdSizes);
        return localParams;
    }

    /**
     * Stores under the placement-specific key, which getLocalAdSizes checks before the global one.
     */
    public static void putAdSizes(Map<String, Object> localParams, String placementId, GAMAdSize... gamAdSizes) {
        if (isEmpty(placementId)) {
            throw new IllegalArgumentException("placementId must not be empty");
        }
        putAdSizesWithKey(localParams, getPlacementAdSizesKey(placementId), gamAdSizes);
        Log.i(TAG, "put placement GAM ad sizes, placementId: " + placementId);
    }

    public static void putAdSizes(Map<String, Object> localParams, GAMAdSize... gamAdSizes) {
        putAdSizesWithKey(localParams, LOCAL_PARAM_AD_SIZES, gamAdSizes);
    }

    /**
     * Each call stores a fresh list and replaces any earlier list under the same key. A null or
     * empty varargs array throws.
     */
    private static void putAdSizesWithKey(Map<String, Object> localParams, String key, GAMAdSize... gamAdSizes) {
        if (localParams == null) {
            throw new IllegalArgumentException("localParams must not be null");
        }
        if (gamAdSizes == null || gamAdSizes.length == 0) {
            throw new IllegalArgumentException("GAMAdSize must not be empty");
        }
        ArrayList<GAMAdSize> localGAMAdSizes = new ArrayList<>();
        for (GAMAdSize adSize : gamAdSizes) {
            addAdSize(localGAMAdSizes, adSize);
        }
        localParams.put(key, localGAMAdSizes);
        Log.i(TAG, "put local GAM ad sizes count: " + localGAMAdSizes.size());
    }

    /**
     * Width and height both positive give a fixed inline size. A width alone uses the current
     * orientation's adaptive height. Otherwise the screen width in dp replaces the width, combined
     * with the height if it is positive.
     */
    static AdSize resolveInlineAdaptiveBannerAdSize(Context context, int adViewWidth, int devHeight) {
        Log.i(TAG, "Inline adaptive banner, mAdViewWidth=" + adViewWidth + ", devHeight=" + devHeight);
        if (adViewWidth > 0 && devHeight > 0) {
            return AdSize.getInlineAdaptiveBannerAdSize(adViewWidth, devHeight);
        }
        if (adViewWidth > 0) {
            return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, adViewWidth);
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidthDp = (int) (displayMetrics.widthPixels / displayMetrics.density);
        Log.i(TAG, "Inline adaptive banner, screenWidthDp=" + screenWidthDp);
        if (devHeight > 0) {
            return AdSize.getInlineAdaptiveBannerAdSize(screenWidthDp, devHeight);
        }
        return AdSize.getCurrentOrientationInlineAdaptiveBannerAdSize(context, screenWidthDp);
    }

    /**
     * A wrapped AdSize takes precedence; otherwise a custom size is built from width and height.
     */
    private static AdSize toGoogleAdSize(GAMAdSize adSize) {
        AdSize googleAdSize = adSize.adSize;
        if (googleAdSize != null) {
            return googleAdSize;
        }
        return new AdSize(adSize.width, adSize.height);
    }

    /**
     * Defaults inlineAdaptive to false, so sizing falls straight from local sizes to the server
     * code.
     */
    static AdSize[] toGoogleAdSizes(String placementId, String adSize, Context context, int adViewWidth, int devHeight, Map<String, Object> localParams) {
        return toGoogleAdSizes(placementId, adSize, context, adViewWidth, devHeight, localParams, false);
    }

    /**
     * Always returns exactly one size unless valid local sizes exist, in which case all of them
     * are returned in insertion order.
     */
    static AdSize[] toGoogleAdSizes(String placementId, String adSize, Context context, int adViewWidth, int devHeight, Map<String, Object> localParams, boolean inlineAdaptive) {
        ArrayList<AdSize> adSizes = new ArrayList<>();
        Object localAdSizes = getLocalAdSizes(placementId, localParams);
        if (localAdSizes != null) {
            Log.i(TAG, "Use local GAM ad sizes");
            addLocalBannerAdSizes(adSizes, localAdSizes);
        }
        if (!adSizes.isEmpty()) {
            Log.i(TAG, "Final local GAM ad size count: " + adSizes.size());
            return adSizes.toArray(new AdSize[adSizes.size()]);
        }

        if (inlineAdaptive) {
            AdSize inlineAdaptiveAdSize = resolveInlineAdaptiveBannerAdSize(context, adViewWidth, devHeight);
            Log.i(TAG, "Use inline_adaptive GAM ad size: " + inlineAdaptiveAdSize);
            adSizes.add(inlineAdaptiveAdSize);
            return adSizes.toArray(new AdSize[adSizes.size()]);
        }

        AdSize serverAdSize = calculateBannerAdSize(adSize, context, adViewWidth, devHeight);
        Log.i(TAG, "Use server GAM ad size: " + adSize);
        adSizes.add(serverAdSize);
        return adSizes.toArray(new AdSize[adSizes.size()]);
    }

    /**
     * Returns an empty map when no size can be read; otherwise a single "banner_ad_size" entry.
     */
    static Map<String, Object> updateBannerAdSize(Object adView) {
        String bannerAdSize = getBannerAdSize(adView);
        Map<String, Object> bannerAdSizeMap = new HashMap<>();
        if (bannerAdSize == null || bannerAdSize.length() == 0) {
            return bannerAdSizeMap;
        }
        Log.i(TAG, "updateBannerAdSize bannerAdSize: " + bannerAdSize);
        bannerAdSizeMap.put("banner_ad_size", bannerAdSize);
        return bannerAdSizeMap;
    }
}
