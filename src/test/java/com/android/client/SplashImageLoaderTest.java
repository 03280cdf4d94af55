package com.android.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J34: the host's splash over a container, its cover dropped at once, then hidden (faded out) and removed. */
@RunWith(RobolectricTestRunner.class)
public class SplashImageLoaderTest {

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashCoversTheContainerThenIsHiddenAndRemoved() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(game);
        game.setContentView(container);

        SplashImageLoader.loadAndAddSplash(game, "example_splash", container);
        assertEquals(2, container.getChildCount());  // the cover, and the splash over it
        View splash = container.getChildAt(1);
        View logo = splash.findViewWithTag("logo");
        assertEquals(0.7f, ((ConstraintLayout.LayoutParams) logo.getLayoutParams()).matchConstraintPercentWidth, 0);
        idle(10);
        assertEquals(1, container.getChildCount());
        assertSame(splash, container.getChildAt(0));

        SplashImageLoader.hideSplash(container);
        assertEquals(1, container.getChildCount());  // fading out
        idle(300);
        assertEquals(0, container.getChildCount());

        // an unknown layout leaves the cover until the splash is removed
        SplashImageLoader.loadAndAddSplash(game, "no_such_layout", container);
        assertEquals(1, container.getChildCount());
        SplashImageLoader.removeSplash(container);
        idle(1);
        assertEquals(0, container.getChildCount());
    }
}
