// Stand-in for the Moloco SDK's ad description handed to load and show callbacks.
package com.moloco.sdk.publisher;

public final class MolocoAd {

    MolocoAd() {
    }
}
