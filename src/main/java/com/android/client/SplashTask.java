/*
 * Captures the view and its container at construction, so that one of the two SplashImageLoader
 * removals can be posted and run later.
 */
package com.android.client;

import android.view.View;
import android.view.ViewGroup;

/**
 * SplashImageLoader's deferred removals: kind 0 removes the cover, kind 1 the faded-out splash.
 */
final class SplashTask implements Runnable {
    private final int kind;
    private final View view;
    private final ViewGroup container;

    SplashTask(int kind, View view, ViewGroup container) {
        this.kind = kind;
        this.view = view;
        this.container = container;
    }

    @Override
    public void run() {
        if (kind == 0) {
            SplashImageLoader.removeCoverView(view, container);
        } else {
            SplashImageLoader.removeSplashView(view, container);
        }
    }
}
