/*
 * Tracks one slot's status, failure backoff and last ready time, with all times taken from
 * SystemClock.elapsedRealtime. Event methods move the status as loads and shows happen, and
 * refreshFromInventory reconciles it against an AdSlotState snapshot. A cooldown set by a failure
 * or a finished show is cleared by a later load success, or by release or refresh once its
 * deadline has passed.
 */
package com.norvomex.adstrategy.slot;

import android.os.SystemClock;

/**
 * Slot 状态机（用于策略层对单个广告位进行生命周期管理与冷却控制）。
 *
 * <p>每个 {@link AdSlot} 都有一份“独立的状态记录”，用来描述：
 * <ul>
 *   <li>当前 slot 处于什么阶段（空闲/加载中/就绪/展示中/冷却/禁用/已释放）</li>
 *   <li>加载失败或展示结束后的冷却截止时间</li>
 *   <li>最近一次就绪时间（便于计算就绪年龄）</li>
 * </ul>
 *
 * <p>时间统一使用 {@link SystemClock#elapsedRealtime()}。
 */
public class SlotStateMachine {
    private final AdSlot slot;

    // 当前 slot 的“策略状态”
    private SlotStatus status = SlotStatus.IDLE;

    // 连续失败次数，加载成功或冷却结束时清零
    private int consecutiveFailCount;

    // 下一次允许加载的时间点（基于 elapsedRealtime）。0 表示不需要冷却。
    private long nextAllowedLoadTimeMs;

    // 最近一次进入“有 ready 可展示”的时间点（基于 elapsedRealtime）。
    // 注意：可能因为 inventory 快照对账而“回填”。
    private long lastReadyTimeMs;

    // 最近一次失败原因
    private String lastFailReason;

    public SlotStateMachine(AdSlot slot) {
        this.slot = slot;
    }

    /**
     * Resets the backoff. It runs on load success, and on release or refresh only after the
     * cooldown deadline has passed.
     */
    private void clearRetryState() {
        consecutiveFailCount = 0;
        nextAllowedLoadTimeMs = 0L;
        lastFailReason = null;
    }

    public int getConsecutiveFailCount() {
        return consecutiveFailCount;
    }

    public String getLastFailReason() {
        return lastFailReason;
    }

    public long getNextAllowedLoadTimeMs() {
        return nextAllowedLoadTimeMs;
    }
    /**
     * Example: lastReadyTimeMs 5000 and now 8000 give 3000. Once set, lastReadyTimeMs is never
     * reset to 0, so the age keeps growing after a show.
     */
    public long getReadyAgeMs() {
        // 若从未进入 READY 状态，返回 0
        if (lastReadyTimeMs == 0L) {
            return 0L;
        }
        // 计算当前时间距离最近一次 READY 的时间点，得到“就绪存活了多久”
        return Math.max(0L, SystemClock.elapsedRealtime() - lastReadyTimeMs);
    }

    public AdSlot getSlot() {
        return slot;
    }

    public SlotStatus getStatus() {
        return status;
    }

    // 以下方法为状态转换入口，用于更新策略层对该 slot 的状态认知。
    public void onDisabled() {
        status = SlotStatus.DISABLED;
    }

    /**
     * Only moves out of DISABLED; any other status is left as it is.
     */
    public void onEnabled() {
        if (status == SlotStatus.DISABLED) {
            status = SlotStatus.IDLE;
        }
    }

    public void onLoadFailed(String reason, long cooldownMs) {
        // 连续失败次数 +1
        consecutiveFailCount++;
        lastFailReason = reason;

        // 进入冷却时间窗口，到点前不允许再加载
        long now = SystemClock.elapsedRealtime();
        // Example: now 10000 and cooldown 5000 give 15000. A negative cooldown is clamped to 0, so
        // the window has already ended.
        nextAllowedLoadTimeMs = now + Math.max(0L, cooldownMs);
        status = SlotStatus.COOLDOWN;
    }

    public void onLoadStarted() {
        if (status == SlotStatus.DISABLED) {
            return;
        }
        status = SlotStatus.LOADING;
    }

    public void onLoadSuccess() {
        clearRetryState();
        lastReadyTimeMs = SystemClock.elapsedRealtime();
        status = SlotStatus.READY;
    }

    public void onReleased() {
        // slot 释放：冷却已到期时顺带清空退避状态
        if (status == SlotStatus.COOLDOWN) {
            long now = SystemClock.elapsedRealtime();
            if (now >= nextAllowedLoadTimeMs) {
                clearRetryState();
            }
        }
        // While the cooldown is still running, the fail count and deadline survive this call. The
        // next refresh still turns RELEASED into IDLE without checking them.
        status = SlotStatus.RELEASED;
    }

    public void onShowFinished(long cooldownMs) {
        // 展示完成后进入冷却，到点后由快照对账回到 IDLE 并清空退避状态
        long now = SystemClock.elapsedRealtime();
        nextAllowedLoadTimeMs = now + Math.max(0L, cooldownMs);
        status = SlotStatus.COOLDOWN;
    }

    /**
     * Ignored unless the status is READY.
     */
    public void onShowStarted() {
        if (status == SlotStatus.READY) {
            status = SlotStatus.SHOWING;
        }
    }

    /**
     * 用 inventory 的实例集合快照纠正状态机漂移。
     *
     * <p>快照回填 READY 时，只能用 {@code oldestReadyAgeMs} 近似估算最近一次就绪的时间点。
     */
    public void refreshFromInventory(AdSlotState inventoryState) {
        if (status == SlotStatus.DISABLED || inventoryState == null) {
            return;
        }

        // Checks run in order. Any ready ad wins, even over SHOWING or COOLDOWN, then any loading
        // ad. With neither, READY, LOADING, SHOWING and IDLE stay unchanged.
        if (inventoryState.getReadyCount() > 0) {
            status = SlotStatus.READY;
            if (lastReadyTimeMs == 0L) {
                // 快照只能提供“ready 存活时长”，用它来估算 lastReadyTimeMs
                long now = SystemClock.elapsedRealtime();
                lastReadyTimeMs = now - Math.max(0L, inventoryState.getOldestReadyAgeMs());
            }
            return;
        }

        if (inventoryState.getLoadingCount() > 0) {
            status = SlotStatus.LOADING;
            return;
        }

        if (status == SlotStatus.RELEASED) {
            status = SlotStatus.IDLE;
            return;
        }

        // COOLDOWN holds until the deadline: a deadline of 15000 keeps it at now 14000 and turns
        // it to IDLE at 15000.
        if (status == SlotStatus.COOLDOWN) {
            long now = SystemClock.elapsedRealtime();
            if (now >= nextAllowedLoadTimeMs) {
                clearRetryState();
                status = SlotStatus.IDLE;
            }
        }
    }
}
