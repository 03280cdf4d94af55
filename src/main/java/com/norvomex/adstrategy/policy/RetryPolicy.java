/*
 * Throttles loading after failures. Once consecutive failures reach the configured maximum, it
 * pauses the slot. Before that, while the backoff time has not passed, it keeps the slot;
 * otherwise it returns NONE.
 */
package com.norvomex.adstrategy.policy;

public class RetryPolicy implements AdPolicy {
    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        // Checked before the backoff time. For example, with a maximum of 3 and 3 consecutive
        // failures, the slot is paused at priority 65 whatever the clock says.
        if (context.getSlotStateMachine().getConsecutiveFailCount()
                >= context.getStrategy().getConfig().getMaxRetryCount()) {
            return new PolicyDecision(
                    PolicyDecisionType.PAUSE,
                    "retry_cooldown",
                    -40,
                    65
            );
        }
        if (context.getNowMs() < context.getSlotStateMachine().getNextAllowedLoadTimeMs()) {
            return new PolicyDecision(
                    PolicyDecisionType.KEEP,
                    "waiting_retry_backoff",
                    -10,
                    50
            );
        }
        return PolicyDecision.none();
    }
}
