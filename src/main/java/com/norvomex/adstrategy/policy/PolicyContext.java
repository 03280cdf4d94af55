/*
 * Bundles everything a policy reads for one evaluation: the strategy and its config, runtime
 * state, the slot's state machine, inventory for its ad type, and the evaluation time. Sharing one
 * context across a PolicyChain pass gives every policy the same nowMs.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.AdStrategy;
import com.norvomex.adstrategy.runtime.RuntimeState;
import com.norvomex.adstrategy.slot.AdSlotState;
import com.norvomex.adstrategy.slot.SlotStateMachine;

public class PolicyContext {
    private final AdStrategy strategy;
    private final RuntimeState runtimeState;
    private final SlotStateMachine slotStateMachine;
    /**
     * May be null; InventoryPolicy treats null as zero ready and zero loading.
     */
    private final AdSlotState inventoryState;
    /**
     * RetryPolicy compares this against the slot's next allowed load time.
     */
    private final long nowMs;

    public PolicyContext(AdStrategy strategy,
                         RuntimeState runtimeState,
                         SlotStateMachine slotStateMachine,
                         AdSlotState inventoryState,
                         long nowMs) {
        this.strategy = strategy;
        this.runtimeState = runtimeState;
        this.slotStateMachine = slotStateMachine;
        this.inventoryState = inventoryState;
        this.nowMs = nowMs;
    }

    public AdSlotState getInventoryState() { return inventoryState; }
    public long getNowMs() { return nowMs; }
    public RuntimeState getRuntimeState() { return runtimeState; }
    public SlotStateMachine getSlotStateMachine() { return slotStateMachine; }
    public AdStrategy getStrategy() { return strategy; }
}
