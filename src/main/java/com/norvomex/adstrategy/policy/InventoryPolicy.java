/*
 * Keeps the ready-plus-loading count for a slot's ad type near the target the strategy sets: LOAD
 * when below target, RELEASE when the ready count exceeds it, KEEP otherwise. Non-preloadable
 * slots always get a low-priority KEEP. A target of zero or less releases anything held or active
 * and keeps an idle slot. All decisions here have priority 40 or less, so most other policies
 * override them.
 */
package com.norvomex.adstrategy.policy;

import com.norvomex.adstrategy.slot.AdSlot;
import com.norvomex.adstrategy.slot.AdSlotState;
import com.norvomex.adstrategy.slot.SlotStatus;

public class InventoryPolicy implements AdPolicy {
    @Override
    public PolicyDecision evaluate(PolicyContext context) {
        AdSlot slot = context.getSlotStateMachine().getSlot();
        AdSlotState inventoryState = context.getInventoryState();

        if (!slot.isPreloadable()) {
            return new PolicyDecision(
                    PolicyDecisionType.KEEP,
                    "not_preloadable",
                    0,
                    10
            );
        }

        // A null inventory state counts as nothing ready and nothing loading.
        int readyCount = inventoryState == null ? 0 : inventoryState.getReadyCount();
        int loadingCount = inventoryState == null ? 0 : inventoryState.getLoadingCount();
        int target = context.getStrategy().targetReadyCount(slot.getAdType());

        if (target <= 0) {
            // The slot is idle only when no inventory exists and its own status is not READY,
            // LOADING or SHOWING; any of these makes it RELEASE instead.
            boolean hasInventory = inventoryState != null
                    && (inventoryState.getReadyCount() > 0
                    || inventoryState.getLoadingCount() > 0);
            boolean hasActiveStatus = context.getSlotStateMachine().getStatus() == SlotStatus.READY
                    || context.getSlotStateMachine().getStatus() == SlotStatus.LOADING
                    || context.getSlotStateMachine().getStatus() == SlotStatus.SHOWING;
            if (!hasInventory && !hasActiveStatus) {
                return new PolicyDecision(
                        PolicyDecisionType.KEEP,
                        "target_zero_idle",
                        0,
                        40
                );
            }
            return new PolicyDecision(
                    PolicyDecisionType.RELEASE,
                    "target_zero",
                    -20,
                    40
            );
        }

        // Loading ads count toward the target so requests already in flight are not duplicated.
        // For example, with target 2, 1 ready and 0 loading, this returns LOAD with score priority
        // + revenue - cost, such as 50 + 30 - 10 = 70.
        if (readyCount + loadingCount < target) {
            int score = slot.getPriority() + slot.getRevenueScore() - slot.getResourceCost();
            return new PolicyDecision(
                    PolicyDecisionType.LOAD,
                    "inventory_below_target",
                    score,
                    30
            );
        }

        // Only ready ads are compared here. With target 2, 2 ready and 1 loading, the result is
        // KEEP; with 3 ready, it is RELEASE scored at minus the resource cost.
        if (readyCount > target) {
            return new PolicyDecision(
                    PolicyDecisionType.RELEASE,
                    "inventory_above_target",
                    -slot.getResourceCost(),
                    35
            );
        }

        return new PolicyDecision(
                PolicyDecisionType.KEEP,
                "inventory_enough",
                0,
                10
        );
    }
}
