package com.norvomex.adstrategy.slot;

/**
 * 广告位状态机（Slot state machine）的状态。
 *
 * <p>该状态用于策略层对“广告位（slot）”在时间维度上的生命周期管理，
 * 包括失败或展示结束后的冷却以及禁用。
 *
 * <ul>
 *   <li>{@link #IDLE}：空闲。</li>
 *   <li>{@link #LOADING}：加载中。</li>
 *   <li>{@link #READY}：已就绪。</li>
 *   <li>{@link #SHOWING}：展示中。</li>
 *   <li>{@link #COOLDOWN}：冷却中（加载失败或展示结束后）。</li>
 *   <li>{@link #DISABLED}：已禁用。</li>
 *   <li>{@link #RELEASED}：广告实例已释放。</li>
 * </ul>
 */
public enum SlotStatus {
    /** 空闲。 */
    IDLE,
    /** 加载中。 */
    LOADING,
    /** 已就绪，有可展示的广告。 */
    READY,
    /** 展示中。 */
    SHOWING,
    /** 冷却中，到点前不允许加载。 */
    COOLDOWN,
    /** 已禁用。 */
    DISABLED,
    /** 广告实例已释放。 */
    RELEASED
}
