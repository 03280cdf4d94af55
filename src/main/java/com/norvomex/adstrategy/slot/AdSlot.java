/*
 * Describes one ad slot: an id, ad type, priority, revenue score, resource cost and preloadable
 * flag, all held in final fields that only the constructor sets and that getters expose.
 * SlotRegistry keys each SlotStateMachine by getSlotId, and each SlotStateMachine keeps the AdSlot
 * it was built with.
 */
package com.norvomex.adstrategy.slot;

import com.norvomex.adstrategy.AdType;

/**
 * 广告位（Ad Slot）定义：表示一个可被预加载/展示的“位置”概念。
 *
 * <p>每个 slot 由 {@code slotId} 标识，并带有广告类型、优先级、收益分、资源开销以及是否可预加载等属性。
 */
public class AdSlot {
    private final AdType adType;
    private final int priority;
    private final int resourceCost;
    private final int revenueScore;
    private final String slotId;
    private final boolean preloadable;

    /**
     * Only slotId and adType are checked; the numbers are stored as given, so zero or negative
     * values are accepted.
     */
    public AdSlot(String slotId, AdType adType, int priority, int revenueScore, int resourceCost, boolean preloadable) {
        if (slotId == null || slotId.length() == 0) {
            throw new IllegalArgumentException("slotId must not be empty");
        }
        if (adType == null) {
            throw new IllegalArgumentException("adType must not be null");
        }
        this.slotId = slotId;
        this.adType = adType;
        this.priority = priority;
        this.revenueScore = revenueScore;
        this.resourceCost = resourceCost;
        this.preloadable = preloadable;
    }

    public AdType getAdType() {
        return adType;
    }

    public int getPriority() {
        return priority;
    }

    public int getResourceCost() {
        return resourceCost;
    }

    public int getRevenueScore() {
        return revenueScore;
    }

    public String getSlotId() {
        return slotId;
    }

    public boolean isPreloadable() {
        return preloadable;
    }
}
