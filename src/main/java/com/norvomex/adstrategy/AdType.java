/*
 * Ad formats that keep-ready counts and config overrides are keyed by.
 */
package com.norvomex.adstrategy;

public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    REWARDED_INTERSTITIAL,
    NATIVE
}
