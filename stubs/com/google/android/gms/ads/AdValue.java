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

    /** The value's currency: this stand-in's values are in US dollars. */
    public String getCurrencyCode() {
        return "USD";
    }

    /** How exact the value is: 3, precise (the price the filled bid paid). */
    public int getPrecisionType() {
        return 3;
    }
}
