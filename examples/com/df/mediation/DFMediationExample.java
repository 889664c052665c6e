package com.df.mediation;

import android.app.Activity;
import android.os.Bundle;

import com.applovin.mediation.adapter.listeners.MaxInterstitialAdapterListener;
import com.applovin.mediation.adapter.listeners.MaxRewardedAdapterListener;
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdDemand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

/** The MAX host's part: preload chains, then the custom adapter claiming and showing what they preloaded. */
@RunWith(RobolectricTestRunner.class)
public class DFMediationExample {

    interface Events extends MaxInterstitialAdapterListener, MaxRewardedAdapterListener, DFPreloadListener { }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DFCustomAdapter adapter = new DFCustomAdapter(AppLovinSdk.getInstance(activity));
        // One listener for the MAX adapter events and the preload outcomes: prints each call.
        Events events = (Events) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Events.class},
                (proxy, method, args) -> print(method.getName() + (args == null ? "" : " " + Arrays.toString(args))));
        DFAdSessionManager.setDebugLoggingEnabled(true);
        // The ad network's side: each first target bids 7.5, under its floor of 8.0; the second bids 7.0 over its floor of 6.4 and fills.
        for (String format : new String[]{"inter", "reward"}) {
            AdDemand.set(format + "-high", 7.5, false, true);
            AdDemand.set(format + "-mid", 7.0, true, true);
            DFAdSessionManager.configureAdUnit("max-" + format, new double[]{0.5, 0.8, 0.64},
                    new String[]{format + "-low", format + "-high", format + "-mid"});
        }

        print("Interstitial chain, base eCPM 10:");
        DFAdSessionManager.preloadInterstitialChain(activity, "max-inter", 1, 10.0, events);
        idle();
        print("MAX tiers at 8.0, then 7.0:");
        MaxAdapterResponseParameters tier = tier("max-inter", "7");
        adapter.loadInterstitialAd(tier("max-inter", "8"), activity, events);
        adapter.loadInterstitialAd(tier, activity, events);
        adapter.showInterstitialAd(tier, activity, events);
        idle();

        print("Rewarded chain, base eCPM 10, MAX tier at 6.5:");
        DFAdSessionManager.preloadRewardedChain(activity, "max-reward", 2, 10.0, events);
        idle();
        tier = tier("max-reward", "6.5");
        adapter.loadRewardedAd(tier, activity, events);
        adapter.showRewardedAd(tier, activity, events);
        idle();

        print("Interstitial chain with no fill, base eCPM 20:");
        DFAdSessionManager.preloadInterstitialChain(activity, "max-inter", 3, 20.0, events);
        idle();
    }

    private static Object print(String line) {
        System.out.println(line);
        return null;
    }

    /** Runs the main looper task by task, printing the targets the chain tries as it goes. */
    private static void idle() {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        while (true) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DFAdSessionManager")) {
                if (item.msg.contains("Preloading target")) print(item.msg);
            }
            ShadowLog.clear();
            if (looper.isIdle()) return;
            looper.runOneTask();
        }
    }

    /** What MAX hands the adapter for a waterfall tier: its floor, placement id and the local extra naming the ad unit. */
    private static MaxAdapterResponseParameters tier(String maxAdUnitId, String floor) {
        Bundle custom = new Bundle();
        custom.putString("floor", floor);
        return (MaxAdapterResponseParameters) Proxy.newProxyInstance(DFMediationExample.class.getClassLoader(),
                new Class<?>[]{MaxAdapterResponseParameters.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCustomParameters": return custom;
                        case "getServerParameters": return new Bundle();
                        case "getLocalExtraParameters": return Map.of(DFAdSessionManager.EXTRA_MAX_AD_UNIT_ID, maxAdUnitId);
                        case "getThirdPartyAdPlacementId": return "df_tier_" + floor;
                        default: return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }
}
