package com.norvomex.base.ad.ivy;

/**
 * The ad types the host's IvyAdCallbacks are told of (those of AdType).
 */
public enum IvyAdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    NATIVE,
    SPLASH
}
