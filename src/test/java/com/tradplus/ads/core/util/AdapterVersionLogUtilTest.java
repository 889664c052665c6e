/*
 * Checks how AdapterVersionLogUtil.printAdapterVersion writes an adapter's versions under the
 * TradPlusLog tag. It writes at most one line per platform name, worded for the default locale. A
 * version with nothing after its underscore is written as given.
 */
package com.tradplus.ads.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tradplus.ads.base.adapter.TPBaseAdapter;
import com.tradplus.ads.moloco.MolocoInterstitial;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AdapterVersionLogUtilTest {

    /** A real adapter, reporting the versions given. */
    private static TPBaseAdapter adapter(String adapterVersion, String networkVersion) {
        return new MolocoInterstitial() {
            @Override
            public String getNetworkVersion() {
                return networkVersion;
            }

            @Override
            public String getAdapterVersion() {
                return adapterVersion;
            }
        };
    }

    private static List<ShadowLog.LogItem> logs() {
        return ShadowLog.getLogsForTag("TradPlusLog");
    }

    @After
    public void restoreLocale() {
        // Locale.setDefault changes the whole JVM, so without this the Chinese test's locale would
        // carry into later tests.
        Locale.setDefault(Locale.US);
    }

    @Test
    public void logsBothVersionsOncePerPlatform() {
        AdapterVersionLogUtil.printAdapterVersion(new MolocoInterstitial(), "Moloco");
        AdapterVersionLogUtil.printAdapterVersion(new MolocoInterstitial(), "Moloco");

        // The second call with the same platform name writes nothing.
        assertEquals(1, logs().size());
        String line = logs().get(0).msg;
        assertTrue(line, line.contains("the adapter version is 82.16.9.0.1"));
        assertTrue(line, line.contains("the adapted third-party version is 4.11.1"));
        assertTrue(line, line.contains("currently integrated third-party version is 4.11.1"));
    }

    @Test
    public void versionWithoutASecondPartIsLoggedRaw() {
        AdapterVersionLogUtil.printAdapterVersion(adapter("1.2.3_", "9"), "Trailing");
        AdapterVersionLogUtil.printAdapterVersion(adapter("1.2.3", "9"), "Plain");
        AdapterVersionLogUtil.printAdapterVersion(adapter("", "9"), "Empty");
        AdapterVersionLogUtil.printAdapterVersion(adapter("5.0_1", "9"), "Empty");

        // The empty adapter version writes no line, and the later 5.0_1 call under the same name
        // Empty writes none either, so only Trailing and Plain appear.
        assertEquals(2, logs().size());
        assertTrue(logs().get(0).msg.contains("the adapter version is 1.2.3_, "));
        assertTrue(logs().get(1).msg.contains("the adapter version is 1.2.3, "));
    }

    @Test
    public void chineseDeviceGetsChineseLine() {
        Locale.setDefault(Locale.CHINA);
        AdapterVersionLogUtil.printAdapterVersion(adapter("1.0_2.0", "2.0"), "Chinese");

        // Under Locale.CHINA, the line opens with the Chinese wording followed by the platform
        // name.
        assertTrue(logs().get(0).msg.startsWith("当前竞价请求或瀑布流请求的源为Chinese"));
    }
}
