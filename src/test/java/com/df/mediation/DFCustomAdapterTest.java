/*
 * Drives DFCustomAdapter's interstitial and rewarded load and show calls against ad units
 * preloaded through DFAdSessionManager. Both the listener and the response parameters are dynamic
 * proxies. The listener proxy writes each callback as a short name, adding the error code when the
 * first argument is a MaxAdapterError, so each test compares a single event list. Floors come from
 * the custom parameters or the placement id and are matched against the preloaded 7.0 fill.
 */
package com.df.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.adapter.MaxAdapterError;
import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdDemand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DFCustomAdapterTest {

    /**
     * One interface covering both listener types lets a single proxy be passed to both the
     * interstitial and the rewarded calls.
     */
    interface Max extends MaxInterstitialAdapterListener, MaxRewardedAdapterListener { }

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final DFCustomAdapter adapter = new DFCustomAdapter(AppLovinSdk.getInstance(activity));
    private final List<String> events = new ArrayList<>();
    private final Max listener = (Max) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Max.class}, (proxy, method, args) -> {
        // Strips the callback prefix, so onInterstitialAdLoaded becomes Loaded,
        // onRewardedAdDisplayFailed becomes DisplayFailed, and onUserRewarded becomes
        // UserRewarded.
        String name = method.getName().replaceAll("on(Interstitial|Rewarded)?Ad|on", "");
        events.add(args != null && args[0] instanceof MaxAdapterError ? name + " " + ((MaxAdapterError) args[0]).getCode() : name);
        return null;
    });

    /** Preloads a fill of 7.0 eCPM for the ad unit (the viewer clicks and earns as said). */
    private void preload(String maxAdUnitId, boolean rewardedFormat, boolean earnsReward) {
        AdDemand.set(maxAdUnitId + "-target", 7, true, earnsReward);
        // The 0.6 floor times the 10.0 passed below is 6.0, which the 7.0 fill clears. The preload
        // listener is null, so preload outcomes are not recorded.
        DFAdSessionManager.configureAdUnit(maxAdUnitId, new double[]{0.6}, new String[]{maxAdUnitId + "-target"});
        if (rewardedFormat) {
            DFAdSessionManager.preloadRewardedChain(activity, maxAdUnitId, 1, 10.0, null);
        } else {
            DFAdSessionManager.preloadInterstitialChain(activity, maxAdUnitId, 1, 10.0, null);
        }
        ShadowLooper.idleMainLooper();
    }

    private static MaxAdapterResponseParameters params(String maxAdUnitId, Bundle custom, String placementId) {
        return (MaxAdapterResponseParameters) Proxy.newProxyInstance(DFCustomAdapterTest.class.getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getLocalExtraParameters": return Map.of(DFAdSessionManager.EXTRA_MAX_AD_UNIT_ID, maxAdUnitId);
                        case "getCustomParameters": return custom;
                        case "getServerParameters": return new Bundle();
                        case "getThirdPartyAdPlacementId": return placementId;
                        // Methods that return a primitive boolean get false, because a null there
                        // could not be unboxed; every other unlisted method gets null.
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    private static Bundle custom(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void servesThePreloadedInterstitialToItsTier() {
        preload("j2", false, false);
        MaxAdapterResponseParameters tier = params("j2", custom("floor", "7"), "df_tier");
        adapter.loadInterstitialAd(tier, activity, listener);
        adapter.showInterstitialAd(tier, activity, listener);
        ShadowLooper.idleMainLooper();
        DFAdSessionManager.clearAdUnit("j2");
        adapter.loadInterstitialAd(tier, activity, listener);
        adapter.showInterstitialAd(tier, activity, listener);
        // The floor of 7 meets the 7.0 fill, and the click and close arrive once the looper is
        // idled. After clearAdUnit, the load fails with 204 and the show with -5205.
        assertEquals(List.of("Loaded", "Displayed", "Clicked", "Hidden", "LoadFailed 204", "DisplayFailed -5205"), events);
    }

    @Test
    public void floorComesFromCustomParametersThenPlacementId() {
        preload("floor", false, false);
        adapter.loadInterstitialAd(params("floor", custom("floor", "8"), "df_5"), activity, listener);
        adapter.loadInterstitialAd(params("floor", custom("floor", "x"), "tier1_7.5"), activity, listener);
        adapter.loadInterstitialAd(params("floor", custom("floor", "0"), "tier_6.5"), activity, listener);
        preload("floor", false, false);
        adapter.loadInterstitialAd(params("floor", custom("is_bottom", " TRUE "), null), activity, listener);
        // The custom floor of 8 is above the fill and wins over the placement id df_5. The
        // unparseable x falls back to tier1_7.5, which is also above 7. With a custom 0 the load
        // succeeds, in line with tier_6.5 being under the fill. The second preload gives the
        // bottom-tier load an ad to claim, even though its is_bottom value is padded and
        // capitalised.
        assertEquals(List.of("LoadFailed 204", "LoadFailed 204", "Loaded", "Loaded"), events);
    }

    @Test
    public void rewardOnlyWhenEarnedOrAlwaysRewarded() {
        DFCustomAdapter alwaysRewarding = new DFCustomAdapter(AppLovinSdk.getInstance(activity)) {
            @Override
            protected boolean shouldAlwaysRewardUser() {
                return true;
            }
        };
        String watched = "[Loaded, Displayed, Clicked, UserRewarded, Hidden]";
        assertEquals(watched, showRewarded(adapter, true));
        // When the reward is not earned, UserRewarded drops out; the always-rewarding subclass
        // brings it back for the same unearned view.
        assertEquals(watched.replace(" UserRewarded,", ""), showRewarded(adapter, false));
        assertEquals(watched, showRewarded(alwaysRewarding, false));
    }

    private String showRewarded(DFCustomAdapter showing, boolean earnsReward) {
        // Clearing first keeps each returned string limited to its own run.
        events.clear();
        preload("reward", true, earnsReward);
        MaxAdapterResponseParameters tier = params("reward", custom("floor", "7"), null);
        showing.loadRewardedAd(tier, activity, listener);
        showing.showRewardedAd(tier, activity, listener);
        ShadowLooper.idleMainLooper();
        return events.toString();
    }
}
