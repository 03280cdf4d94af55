/*
 * Holds a process-wide Application; setInstance keeps only the first non-null value and ignores
 * later calls.
 */
package com.norvomex.base;

import android.app.Application;

public class App {

    private static Application _instance;

    public static Application getInstance() {
        return _instance;
    }

    public static void setInstance(Application iApp) {
        if (_instance == null) {
            _instance = iApp;
        }
    }
}
