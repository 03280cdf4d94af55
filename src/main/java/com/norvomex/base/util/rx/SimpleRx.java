/*
 * Single-value pipeline: a subclass produces one result or error in subscribeActual, and
 * subscribeOn, observeOn and map each return a new SimpleRx that keeps its upstream source and
 * subscribes to it with an adapting Observer. Nothing runs until subscribe is called on the last
 * operator, which then subscribes through the chain back to the source. subscribe adds a gate so
 * callbacks stop reaching the caller once the returned Disposable is disposed, but disposing only
 * sets a flag and does not stop upstream work already started.
 */
package com.norvomex.base.util.rx;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 一个简单的错误不易被下沉的RxJava实现。
 *
 * @param <T> T
 */

public abstract class SimpleRx<T> {

    /**
     * RxJava相关的代理方法。
     *
     * @param observer observer
     */
    public abstract void subscribeActual(Observer<? super T> observer);

    /**
     * RxJava相关的代码。
     *
     * @param observer observer
     * @return Disposable
     */
    public final Disposable subscribe(Observer<? super T> observer) {
        // Shared by the gate observer and the returned Disposable; atomic because dispose can be
        // called on a different thread from the one delivering results.
        final AtomicBoolean disposed = new AtomicBoolean(false);
        // subscribeActual runs before the Disposable is returned, so a synchronous source such as
        // SimpleRxJust delivers its value before the caller can dispose.
        subscribeActual(new Observer<T>() {
            @Override
            public void onError(Throwable e) {
                if (!disposed.get()) {
                    observer.onError(e);
                }
            }

            @Override
            public void onSuccess(T t) {
                if (!disposed.get()) {
                    observer.onSuccess(t);
                }
            }
        });

        return new Disposable() {
            @Override
            public void dispose() {
                disposed.set(true);
            }

            @Override
            public boolean isDisposed() {
                return disposed.get();
            }
        };
    }

    /**
     * subscribeOn
     *
     * @param scheduler scheduler
     * @return SimpleRx<T>
     */
    public final SimpleRx<T> subscribeOn(final Scheduler scheduler) {
        final SimpleRx<T> source = this;
        return new SimpleRx<T>() {
            @Override
            public void subscribeActual(final Observer<? super T> observer) {
                // The entire upstream subscription, including the source's subscribeActual, runs
                // inside the scheduled task; with Schedulers.immediate() this is the same as
                // subscribing directly.
                scheduler.schedule(new Runnable() {
                    @Override
                    public void run() {
                        source.subscribe(observer);
                    }
                });
            }
        };
    }

    /**
     * observeOn
     *
     * @param scheduler scheduler
     * @return SimpleRx<T>
     */
    public final SimpleRx<T> observeOn(final Scheduler scheduler) {
        final SimpleRx<T> source = this;
        return new SimpleRx<T>() {
            @Override
            public void subscribeActual(final Observer<? super T> observer) {
                // Upstream work stays on whatever thread the source uses; only the delivery of the
                // result or error is handed to the scheduler.
                source.subscribe(new Observer<T>() {
                    @Override
                    public void onError(final Throwable e) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                observer.onError(e);
                            }
                        });
                    }

                    @Override
                    public void onSuccess(final T value) {
                        scheduler.schedule(new Runnable() {
                            @Override
                            public void run() {
                                observer.onSuccess(value);
                            }
                        });
                    }
                });
            }
        };
    }

    /**
     * map
     *
     * @param mapper mapper
     * @param <R>    R
     * @return SimpleRx<R>
     */
    public final <R> SimpleRx<R> map(final Func<T, R> mapper) {
        final SimpleRx<T> source = this;
        return new SimpleRx<R>() {
            @Override
            public void subscribeActual(final Observer<? super R> observer) {
                source.subscribe(new Observer<T>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors bypass the mapper and pass through unchanged.
                        observer.onError(e);
                    }

                    @Override
                    public void onSuccess(T t) {
                        // Any Throwable from the mapper goes to onError instead of propagating
                        // back into the source.
                        try {
                            observer.onSuccess(mapper.call(t));
                        } catch (final Throwable throwable) {
                            observer.onError(throwable);
                        }
                    }
                });
            }
        };
    }
}
