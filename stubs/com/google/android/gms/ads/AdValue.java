// Stand-in for Google Mobile Ads (not served): what an impression paid.
package com.google.android.gms.ads;

public final class AdValue {
    private final long valueMicros;
    private final String currencyCode;

    AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
