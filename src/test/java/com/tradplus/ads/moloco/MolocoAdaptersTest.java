/*
 * Runs the interstitial, rewarded and native adapters through TPBaseAdapter's load, show, clean
 * and bid token calls under Robolectric. Server extras carry an app key, a placement id and a JSON
 * bid payload whose fields decide the outcome, such as a click, a skip or native assets. Load and
 * show callbacks are written to events as short strings, with error code and message for failures.
 * The main looper is idled after each call so posted callbacks arrive before the asserts.
 */
package com.tradplus.ads.moloco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The SDK initializes once per process: the init failure test must run first, hence the name order. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MolocoAdaptersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    /**
     * Set by the load listener so the native test can read the loaded ad's assets.
     */
    private TPBaseAd loadedAd;

    private final TPBaseAdapter.LoadAdapterListener loadListener = new TPBaseAdapter.LoadAdapterListener() {
        public void loadAdapterLoaded(TPBaseAd ad) {
            loadedAd = ad;
            events.add("loaded");
        }

        public void loadAdapterLoadFailed(TPError error) {
            add("failed", error);
        }
    };

    private final TPBaseAdapter.ShowAdListener showListener = new TPBaseAdapter.ShowAdListener() {
        public void onAdShown() { events.add("shown"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onAdVideoStart() { events.add("start"); }
        public void onAdVideoEnd() { events.add("end"); }
        public void onAdVideoError(TPError error) { add("showFailed", error); }
        public void onReward() { events.add("reward"); }
    };

    private void add(String event, TPError error) {
        events.add(event + " " + error.getErrorCode() + " " + error.getErrorMessage());
    }

    private static Map<String, String> extras(String placementId, String payload, String... more) {
        Map<String, String> extras = new HashMap<>();
        extras.put("appKey", "app-1");
        extras.put("placementId", placementId);
        extras.put("Bidding-Payload", payload);
        // more holds keys and values in turn, so its length must be even; an odd length reads past
        // the end.
        for (int i = 0; i < more.length; i += 2) {
            extras.put(more[i], more[i + 1]);
        }
        return extras;
    }

    private static String bid(String adUnit, String more) {
        // more goes inside the braces and so starts with a comma: bid("a", ",\"clicked\":true")
        // gives {"adUnit":"a","clicked":true}.
        return "{\"adUnit\":\"" + adUnit + "\"" + more + "}";
    }

    private <T extends TPBaseAdapter> T load(T adapter, Map<String, String> serverExtras) {
        adapter.setLoadAdapterListener(loadListener);
        adapter.setShowListener(showListener);
        adapter.loadCustomAd(context, new HashMap<>(), serverExtras);
        idle();
        return adapter;
    }

    private String token(TPBaseAdapter adapter, Context context) {
        adapter.getBiddingToken(context, extras(null, null), null, (token, error) -> events.add(error == null ? "token " + token : "tokenFailed " + error.getErrorCode() + " " + error.getErrorMessage()));
        idle();
        // Removes the token callback's string again so the test's event list is left as it was;
        // this assumes the callback arrived while idling.
        return events.remove(events.size() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void a_initFailureIsALoadFailureOrATokenError() {
        Map<String, String> noAppKey = extras("interstitial_home", bid("interstitial_home", ""));
        noAppKey.remove("appKey");
        load(new MolocoInterstitial(), noAppKey);
        // The token request reuses the same extras, so it fails with code 1001 for the same
        // missing app key.
        new MolocoNative().getBiddingToken(context, noAppKey, null, (token, error) -> add("tokenFailed", error));
        idle();
        assertEquals(List.of("failed 1001 No app key to initialize with", "tokenFailed 1001 No app key to initialize with"), events);
    }

    @Test
    public void interstitialLoadsShowsAndCleans() {
        MolocoInterstitial adapter = load(new MolocoInterstitial(), extras("interstitial_home", bid("interstitial_home", ",\"clicked\":true")));
        assertTrue(adapter.isReady());
        assertNotNull(adapter.getNetworkObjectAd());
        adapter.showAd();
        idle();
        adapter.clean();
        assertFalse(adapter.isReady());
        assertEquals(List.of("loaded", "shown", "clicked", "closed"), events);
        // The payload's clicked flag produces the clicked event, and after clean the adapter is no
        // longer ready. Only the fixed start of the token is compared.
        assertTrue(token(adapter, context).startsWith("token VFJBRFBMVVM6YXBwLTE6"));
    }

    @Test
    public void rewardOnCloseOnlyWhenEarnedOrAlwaysReward() {
        String watched = bid("rewarded_level", "");
        String skipped = bid("rewarded_level", ",\"skipped\":true");
        String skippedAndClicked = bid("rewarded_level", ",\"skipped\":true,\"clicked\":true");
        MolocoInterstitialVideo adapter = new MolocoInterstitialVideo(); // cleaned and loaded again for each show
        for (String[] run : new String[][]{{watched, "0"}, {skipped, "0"}, {skippedAndClicked, "1"}}) {
            load(adapter, extras("rewarded_level", run[0], "always_reward", run[1]));
            assertTrue(adapter.isReady());
            adapter.showAd();
            idle();
            adapter.clean();
        }
        // Each run reuses one adapter and cleans it after the show. A watched run rewards between
        // start and end. A skipped run with always_reward 0 gets no reward. A skipped run with
        // clicked and always_reward 1 gets the reward after the click.
        assertEquals(List.of("loaded", "shown", "start", "reward", "end", "closed",
                "loaded", "shown", "start", "end", "closed",
                "loaded", "shown", "start", "clicked", "reward", "end", "closed"), events);
        assertTrue(token(new MolocoInterstitialVideo(), context).startsWith("token "));
    }

    @Test
    public void nativeHandsOnItsAssets() {
        MolocoNative adapter = load(new MolocoNative(), extras("native_feed", bid("native_feed", ",\"title\":\"Tea\",\"icon\":\"file:/tea.png\"")));
        assertEquals(List.of("loaded"), events);
        assertTrue(loadedAd instanceof MolocoNativeAd);
        assertEquals("Tea", loadedAd.getTitle());
        // The title and icon URL come straight from the payload's title and icon fields.
        assertEquals("file:/tea.png", loadedAd.getIconImageUrl());
        adapter.clean();
        assertTrue(token(adapter, context).startsWith("token "));
        // MolocoNative reads need_down_load_img from the map the host hands first: with "true", an image that can't be fetched fails the load.
        MolocoNative download = new MolocoNative();
        download.setLoadAdapterListener(loadListener);
        download.loadCustomAd(context, new HashMap<>(Map.of("need_down_load_img", "true")), extras("native_feed", bid("native_feed", ",\"icon\":\"file:/missing.png\"")));
        idle();
        assertEquals(2, events.size());
        // The failure carries a null code and a message that starts with the icon path;
        // events.get(0) is still the first load's entry.
        assertTrue(events.get(1), events.get(1).startsWith("failed null file:/missing.png: "));
    }

    @Test
    public void createLoadAndShowFailures() {
        MolocoInterstitial never = new MolocoInterstitial();
        never.setShowListener(showListener);
        never.showAd();
        load(new MolocoInterstitial(), extras("banner_top", bid("banner_top", "")));
        load(new MolocoInterstitialVideo(), extras("rewarded_level", bid("rewarded_other", "")));
        load(new MolocoNative(), extras("native_feed", "not json"));
        // Showing before any load fails with a null code. A banner_top placement is unknown to the
        // interstitial format (102). A payload for rewarded_other is refused for rewarded_level
        // (2002). A payload that is not JSON fails with a null code and a null message.
        assertEquals(List.of("showFailed null showFailed: rewardedAd == null",
                "failed 102 Unknown ad unit for this ad format",
                "failed 2002 The bid payload is for another ad unit",
                "failed null null"), events);
    }

    @Test
    public void tokenFailsWithoutContext() {
        // A null context alone is enough to fail the token request with 4001.
        assertEquals("tokenFailed 4001 A bid token needs an initialized SDK and a context", token(new MolocoInterstitial(), null));
    }
}
