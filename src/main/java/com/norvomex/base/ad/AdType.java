/*
 * Lists the ad formats, each paired with the lowercase name it carries.
 */
package com.norvomex.base.ad;

public enum AdType {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED("rewarded"),
    NATIVE("native"),
    SPLASH("splash");
    /**
     * Public and final, so reading it directly gives the same string as getValue.
     */
    public final String value;

    AdType(String key) {
        this.value = key;
    }

    public String getValue() {
        return value;
    }

}
