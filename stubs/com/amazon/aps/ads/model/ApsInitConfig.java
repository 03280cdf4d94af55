// Stand-in for Amazon APS (not served): what the start is given: the app key.
package com.amazon.aps.ads.model;

public final class ApsInitConfig {
    private final String appKey;

    public ApsInitConfig(String appKey) {
        this.appKey = appKey;
    }
}
