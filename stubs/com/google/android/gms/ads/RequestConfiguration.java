// Stand-in for Google Mobile Ads (not served): request settings (none are set by the SDK's callers).
package com.google.android.gms.ads;

public final class RequestConfiguration {
    private RequestConfiguration() {
    }

    public static final class Builder {
        public RequestConfiguration build() {
            return new RequestConfiguration();
        }
    }
}
