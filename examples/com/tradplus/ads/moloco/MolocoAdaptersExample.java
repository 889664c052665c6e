/*
 * Puts each Moloco adapter through the host's sequence: both listeners set, loadCustomAd with
 * server extras carrying the placement and a bidding payload, a ready check and show for the
 * full-screen kinds, clean, then a bidding-token request. After each load, show and token request
 * the main looper is idled, so callbacks posted to it print before the next step. The last run
 * reuses the interstitial adapter with a banner placement id.
 */
package com.tradplus.ads.moloco;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.base.adapter.interstitial.TPInterstitialAdapter;
import com.tradplus.ads.base.adapter.reward.TPRewardAdapter;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.common.TPError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The host's part for the Moloco adapters: load, ready, show, clean and a bidding token for each. */
@RunWith(RobolectricTestRunner.class)
public class MolocoAdaptersExample {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void run() {
        run(new MolocoInterstitial(), "interstitial_home", "{\"adUnit\":\"interstitial_home\"}");
        run(new MolocoInterstitialVideo(), "rewarded_level", "{\"adUnit\":\"rewarded_level\"}");
        run(new MolocoNative(), "native_feed", "{\"adUnit\":\"native_feed\",\"title\":\"Green tea\",\"callToAction\":\"Install\"}");
        // An interstitial adapter given a placement named for a banner; the printed load and show
        // lines show how it handles a unit of another format.
        run(new MolocoInterstitial(), "banner_top", "{\"adUnit\":\"banner_top\"}");
    }

    private void run(TPBaseAdapter adapter, String placementId, String payload) {
        System.out.println("== " + adapter.getClass().getSimpleName() + " " + placementId);
        adapter.setLoadAdapterListener(new TPBaseAdapter.LoadAdapterListener() {
            public void loadAdapterLoaded(TPBaseAd ad) {
                // A native load hands over an ad whose title and call to action are printed; a
                // null ad prints just "loaded".
                System.out.println("loaded" + (ad == null ? "" : ": " + ad.getTitle() + " / " + ad.getCallToAction()));
            }

            public void loadAdapterLoadFailed(TPError error) {
                System.out.println("load failed: " + error);
            }
        });
        adapter.setShowListener(new TPBaseAdapter.ShowAdListener() {
            public void onAdShown() { System.out.println("shown"); }
            public void onAdClicked() { System.out.println("clicked"); }
            public void onAdClosed() { System.out.println("closed"); }
            public void onAdVideoStart() { System.out.println("video start"); }
            public void onAdVideoEnd() { System.out.println("video end"); }
            public void onAdVideoError(TPError error) { System.out.println("show failed: " + error); }
            public void onReward() { System.out.println("reward"); }
        });
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("appKey", "example-app");
        serverExtras.put("placementId", placementId);
        // The payload is JSON naming the same ad unit as placementId; the native one also carries
        // title and call-to-action fields.
        serverExtras.put("Bidding-Payload", payload);
        serverExtras.put("name", "Moloco");
        serverExtras.put("always_reward", "0");
        // The first map is passed empty, so every setting reaches the adapter through
        // serverExtras.
        adapter.loadCustomAd(context, new HashMap<>(), serverExtras);
        idle();
        // Only adapters of the two full-screen kinds are checked for readiness and shown; any
        // other kind goes straight on to clean.
        if (adapter instanceof TPInterstitialAdapter) {
            TPInterstitialAdapter interstitial = (TPInterstitialAdapter) adapter;
            System.out.println("ready: " + interstitial.isReady());
            interstitial.showAd();
        } else if (adapter instanceof TPRewardAdapter) {
            TPRewardAdapter rewarded = (TPRewardAdapter) adapter;
            System.out.println("ready: " + rewarded.isReady());
            rewarded.showAd();
        }
        idle();
        // clean runs before the token request, so the token is asked for after the loaded ad has
        // been cleaned up.
        adapter.clean();
        adapter.getBiddingToken(context, serverExtras, new HashMap<>(), (token, error) -> System.out.println("bidding token: " + token + (error == null ? "" : " " + error)));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
