/*
 * Source that passes a fixed value to onSuccess synchronously on the subscribing thread and never
 * calls onError.
 */
package com.norvomex.base.util.rx;

public final class SimpleRxJust<T> extends SimpleRx<T> {

    private final T value;

    public SimpleRxJust(T value) {
        this.value = value;
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        observer.onSuccess(value);
    }
}
