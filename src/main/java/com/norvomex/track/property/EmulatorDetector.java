/*
 * Reports whether the app runs on an emulator by matching the build fingerprint, model, hardware
 * and product strings against markers that emulator images carry; a single match is enough.
 */
package com.norvomex.track.property;

import android.os.Build;

/**
 * Tells an emulator by the build values that emulator images set.
 */
public class EmulatorDetector {

    public boolean isEmulator() {
        // The checks are ORed and stop at the first match; only the last one needs two fields,
        // brand and device both starting with "generic".
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.startsWith("sdk")
                || Build.PRODUCT.contains("emulator")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"));
    }
}
