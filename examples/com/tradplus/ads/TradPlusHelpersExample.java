/*
 * Calls three small TradPlus helpers as a host would and prints what each yields: the adapter
 * version log for a Moloco interstitial, the load-parameter map built from content signals, and a
 * Unity load configuration with and without bid markup. Log output is read back from Robolectric's
 * ShadowLog rather than from the console.
 */
package com.tradplus.ads;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.core.util.AdapterVersionLogUtil;
import com.tradplus.ads.moloco.MolocoInterstitial;
import com.tradplus.ads.open.content.TPContentSignals;
import com.tradplus.ads.unity.adapter.UnityMediationHelper;
import com.unity3d.ads.LoadConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The host's part for the small helpers: an adapter reporting its version, content signals, a Unity load. */
@RunWith(RobolectricTestRunner.class)
public class TradPlusHelpersExample {

    @Test
    public void run() {
        TPBaseAdapter adapter = new MolocoInterstitial();
        AdapterVersionLogUtil.printAdapterVersion(adapter, "Moloco");
        // The same adapter is logged a second time, so the TradPlusLog lines printed below show
        // whether a repeat call logs again.
        AdapterVersionLogUtil.printAdapterVersion(adapter, "Moloco");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TradPlusLog")) {
            // Newlines are stripped so that a multi-line log message prints as one line.
            System.out.println("TradPlusLog: " + item.msg.replace("\n", ""));
        }

        System.out.println("content signals: " + TPContentSignals.of("Drama", 1200, 0).toLoadParamMap());
        System.out.println("invalid content signals: " + TPContentSignals.of("Drama", 0, 0).toLoadParamMap());

        print(UnityMediationHelper.createLoadConfiguration("rewardedVideo", "<bid-markup/>"));
        // A null markup shows the configuration built without any bid markup, next to the one
        // above.
        print(UnityMediationHelper.createLoadConfiguration("rewardedVideo", null));
    }

    private static void print(LoadConfiguration configuration) {
        System.out.println("Unity load: placement=" + configuration.getPlacementId()
                + " mediation=" + configuration.getMediationInfo().getName()
                + " " + configuration.getMediationInfo().getVersion()
                + " adapter=" + configuration.getMediationInfo().getAdapterVersion()
                + " markup=" + configuration.getAdMarkup());
    }
}
