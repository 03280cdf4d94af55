package com.norvomex.core.util;

import com.norvomex.base.util.Util;

/**
 * App values by index: 10 is the package name.
 */
public class Helper {
    public static String getConfig(int index) {
        return index == 10 ? Util.packageName() : null;
    }
}
