/*
 * Tests how GAMAdSize picks banner sizes. Per-placement sizes in the local params come first, then
 * app-wide ones, then inline adaptive or the server code, with 320x50 as the default. It also
 * checks argument validation and reading a view's size back. The screen is fixed at 400 by 700 dp
 * at density 1, which sets the adaptive fallback numbers.
 */
package com.tradplus.ads.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.admanager.AdManagerAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-mdpi")
public class GAMAdSizeTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String sizes(String placementId, String serverCode, int width, int height, Map<String, Object> localParams, boolean inline) {
        // Arrays.toString shows each chosen size as width x height text with a suffix, for example
        // 728x90_ld.
        return Arrays.toString(GAMAdSize.toGoogleAdSizes(placementId, serverCode, context, width, height, localParams, inline));
    }

    @Test
    public void appSizesWinOverInlineAdaptiveAndServerCode() {
        Map<String, Object> localParams = GAMAdSize.localParams(GAMAdSize.custom(300, 200), GAMAdSize.custom(AdSize.LEADERBOARD));
        assertEquals("[300x200, 728x90_ld]", sizes("p1", "3", 0, 0, localParams, true));
    }

    @Test
    public void placementSizesWinEvenWhenInvalidAndInvalidItemsAreSkipped() {
        Map<String, Object> localParams = GAMAdSize.localParams(GAMAdSize.custom(AdSize.BANNER));
        GAMAdSize.putAdSizes(localParams, "p1", GAMAdSize.custom(AdSize.FULL_BANNER));
        localParams.put("gam_ad_sizes_p2", List.of("320x50", 7));
        localParams.put("gam_ad_sizes_p3", List.of("junk", GAMAdSize.custom(AdSize.MEDIUM_RECTANGLE)));
        // p1's own FULL_BANNER beats the app-wide BANNER. p2 has an entry whose items are all
        // invalid, since the text 320x50 and the number 7 are not GAMAdSize values; the app-wide
        // size is then not used, and server code 2 decides. p3 keeps its one valid item. other has
        // no entry and takes the app-wide BANNER.
        assertEquals("[468x60_fb]", sizes("p1", "2", 0, 0, localParams, false));
        assertEquals("[320x100_lb]", sizes("p2", "2", 0, 0, localParams, false));
        assertEquals("[300x250_mr]", sizes("p3", "2", 0, 0, localParams, false));
        assertEquals("[320x50_mb]", sizes("other", "2", 0, 0, localParams, false));
    }

    @Test
    public void nullAndEmptyArgumentsAreRejected() {
        Map<String, Object> localParams = new HashMap<>();
        GAMAdSize size = GAMAdSize.custom(1, 1);
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.custom(0, 50));
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.custom(null));
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.putAdSizes(null, size));
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.putAdSizes(localParams));
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.putAdSizes(localParams, "", size));
        assertThrows(IllegalArgumentException.class, () -> GAMAdSize.putAdSizes(localParams, size, null));
        // None of the rejected calls changed the map.
        assertTrue(localParams.isEmpty());
    }

    @Test
    public void inlineAdaptiveFallbacksAndServerCodes() {
        assertEquals("[300x90_ia]", sizes(null, null, 300, 90, null, true));
        assertEquals("[300x700_ia]", sizes(null, null, 300, 0, null, true));
        assertEquals("[400x90_ia]", sizes(null, null, 0, 90, null, true));
        // A zero width or height falls back to the 400 by 700 dp screen.
        assertEquals("[400x700_ia]", sizes(null, null, 0, 0, null, true));
        StringBuilder server = new StringBuilder();
        for (String code : new String[]{"2", "3", "4", "5", "7", null}) {
            server.append(sizes(null, code, 300, 90, null, false));
        }
        // Codes 2 to 5 pick fixed sizes, while 7 and null fall back to 320x50.
        assertEquals("[320x100_lb][300x250_mr][468x60_fb][728x90_ld][320x50_mb][320x50_mb]", server.toString());
        assertEquals("[300x90_ia]", sizes(null, "6", 300, 90, null, false));
        // Code 6 gives an adaptive size without the inline flag, but a zero height also resets the
        // width: 300 by 0 becomes 400 by 700, not 300 by 700.
        assertEquals("[400x700_ia]", sizes(null, "6", 300, 0, null, false));
    }

    @Test
    public void bannerSizeIsReadBackBeforeTheUnderscore() {
        AdView adView = new AdView(context);
        AdManagerAdView adManagerAdView = new AdManagerAdView(context);
        assertEquals(Map.of(), GAMAdSize.updateBannerAdSize(adView));
        adView.setAdSize(AdSize.BANNER);
        adManagerAdView.setAdSize(new AdSize(300, 200));
        assertEquals(Map.of("banner_ad_size", "320x50"), GAMAdSize.updateBannerAdSize(adView));
        assertEquals(Map.of("banner_ad_size", "300x200"), GAMAdSize.updateBannerAdSize(adManagerAdView));
        // The map key is banner_ad_size, and its value is the size text before the underscore. A
        // view without a size, or an argument that is not a view, yields an empty map.
        assertEquals(Map.of(), GAMAdSize.updateBannerAdSize("320x50_mb"));
    }
}
