/*
 * Holds the SDK version string as a compile-time constant, so callers inline its value.
 */
package com.norvomex.base;

public class Version {

    public static final String SDK_VERSION_CODE = "10.0.2-trajectory-6";
}
