/*
 * Source that runs a Callable on the given Executor for each subscription, reporting the return
 * value to onSuccess or any Throwable to onError.
 */
package com.norvomex.base.util.rx;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public final class SimpleRxFromCallable<T> extends SimpleRx<T> {
    private final Callable<T> task;
    private final Executor executor;

    /**
     * @param task     task
     * @param executor executor
     */
    public SimpleRxFromCallable(Callable<T> task, Executor executor) {
        this.task = task;
        this.executor = executor;
    }

    @Override
    public void subscribeActual(final Observer<? super T> observer) {
        // Each subscribe submits a new task, so subscribing twice calls the Callable twice.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    observer.onSuccess(task.call());
                } catch (Throwable throwable) {
                    observer.onError(throwable);
                }
            }
        });
    }
}
