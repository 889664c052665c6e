/*
 * Shows how banner sizes reach Google AdSize arrays. App-chosen sizes go into a local-params map,
 * with an extra entry added under placement "home". Server size codes 1 to 6 are then resolved
 * with no app sizes at all. The run ends by reading a BANNER-sized AdView back through
 * updateBannerAdSize.
 */
package com.tradplus.ads.google;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Map;

/** The TradPlus host's part: app banner sizes put into local params, resolved into AdSize lists, and a view's size read back. */
@RunWith(RobolectricTestRunner.class)
public class GAMAdSizeExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        Map<String, Object> localParams = GAMAdSize.localParams(GAMAdSize.custom(320, 50), GAMAdSize.custom(AdSize.MEDIUM_RECTANGLE));
        GAMAdSize.putAdSizes(localParams, "home", GAMAdSize.custom(AdSize.LEADERBOARD));
        // Only "home" was given its own sizes above, so printing "feed" next to "home" shows what
        // that per-placement entry changes.
        print("app sizes, placement 'feed'", GAMAdSize.toGoogleAdSizes("feed", "2", context, 0, 0, localParams));
        print("app sizes, placement 'home'", GAMAdSize.toGoogleAdSizes("home", "2", context, 0, 0, localParams));
        // The trailing true, first with an explicit 360 by 120 box and then with 0 by 0, sets a
        // given width against the screen width the next label names.
        print("inline adaptive 360 wide, 120 high", GAMAdSize.toGoogleAdSizes("feed", "1", context, 360, 120, null, true));
        print("inline adaptive, screen width", GAMAdSize.toGoogleAdSizes("feed", "1", context, 0, 0, null, true));
        for (String code : new String[]{"1", "2", "3", "4", "5", "6"}) {
            print("server code " + code, GAMAdSize.toGoogleAdSizes("feed", code, context, 0, 0, null));
        }
        AdView adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        System.out.println("banner view showing " + adView.getAdSize() + ": " + GAMAdSize.updateBannerAdSize(adView));
    }

    private static void print(String label, AdSize[] sizes) {
        System.out.println(label + ": " + Arrays.toString(sizes));
    }
}
