/*
 * Checks ScreenLayoutController's window setup and InsetsHelper's inset reporting on a Robolectric
 * activity. The first test reads back the insets controller's requested visible types, the status
 * bar colour and the cutout mode after hiding the bars and again after showing them. The second
 * dispatches made-up insets and expects the navigation bar height to reach the listener.
 */
package com.norvomex.base.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutControllerTest {

    @Test
    public void barsAreHiddenAndShownAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Window window = activity.getWindow();
        // Bit masks, combined with | and tested with & below, so each assertion looks at the two
        // bar types only.
        int status = WindowInsets.Type.statusBars();
        int navigation = WindowInsets.Type.navigationBars();

        // The first two flags pick the bars to hide; with both true, both bars are expected
        // hidden, the status bar transparent and content laid into the short-edge cutout.
        ScreenLayoutController.configureScreen(activity, true, true, false);
        // 0 after masking means neither bar is requested visible.
        assertEquals(0, window.getInsetsController().getRequestedVisibleTypes() & (status | navigation));
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                window.getAttributes().layoutInDisplayCutoutMode);

        // with neither bar to hide, both come back
        ScreenLayoutController.configureScreen(activity, false, false, true);
        assertEquals(status | navigation, window.getInsetsController().getRequestedVisibleTypes() & (status | navigation));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT,
                window.getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp-420dpi")  // 1080x2400
    public void buttonBarOnATallScreenIsReported() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An array so the lambda can store the reported height; -1 marks that nothing was reported
        // yet.
        int[] nav = {-1};
        // Only the navigation value is kept; the listener's other arguments are ignored here.
        InsetsHelper.observeInsets(activity, (status, navigation, gesture, cutout, gestureMode, hasCutout) -> nav[0] = navigation);
        // a 48dp three-button bar
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 126)).build().toWindowInsets());
        // At 420 dpi one dp is 2.625 px, so the 24dp status bar is 63 px and the 48dp bar 126 px;
        // the listener must pass the pixel value on unchanged.
        assertEquals(126, nav[0]);
    }
}
