/*
 * Protects responsiveness. When the main thread is busy, it releases banner and native slots and
 * pauses other types. Otherwise, during the launch period, it pauses interstitial and rewarded
 * types if the config turns that block on. The busy check comes first, so the launch rule applies
 * only while the main thread is free.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.AdType;

public class ExperiencePolicy implements AdPolicy {
    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        AdType type = context.getSlotStateMachine().getSlot().getAdType();
        if (context.getRuntimeState().isMainThreadBusy()) {
            // Banner and native are freed outright at priority 85, while the other types are only
            // paused at 75.
            if (type == AdType.BANNER || type == AdType.NATIVE) {
                return new PolicyDecision(
                        PolicyDecisionType.RELEASE,
                        "main_thread_busy_release_low_priority",
                        -65,
                        85
                );
            }
            return new PolicyDecision(
                    PolicyDecisionType.PAUSE,
                    "main_thread_busy",
                    -50,
                    75
            );
        }

        // All three conditions must hold; outside the launch period, or with the config flag off,
        // heavy ads fall through to NONE.
        if (context.getStrategy().getConfig().isBlockHeavyAdsInLaunchPeriod()
                && context.getRuntimeState().isLaunchPeriod()
                && (type == AdType.INTERSTITIAL
                || type == AdType.REWARDED_INTERSTITIAL
                || type == AdType.REWARDED)) {
            return new PolicyDecision(
                    PolicyDecisionType.PAUSE,
                    "launch_period_heavy_ad",
                    -35,
                    60
            );
        }
        return PolicyDecision.none();
    }
}
