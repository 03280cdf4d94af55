package com.norvomex.base.util.rx;

import android.os.Handler;
import android.os.Looper;

public class RxAndroid {
    private static final Scheduler MAIN = new Scheduler() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void schedule(Runnable runnable) {
            handler.post(runnable);
        }
    };

    /**
     * Runs each Runnable on the main thread, posted after what is already queued there.
     */
    public static Scheduler main() {
        return MAIN;
    }
}
