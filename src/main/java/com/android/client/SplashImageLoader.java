/*
 * Shows a named splash layout over a container and takes it down again, keeping the current
 * splash, a plain cover view and an isRemoving flag in static fields shared by all callers.
 * loadAndAddSplash clears any earlier views, adds the cover in the window background color, then
 * inflates the layout above it and fades it in. hideSplash fades the splash out with a SplashTask
 * as end action, while removeSplash drops both views at once on the main thread.
 */
package com.android.client;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvomex.base.ILog;

public class SplashImageLoader {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while a fade-out runs so hideSplashNow ignores repeat calls; cleared by
     * removeSplashViewNow, removeSplashImmediate and loadAndAddSplash.
     */
    private static volatile boolean isRemoving = false;
    private static volatile View currentSplashView = null;
    /**
     * Cleared by hideSplashNow, by removeSplashImmediate, or by removeCoverViewNow when given this
     * same view.
     */
    private static volatile View fastCoverView = null;

    private static int getWindowBackgroundColor(Context context) {
        // Resolves windowBackground with references followed, so a theme pointing at a color
        // resource still yields a color type whose data is the ARGB int.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.windowBackground, typedValue, true);
        // Only a plain color background can be reused; anything else falls back to white
        if (typedValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && typedValue.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return typedValue.data;
        }
        return Color.WHITE;
    }

    private static void removeCoverViewNow(final View targetCover, final ViewGroup container) {
        try {
            if (null == fastCoverView) {
                return;
            }
            // A stale target, such as a cover from an earlier load, is ignored so the newer cover
            // stays.
            if (fastCoverView == targetCover) {
                if (fastCoverView.getParent() == container) {
                    container.removeView(fastCoverView);
                }
                fastCoverView = null;
            }
        } catch (Exception e) {
        }
    }

    private static void removeSplashViewNow(final View targetSplash, final ViewGroup container) {
        try {
            if (targetSplash.getParent() == container) {
                container.removeView(targetSplash);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears the field only when it still points at this view, so a splash loaded during the
        // fade is not forgotten.
        if (currentSplashView == targetSplash) {
            currentSplashView = null;
        }
        isRemoving = false;
        ILog.d("unity", "call hide splash: splashView remove animation end");
    }

    private static void hideSplashNow(final ViewGroup container) {
        try {
            // A second call during the 220 ms fade returns here instead of restarting the
            // animation.
            if (isRemoving) {
                ILog.d("unity", "call hide splash: isRemoving");
                return;
            }
            try {
                if (null != fastCoverView) {
                    if (fastCoverView.getParent() == container) {
                        container.removeView(fastCoverView);
                    }
                    fastCoverView = null;
                }
            } catch (Exception ignored) {
            }
            View splashView = currentSplashView;
            if (splashView == null) {
                ILog.d("unity", "call hide splash: splashView is null");
                return;
            }
            // A splash detached elsewhere or added to another container is dropped rather than
            // animated.
            if (splashView.getParent() != container) {
                currentSplashView = null;
                ILog.d("unity", "call hide splash: splashView parent error");
                return;
            }
            isRemoving = true;
            // Cancels a fade-in still running from loadAndAddSplash, so the fade-out starts from
            // the current alpha.
            splashView.animate().cancel();
            splashView.animate().alpha(0f).setDuration(220).withEndAction(new SplashTask(1, splashView, container)).start();
        } catch (Exception e) {
            ILog.d("unity", "call hide splash: splashView remove error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Removes both views without animation and resets isRemoving, so an interrupted fade no longer
     * blocks hideSplash.
     */
    private static void removeSplashImmediate(final ViewGroup container) {
        try {
            if (null != fastCoverView) {
                if (fastCoverView.getParent() == container) {
                    container.removeView(fastCoverView);
                }
                fastCoverView = null;
            }
        } catch (Exception e) {

        }
        try {
            if (null != currentSplashView) {
                // A cancelled animator does not run its end action, so a pending fade-out's
                // SplashTask never fires for this view.
                currentSplashView.animate().cancel();
                if (currentSplashView.getParent() == container) {
                    container.removeView(currentSplashView);
                }
                currentSplashView = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        isRemoving = false;
    }

    public static void hideSplash(final ViewGroup container) {
        hideSplashNow(container);
    }

    public static void removeCoverView(final View targetCover, final ViewGroup container) {
        removeCoverViewNow(targetCover, container);
    }

    public static void removeSplashView(final View targetSplash, final ViewGroup container) {
        removeSplashViewNow(targetSplash, container);
    }

    public static void loadAndAddSplash(Context context, String layoutRes, final ViewGroup container) {
        if (context == null || container == null || layoutRes == null) {
            return;
        }
        try {
            // Clears the previous splash and cover so the static fields refer only to the views
            // added below.
            removeSplashImmediate(container);
            isRemoving = false;
            int windowBg = getWindowBackgroundColor(context);
            // Opaque cover shown at once, until the splash layout has faded in
            View cover = new View(context);
            try {
                if (windowBg == Color.WHITE) {
                    cover.setBackgroundColor(Color.WHITE);
                } else {
                    cover.setBackgroundColor(windowBg);
                }
            } catch (Exception ignored) {
            }
            cover.setClickable(true);
            cover.setFocusable(true);
            cover.setAlpha(1f);
            fastCoverView = cover;
            // Added before the layout lookup, so a layout name that getIdentifier cannot find,
            // which returns 0, leaves only the cover on screen.
            container.addView(cover, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            int layoutId = context.getResources().getIdentifier(layoutRes, "layout", context.getPackageName());
            if (layoutId == 0) {
                return;
            }
            // Inflated against the container but not attached; addView places it after the cover,
            // so it draws on top.
            View splash = LayoutInflater.from(context).inflate(layoutId, container, false);
            splash.setClickable(true);
            splash.setFocusable(true);
            try {
                if (windowBg == Color.WHITE) {
                    splash.setBackgroundColor(Color.WHITE);
                } else {
                    splash.setBackgroundColor(windowBg);
                }
            } catch (Exception ignored) {
            }
            currentSplashView = splash;
            container.addView(splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Starts transparent at 102 percent scale; the 250 ms animation below fades it in
            // while shrinking it to normal size.
            splash.setAlpha(0f);
            splash.setScaleX(1.02f);
            splash.setScaleY(1.02f);
            // The tagged logo must be an ImageView inside a ConstraintLayout, since both are cast.
            View imageView = (ImageView) splash.findViewWithTag("logo");
            if (imageView != null) {
                imageView.animate().cancel();
                imageView.setAlpha(0f);
                imageView.setScaleX(0.92f);
                imageView.setScaleY(0.92f);
                // Logo width is 25 percent of the parent in landscape and 70 percent in portrait;
                // setLayoutParams reapplies the edited params.
                boolean isLandscape = context.getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE;
                ((ConstraintLayout.LayoutParams) imageView.getLayoutParams()).matchConstraintPercentWidth = isLandscape ? 0.25f : 0.7f;
                imageView.setLayoutParams(imageView.getLayoutParams());
            }
            splash.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(250).start();
            mainHandler.postDelayed(new SplashTask(0, cover, container), 5);
            if (imageView != null) {
                imageView.animate().cancel();
                // The logo grows from 92 percent and fades in over 450 ms, ending after the splash
                // fade.
                imageView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(450).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeSplash(final ViewGroup container) {
        // Posted to the main looper so callers on any thread still change views on the UI thread.
        mainHandler.post(() -> removeSplashImmediate(container));
    }
}
