/*
 * Handle for cancelling a subscription and checking whether it has been cancelled.
 */
package com.norvomex.base.util.rx;

public interface Disposable {
    void dispose();

    boolean isDisposed();
}
