package com.norvomex.track.property;

import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

/**
 * Counts the frames the main thread draws, one second at a time. getFPS gives the count of the
 * last full second, 0 until one has passed.
 */
public class FPSUtil {

    private volatile int fps = 0;
    private int frames = 0;
    private long windowStart = 0;

    /**
     * Choreographer belongs to the main thread, so the listener is started there, whichever
     * thread calls this.
     */
    public void startListenFPS() {
        new Handler(Looper.getMainLooper()).post(() ->
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        if (windowStart == 0) {
                            windowStart = frameTimeNanos;
                        }
                        frames++;
                        if (frameTimeNanos - windowStart >= 1000000000L) {
                            fps = frames;
                            frames = 0;
                            windowStart = frameTimeNanos;
                        }
                        Choreographer.getInstance().postFrameCallback(this);
                    }
                }));
    }

    public int getFPS() {
        return fps;
    }
}
