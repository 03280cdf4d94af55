/*
 * Receiver for a one-shot result through onSuccess, or a failure through onError.
 */
package com.norvomex.base.util.rx;

public interface Observer<T> {
    void onError(Throwable e);

    void onSuccess(T value);
}
