/*
 * Sets up an activity's window for edge-to-edge drawing and then hides or shows the status and
 * navigation bars. It first stops the decor from fitting system windows and makes both bars
 * transparent. It then chooses a display cutout mode and finally applies bar visibility through an
 * insets controller, so hidden bars reappear temporarily on a swipe.
 */
package com.norvomex.base.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class ScreenLayoutController {

    public static void configureScreen(Activity activity,
                                       boolean hideStatusBar,
                                       boolean hideNavigationBar,
                                       boolean autoReduceBottomInset) {
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();

        // With fitting turned off, content is laid out behind the bars, which is why their colours
        // are made transparent next.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        window.setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(Color.TRANSPARENT);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // True keeps the DEFAULT cutout mode. False uses SHORT_EDGES, letting content extend
            // into cutouts on the short edges.
            if (autoReduceBottomInset) {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
            } else {
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }
            window.setAttributes(layoutParams);
        }

        WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());

        insetsController.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        int typesToHide = 0;
        if (hideStatusBar) {
            // The flags are ORed together, so with both true a single hide call covers statusBars
            // and navigationBars.
            typesToHide |= WindowInsetsCompat.Type.statusBars();
        }
        if (hideNavigationBar) {
            typesToHide |= WindowInsetsCompat.Type.navigationBars();
        }

        // With both flags false the mask stays 0 and all system bars are shown instead, so calling
        // again with false restores bars hidden by an earlier call.
        if (typesToHide != 0) {
            insetsController.hide(typesToHide);
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars());
        }
    }
}
