/*
 * Snapshot of one slot's inventory in final fields: ready and loading counts, consecutive
 * failures, oldest ready age, next allowed load time and status.
 * SlotStateMachine.refreshFromInventory reads only the ready count, loading count and oldest ready
 * age to correct its own status.
 */
package com.norvomex.adstrategy.slot;

import com.norvomex.adstrategy.AdType;

/**
 * slot 状态快照：就绪数、加载中数、连续失败次数、最早就绪时长、下次允许加载时间以及当前状态。
 */
public class AdSlotState {
    private final String slotId;
    private final AdType adType;
    private final int readyCount;
    private final int loadingCount;
    private final int consecutiveFailCount;
    /**
     * Age in ms of the oldest ready ad. If the machine has no ready time yet, refreshFromInventory
     * sets lastReadyTimeMs to now minus this age, e.g. now 10000 and age 3000 give 7000; a
     * negative age counts as 0.
     */
    private final long oldestReadyAgeMs;
    private final long nextAllowedLoadTimeMs;
    private final SlotStatus status;

    /**
     * Unlike AdSlot, no argument is validated.
     */
    public AdSlotState(
            String slotId,
            AdType adType,
            int readyCount,
            int loadingCount,
            int consecutiveFailCount,
            long oldestReadyAgeMs,
            long nextAllowedLoadTimeMs,
            SlotStatus status
    ) {
        this.slotId = slotId;
        this.adType = adType;
        this.readyCount = readyCount;
        this.loadingCount = loadingCount;
        this.consecutiveFailCount = consecutiveFailCount;
        this.oldestReadyAgeMs = oldestReadyAgeMs;
        this.nextAllowedLoadTimeMs = nextAllowedLoadTimeMs;
        this.status = status;
    }

    public AdType getAdType() {
        return adType;
    }

    public int getConsecutiveFailCount() {
        return consecutiveFailCount;
    }

    public int getLoadingCount() {
        return loadingCount;
    }

    public long getNextAllowedLoadTimeMs() {
        return nextAllowedLoadTimeMs;
    }

    public long getOldestReadyAgeMs() {
        return oldestReadyAgeMs;
    }

    public int getReadyCount() {
        return readyCount;
    }

    public String getSlotId() {
        return slotId;
    }

    public SlotStatus getStatus() {
        return status;
    }
}
