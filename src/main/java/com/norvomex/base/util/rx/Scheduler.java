/*
 * Decides on which thread a Runnable runs; SimpleRx uses it to move work between threads.
 */
package com.norvomex.base.util.rx;

public interface Scheduler {
    void schedule(Runnable runnable);
}
