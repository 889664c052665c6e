// Stand-in for Google Mobile Ads' paid value of an impression, in micros of a US dollar.
package com.google.android.gms.ads;

public final class AdValue {

    private final long valueMicros;

    AdValue(long valueMicros) {
        this.valueMicros = valueMicros;
    }

    public long getValueMicros() {
        return valueMicros;
    }
}
