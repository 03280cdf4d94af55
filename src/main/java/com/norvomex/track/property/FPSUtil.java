package com.norvomex.track.property;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Samples the frame rate of the main thread: counts the frames drawn in one second, then rests
 * for a few seconds before the next sample. getFPS gives the last sample, 0 before the first.
 */
public class FPSUtil {

    private static final long SAMPLE_INTERVAL = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile int fps = 0;
    private int frames = 0;
    private long windowStart = 0;

    private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            if (windowStart == 0) {
                windowStart = frameTimeNanos;
            }
            frames++;
            if (frameTimeNanos - windowStart >= 1000000000L) {
                fps = frames;
                frames = 0;
                windowStart = 0;
                handler.postDelayed(FPSUtil.this::sample, SAMPLE_INTERVAL);
                return;
            }
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    /**
     * Choreographer belongs to the main thread, so sampling runs there, whichever thread calls
     * this.
     */
    public void startListenFPS() {
        handler.post(this::sample);
    }

    private void sample() {
        Choreographer.getInstance().postFrameCallback(frameCallback);
    }

    public int getFPS() {
        return fps;
    }
}
