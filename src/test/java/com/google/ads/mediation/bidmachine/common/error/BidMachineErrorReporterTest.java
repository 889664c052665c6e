/*
 * Checks that BidMachineErrorReporter turns BMError values and an expiry into AdError objects in
 * the io.bidmachine domain. It passes them to a load callback or a Kotlin listener and logs each
 * message under the tag given to its constructor.
 */
package com.google.ads.mediation.bidmachine.common.error;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;

import io.bidmachine.utils.BMError;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BidMachineErrorReporterTest {

    @Test
    public void mappedErrorReachesLogCallbackAndListener() {
        BidMachineErrorReporter reporter = new BidMachineErrorReporter("BMTest");
        List<String> reached = new ArrayList<>();
        MediationAdLoadCallback<Object, Object> callback = error -> reached.add("callback " + describe(error));
        // An expiry becomes code 107 with the message Ad expired, while a BMError keeps its own
        // code and message.
        reporter.reportExpired(callback);
        reporter.reportError(new BMError(103, "No fill"), callback);
        reporter.reportErrorWithListener(new BMError(105, "Timeout"), error -> {
            reached.add("listener " + describe(error));
            // The listener is a Kotlin function type, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        // A null listener leaves only the log.
        reporter.reportErrorWithListener(new BMError(106, "Destroyed"), null);

        assertEquals(List.of("callback 107 Ad expired io.bidmachine", "callback 103 No fill io.bidmachine",
                "listener 105 Timeout io.bidmachine"), reached);
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BMTest")) {
            logged.add(item.msg);
        }
        // The log holds only the message, one line per report, including the report that had no
        // listener.
        assertEquals(List.of("Ad expired", "No fill", "Timeout", "Destroyed"), logged);
    }

    private static String describe(AdError error) {
        return error.getCode() + " " + error.getMessage() + " " + error.getDomain();
    }
}
