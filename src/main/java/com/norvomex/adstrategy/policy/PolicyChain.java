/*
 * Runs its policies in insertion order and returns the non-NONE decision with the highest
 * priority, or NONE if every policy abstains.
 */
package com.norvomex.adstrategy.policy;

import java.util.ArrayList;
import java.util.List;

public class PolicyChain {
    private final List<AdPolicy> policies = new ArrayList<>();

    public PolicyChain add(AdPolicy policy) {
        if (policy != null) {
            policies.add(policy);
        }
        return this;
    }

    public PolicyDecision evaluate(PolicyContext context) {
        PolicyDecision result = PolicyDecision.none();
        for (AdPolicy policy : policies) {
            PolicyDecision decision = policy.evaluate(context);
            if (decision != null
                    && decision.getType() != PolicyDecisionType.NONE
                    && decision.getPriority() >= result.getPriority()) {
                result = decision;
            }
        }
        return result;
    }
}
