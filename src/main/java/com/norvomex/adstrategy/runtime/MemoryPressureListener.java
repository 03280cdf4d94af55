/*
 * Callback contract through which a monitor reports a memory-pressure signal and its reason.
 */
package com.norvomex.adstrategy.runtime;

public interface MemoryPressureListener {
    void onMemoryPressure(String reason);
}
