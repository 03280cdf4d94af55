/*
 * Under memory pressure, disables the slot when pressure is critical, pauses rewarded slots and
 * releases all other types; without pressure it returns NONE.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.AdType;

public class MemoryPolicy implements AdPolicy {
    /**
     * Reason text on the critical-pressure DISABLE decision; it is public so other code can match
     * on it.
     */
    public static final String CRITICAL_MEMORY_REASON = "available_memory_below_limit";

    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        if (!context.getRuntimeState().isMemoryPressure()) {
            return PolicyDecision.none();
        }
        if (context.getRuntimeState().isCriticalMemoryPressure()) {
            // Priority 110 beats every other decision in these policies except a disabled slot's
            // KEEP at 120.
            return new PolicyDecision(
                    PolicyDecisionType.DISABLE,
                    CRITICAL_MEMORY_REASON,
                    -100,
                    110
            );
        }

        AdType type = context.getSlotStateMachine().getSlot().getAdType();
        if (type == AdType.REWARDED) {
            return new PolicyDecision(
                    PolicyDecisionType.PAUSE,
                    "memory_pressure_keep_rewarded",
                    -40,
                    80
            );
        }
        return new PolicyDecision(
                PolicyDecisionType.RELEASE,
                "memory_pressure_release",
                -80,
                100
        );
    }
}
