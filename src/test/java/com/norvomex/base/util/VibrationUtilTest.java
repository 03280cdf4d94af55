/*
 * Checks, under Robolectric, that a waveform vibration clamps its amplitude array in place and
 * passes the timing pattern on to the platform vibrator.
 */
package com.norvomex.base.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VibrationUtilTest {

    @Test
    public void waveformReachesTheVibrator() {
        Application app = RuntimeEnvironment.getApplication();
        // amplitudes outside 0..255 would be refused by the platform: they are clamped first
        int[] amplitudes = {0, 300, 0, -5};
        VibrationUtil.getInstance().vibrateWaveform(app, new long[]{0, 100, 50, 200}, amplitudes, -1);

        // The caller's own array is changed in place: 300 becomes 255 and -5 becomes 0, while the
        // zeros stay as they are.
        assertArrayEquals(new int[]{0, 255, 0, 0}, amplitudes);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertArrayEquals(new long[]{0, 100, 50, 200}, shadowOf(vibrator).getPattern());
    }
}
