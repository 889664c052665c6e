/*
 * Exercises DFAdSessionManager's preload chains and claim rule under Robolectric, writing each
 * DFPreloadListener callback into events as a string. A chain's floors are the configured ones
 * times the value passed to the preload call, and they are tried highest first. The main looper is
 * idled before outcomes are checked. Each test uses its own ad unit id because the manager is
 * reached only through static calls.
 */
package com.df.mediation;

import static com.df.mediation.DFAdSessionManager.shouldClaimPreloadedAd;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.ads.AdDemand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DFAdSessionManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).get();
    private final List<String> events = new ArrayList<>();
    private final DFPreloadListener listener = new DFPreloadListener() {
        public void onPreloadSuccess(int requestId) { events.add("success " + requestId); }
        public void onPreloadFailed(int requestId, int errorCode, String message) { events.add("failed " + requestId + " " + errorCode + " " + message); }
        public void onAdPaid(double revenueUsd, String adSource) { events.add("paid " + revenueUsd + " " + adSource); }
    };

    private void configure(String maxAdUnitId) {
        // Floors and targets pair up by index. With the 10.0 used below, they become 5.0 for -low,
        // 8.0 for -high and 6.4 for -mid.
        DFAdSessionManager.configureAdUnit(maxAdUnitId, new double[]{0.5, 0.8, 0.64},
                new String[]{maxAdUnitId + "-low", maxAdUnitId + "-high", maxAdUnitId + "-mid"});
    }

    @Test
    public void chainTriesFloorsHighestFirstAndEndsAtTheFirstFill() {
        // 7.99 misses the 8.0 floor; 6.4 meets 6.4; the low target would fill too if it came first.
        AdDemand.set("j1-high", 7.99, false, false);
        AdDemand.set("j1-mid", 6.4, false, false);
        AdDemand.set("j1-low", 9, false, false);
        configure("j1");
        DFAdSessionManager.preloadInterstitialChain(activity, "j1", 7, 10.0, listener);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("success 7"), events);

        assertTrue(shouldClaimPreloadedAd("j1", 6.4, false));
        DFAdSessionManager.consumeLoadedInterstitial("j1").show(activity);
        ShadowLooper.idleMainLooper();
        // Paid revenue is the fill's eCPM divided by 1000, so 6.4 gives 0.0064, and the source
        // names the target that filled.
        assertEquals(List.of("success 7", "paid 0.0064 demand of j1-mid"), events);
    }

    @Test
    public void exhaustedChainReportsItsMissesAndLastCode() {
        configure("none");
        DFAdSessionManager.preloadRewardedChain(activity, "none", 3, 10.0, listener);
        ShadowLooper.idleMainLooper();
        // Each miss appears as its floor times 100 and its code, in the order tried (8.0 as 800,
        // 6.4 as 640, 5.0 as 500). With no fill, not even the bottom tier can claim.
        assertEquals(List.of("failed 3 3 800:3,640:3,500:3 No fill."), events);
        assertFalse(shouldClaimPreloadedAd("none", 0, true));
    }

    @Test
    public void invalidConfigurationMakesNoSession() {
        AdDemand.set("cfg-mid", 9, false, false);
        configure("cfg");
        // One floor with no target does not pair up, and the call is refused.
        DFAdSessionManager.configureAdUnit("cfg", new double[]{1}, new String[0]);
        DFAdSessionManager.preloadInterstitialChain(null, "cfg", 1, 10.0, listener);
        DFAdSessionManager.preloadInterstitialChain(activity, "cfg", 2, 0, listener);
        DFAdSessionManager.preloadInterstitialChain(activity, "unknown", 3, 10.0, listener);
        // The invalid call left the earlier config in place.
        DFAdSessionManager.preloadInterstitialChain(activity, "cfg", 4, 10.0, listener);
        ShadowLooper.idleMainLooper();
        String invalid = " -1 Invalid session configuration";
        // A null activity, a value of 0 instead of 10.0, and an unconfigured ad unit each fail
        // with -1. Call 4 fills from cfg-mid, whose 9 clears the 6.4 floor after -high misses 8.0.
        assertEquals(List.of("failed 1" + invalid, "failed 2" + invalid, "failed 3" + invalid, "success 4"), events);
    }

    @Test
    public void claimRule() {
        AdDemand.set("claim-high", 9, false, false);
        configure("claim");
        DFAdSessionManager.preloadInterstitialChain(activity, "claim", 1, 10.0, listener);
        // Still loading: the -1 value never claims, not even as the bottom catch-all.
        assertFalse(shouldClaimPreloadedAd("claim", 0, true));
        ShadowLooper.idleMainLooper();
        // Right after loading, the value still reads -1; after the bottom claim it reads 0.009,
        // the 9 fill divided by 1000. A 9.5 floor is above the fill, a non-bottom floor of 0 does
        // not claim, and after the claim a floor of 1 does not claim either.
        assertEquals(-1, DFAdSessionManager.getAdValueOnLoad("claim"), 0);
        assertFalse(shouldClaimPreloadedAd("claim", 9.5, false));
        assertFalse(shouldClaimPreloadedAd("claim", 0, false));
        assertTrue(shouldClaimPreloadedAd("claim", 0, true));
        assertFalse(shouldClaimPreloadedAd("claim", 1, false));
        assertEquals(0.009, DFAdSessionManager.getAdValueOnLoad("claim"), 1e-9);
    }

    @Test
    public void resetGivesOneHollowClaim() {
        AdDemand.set("reset-high", 9, false, false);
        configure("reset");
        assertFalse(shouldClaimPreloadedAd("reset", 9, false));
        DFAdSessionManager.preloadInterstitialChain(activity, "reset", 1, 10.0, listener);
        ShadowLooper.idleMainLooper();
        DFAdSessionManager.resetAdUnit("reset");
        // After a reset, one claim succeeds even at a floor of 100 and is marked hollow. The next
        // claim fails, and there is no interstitial to show.
        assertTrue(shouldClaimPreloadedAd("reset", 100, false));
        assertTrue(DFAdSessionManager.isHollowClaimed("reset"));
        assertFalse(shouldClaimPreloadedAd("reset", 1, true));
        assertNull(DFAdSessionManager.consumeLoadedInterstitial("reset"));
    }

    @Test
    public void replacedSessionStopsItsChain() {
        AdDemand.set("swap-mid", 7, false, false);
        configure("swap");
        DFAdSessionManager.preloadInterstitialChain(activity, "swap", 1, 10.0, listener);
        DFAdSessionManager.preloadRewardedChain(activity, "swap", 2, 10.0, listener);
        ShadowLooper.idleMainLooper();
        // The rewarded preload on the same ad unit replaces the interstitial session and stops its
        // chain. Only call 2 reports, and only the rewarded ad is ready; swap-mid's 7 clears the
        // 6.4 floor.
        assertEquals(List.of("success 2"), events);
        assertTrue(shouldClaimPreloadedAd("swap", 7, false));
        assertFalse(DFAdSessionManager.isInterstitialReady("swap"));
        assertTrue(DFAdSessionManager.isRewardedReady("swap"));
    }
}
