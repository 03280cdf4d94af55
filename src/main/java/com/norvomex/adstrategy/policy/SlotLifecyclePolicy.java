/*
 * Holds a slot in place while it is disabled, loading or showing by returning a high-priority
 * KEEP; any other status returns NONE.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.slot.SlotStatus;

public class SlotLifecyclePolicy implements AdPolicy {
    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        SlotStatus status = context.getSlotStateMachine().getStatus();
        if (status == SlotStatus.DISABLED) {
            // 120 is the highest priority among these policies, so a disabled slot stays KEEP even
            // under critical memory pressure.
            return new PolicyDecision(PolicyDecisionType.KEEP, "slot_disabled", 0, 120);
        }
        if (status == SlotStatus.LOADING) {
            // 85 outranks background pause (70) and all inventory decisions but loses to memory
            // release (100) and background release (90); against main-thread release, also at 85,
            // the policy added later to the chain wins.
            return new PolicyDecision(PolicyDecisionType.KEEP, "slot_loading", 0, 85);
        }
        if (status == SlotStatus.SHOWING) {
            return new PolicyDecision(PolicyDecisionType.KEEP, "slot_showing", 0, 85);
        }
        return PolicyDecision.none();
    }
}
