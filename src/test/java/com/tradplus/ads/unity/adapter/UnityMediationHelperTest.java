/*
 * Checks that the helper builds a Unity Ads load configuration carrying the placement, the bid
 * markup, and fixed mediation name and version strings, and that an empty markup is left out.
 */
package com.tradplus.ads.unity.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.ads.LoadConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityMediationHelperTest {

    @Test
    public void configurationCarriesPlacementMediationAndMarkup() {
        LoadConfiguration configuration = UnityMediationHelper.createLoadConfiguration("video", "<adm/>");

        assertEquals("video", configuration.getPlacementId());
        assertEquals("<adm/>", configuration.getAdMarkup());
        assertEquals("TradPlus", configuration.getMediationInfo().getName());
        assertEquals("16.9.0", configuration.getMediationInfo().getVersion());
        assertEquals("5.16.9.0.2_4.20.0", configuration.getMediationInfo().getAdapterVersion());
    }

    @Test
    public void emptyMarkupIsLeftOut() {
        // An empty markup reads back as null rather than "", so the configuration carries no
        // markup at all.
        assertNull(UnityMediationHelper.createLoadConfiguration("video", "").getAdMarkup());
    }
}
