/*
 * One rule that inspects a PolicyContext and returns a PolicyDecision; PolicyChain combines
 * several and keeps the highest-priority result.
 */
package com.norvomex.adstrategy.policy;

public interface AdPolicy {
    PolicyDecision evaluate(PolicyContext context);
}
