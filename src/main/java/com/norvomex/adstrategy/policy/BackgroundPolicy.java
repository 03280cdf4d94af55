/*
 * While the app is in the background, releases banner and native slots and pauses every other ad
 * type; in the foreground it returns NONE.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.AdType;

public class BackgroundPolicy implements AdPolicy {
    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        if (!context.getRuntimeState().isBackground()) {
            return PolicyDecision.none();
        }
        AdType type = context.getSlotStateMachine().getSlot().getAdType();
        // The release carries priority 90, which outranks inventory loads at 30, so a backgrounded
        // banner is freed even when its inventory is below target.
        if (type == AdType.BANNER || type == AdType.NATIVE) {
            return new PolicyDecision(
                    PolicyDecisionType.RELEASE,
                    "background_release_low_priority",
                    -60,
                    90
            );
        }
        return new PolicyDecision(
                PolicyDecisionType.PAUSE,
                "background_pause",
                -30,
                70
        );
    }
}
