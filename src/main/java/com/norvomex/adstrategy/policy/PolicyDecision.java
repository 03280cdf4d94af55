/*
 * Immutable outcome of a policy: an action type, a reason string, a score and a priority. Priority
 * alone picks the winner in PolicyChain, while the score travels with the decision; in
 * InventoryPolicy it holds a load's value or a release's negative cost.
 */
package com.norvomex.adstrategy.policy;

public class PolicyDecision {
    private final PolicyDecisionType type;
    private final String reason;
    private final int score;
    private final int priority;

    public PolicyDecision(PolicyDecisionType type, String reason, int score, int priority) {
        this.type = type;
        this.reason = reason;
        this.score = score;
        this.priority = priority;
    }

    /**
     * NONE at priority 0 is both the no-opinion result and the starting value PolicyChain compares
     * against.
     */
    public static PolicyDecision none() {
        return new PolicyDecision(PolicyDecisionType.NONE, "none", 0, 0);
    }

    public int getPriority() { return priority; }
    public String getReason() { return reason; }
    public int getScore() { return score; }
    public PolicyDecisionType getType() { return type; }
}
