package com.norvomex.ads;

/**
 * Carries the init outcome: the country code (may be empty) and the platform's name.
 */
public interface InitCallback {
    void onInitialized(String countryCode, String platform);
}
