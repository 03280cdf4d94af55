package com.norvomex.ads;

/**
 * Carries the init outcome as a code string and a data string.
 */
public interface InitCallback {
    void onInitialized(String code, String data);
}
