/*
 * Actions a policy can request for a slot; NONE means the policy has no opinion.
 */
package com.norvomex.adstrategy.policy;

public enum PolicyDecisionType {
    NONE,
    LOAD,
    RELEASE,
    PAUSE,
    DISABLE,
    KEEP
}
