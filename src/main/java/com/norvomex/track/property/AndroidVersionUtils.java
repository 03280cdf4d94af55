package com.norvomex.track.property;

import android.os.Build;

/**
 * The major part of the Android release, e.g. "15" for "15" and "8" for "8.1.0".
 */
public class AndroidVersionUtils {

    public static String getAndroidMajorVersion() {
        String release = Build.VERSION.RELEASE;
        if (release == null || release.isEmpty()) {
            return String.valueOf(Build.VERSION.SDK_INT);
        }
        int dot = release.indexOf('.');
        return dot > 0 ? release.substring(0, dot) : release;
    }
}
