/*
 * Factory for Scheduler instances. io() returns a new wrapper on each call, but every wrapper
 * feeds the same single-thread executorService, so all io() work runs one task at a time in
 * submission order. immediate() runs the task on the calling thread before schedule returns.
 * from() hands each task to the given Executor.
 */
package com.norvomex.base.util.rx;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Schedulers {

    private Schedulers() {
    }

    public static Scheduler io() {
        return new Scheduler() {
            @Override
            public void schedule(Runnable runnable) {
                executorService.execute(runnable);
            }
        };
    }

    public static Scheduler immediate() {
        return new Scheduler() {
            @Override
            public void schedule(Runnable runnable) {
                runnable.run();
            }
        };
    }

    public static Scheduler from(final Executor executor) {
        return new Scheduler() {
            @Override
            public void schedule(Runnable runnable) {
                executor.execute(runnable);
            }
        };
    }

    /**
     * 串行
     */
    public static final ExecutorService executorService = Executors.newSingleThreadExecutor();
}
