/*
 * Drives a BidMachine error reporter through its three reporting entry points and prints the code,
 * message and domain of each AdError it hands back. The first two calls take a plain callback, as
 * a load callback would. The third takes a Kotlin function type, so its Java lambda must return
 * Unit.INSTANCE.
 */
package com.google.ads.mediation.bidmachine.common.error;

import com.google.android.gms.ads.AdError;

import io.bidmachine.utils.BMError;
import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mediation host's part: a BidMachine adapter reports load errors to a load callback and to a listener. */
@RunWith(RobolectricTestRunner.class)
public class BidMachineErrorReporterExample {

    @Test
    public void run() {
        BidMachineErrorReporter reporter = new BidMachineErrorReporter("BidMachineAdapter");
        reporter.reportExpired(error -> print("load callback", error));
        reporter.reportError(new BMError(103, "No fill"), error -> print("load callback", error));
        reporter.reportErrorWithListener(new BMError(105, "Request timed out"), error -> {
            print("listener", error);
            return Unit.INSTANCE;
        });
    }

    private static void print(String receiver, AdError error) {
        System.out.println(receiver + " got code=" + error.getCode() + " message=" + error.getMessage() + " domain=" + error.getDomain());
    }
}
