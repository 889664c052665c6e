// Stand-in for Google Mobile Ads: the ad network's side. An example or a test arranges an ad unit's demand with set(); loads fill or refuse by it.
package com.google.android.gms.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public final class AdDemand {

    static final String DOMAIN = "com.google.android.gms.ads";
    static final int ERROR_CODE_NO_FILL = 3;
    private static final Map<String, AdDemand> DEMAND = new ConcurrentHashMap<>();

    final String adUnitId;
    final double ecpmUsd;
    final boolean clicked;
    final boolean earnsReward;
    private final Map<String, ?> assets;

    private AdDemand(String adUnitId, double ecpmUsd, boolean clicked, boolean earnsReward, Map<String, ?> assets) {
        this.adUnitId = adUnitId;
        this.ecpmUsd = ecpmUsd;
        this.clicked = clicked;
        this.earnsReward = earnsReward;
        this.assets = assets;
    }

    /**
     * Arranges an ad unit's demand: its bid in USD eCPM (0 or less: none), whether the viewer clicks
     * its ad, and whether the viewer watches a rewarded ad up to its reward.
     */
    public static void set(String adUnitId, double ecpmUsd, boolean clicked, boolean earnsReward) {
        set(adUnitId, ecpmUsd, clicked, earnsReward, Map.of());
    }

    /** As above, with the assets of the ad unit's native ad by name (see NativeAd). */
    public static void set(String adUnitId, double ecpmUsd, boolean clicked, boolean earnsReward, Map<String, ?> assets) {
        if (ecpmUsd > 0) {
            DEMAND.put(adUnitId, new AdDemand(adUnitId, ecpmUsd, clicked, earnsReward, assets));
        } else {
            DEMAND.remove(adUnitId);
        }
    }

    /** The named asset of the native ad, or null. */
    public Object asset(String name) {
        return assets.get(name);
    }

    /**
     * Answers a load on the main looper: a fill when the ad unit's bid meets the request's floor
     * ("rusd" in the AdMobAdapter extras, whole cents; none: 0), else a no-fill error.
     */
    public static <AdT> void load(String adUnitId, AdRequest request, AdLoadCallback<AdT> callback, Function<AdDemand, AdT> fill) {
        Bundle extras = request.getNetworkExtrasBundle(AdMobAdapter.class);
        String rusd = extras != null ? extras.getString("rusd") : null;
        double floorUsd = rusd != null ? Integer.parseInt(rusd) / 100d : 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            AdDemand bid = DEMAND.get(adUnitId);
            if (bid != null && bid.ecpmUsd >= floorUsd) {
                callback.onAdLoaded(fill.apply(bid));
            } else {
                callback.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", DOMAIN));
            }
        });
    }
}
