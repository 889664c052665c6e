package com.tradplus.n82;

public final class R {

    private R() {
    }

}
