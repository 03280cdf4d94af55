/*
 * Callback that receives each StrategyEvent emitted for metrics.
 */
package com.norvomex.adstrategy.metrics;

public interface StrategyEventListener {
    void onStrategyEvent(StrategyEvent event);
}
