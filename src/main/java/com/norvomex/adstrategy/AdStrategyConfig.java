/*
 * A mutable settings object for AdStrategy. Every setter stores its value and returns this, so
 * settings can be chained before the object is passed to init, which hands it to the device
 * classifier and the runtime monitor. Numeric setters raise input to a floor of 0, 1, 100 or 1000
 * depending on the field. Per-type ready counts and keep-ready flags live in two EnumMaps, where a
 * missing key means no override and the getter returns null.
 */
package com.norvomex.adstrategy;

import java.util.EnumMap;
import java.util.Map;

public class AdStrategyConfig {
    /**
     * Both maps hold only the types a caller has set; AdStrategy.targetReadyCount treats a missing
     * entry as "use the device rules".
     */
    private final Map<AdType, Integer> targetReadyCounts = new EnumMap<>(AdType.class);
    private final Map<AdType, Boolean> keepReadyOverrides = new EnumMap<>(AdType.class);

    /**
     * The launch period defaults to 30 s (30,000 ms); the setter only floors it at 0.
     */
    private long launchPeriodMs = 30_000L;
    /**
     * The main-thread busy threshold defaults to 700 ms and the beat interval to 500 ms; both
     * setters raise values below 100 ms to 100.
     */
    private long mainThreadBusyThresholdMs = 700L;
    private long mainThreadBeatIntervalMs = 500L;

    /**
     * Device classification thresholds default to 2048 MB and 4096 MB of memory and 4 and 8 CPU
     * cores; each setter clamps its own value and does not compare low with high.
     */
    private long lowMemoryMb = 2048L;
    private long highMemoryMb = 4096L;
    private int lowCpuCores = 4;
    private int highCpuCores = 8;

    /**
     * These two flags default to true and are stored exactly as given, with no clamping.
     */
    private boolean blockHeavyAdsInLaunchPeriod = true;
    private boolean blockBannerOnLowDevice = true;

    /**
     * Tick intervals default to 20 s in the foreground and 8 s at startup; both setters raise
     * anything under 1000 ms to 1000.
     */
    private long foregroundTickIntervalMs = 20_000L;
    private long startupTickIntervalMs = 8_000L;
    private long showFinishedRefillDelayMs = 5_000L;

    /**
     * Defaults to 70,000 ms, which is 70 s.
     */
    private long maxAdShowingSuppressMs = 70_000L;

    /**
     * Retry delays per failure kind: 60 s for no-fill, 30 s for network and timeout, and 20 s for
     * other failures.
     */
    private long noFillRetryDelayMs = 60_000L;
    private long networkRetryDelayMs = 30_000L;
    private long timeoutRetryDelayMs = 30_000L;
    private long otherRetryDelayMs = 20_000L;
    /**
     * 300,000 ms, which is 5 minutes.
     */
    private long retryCooldownMs = 300_000L;

    /**
     * The memory-pressure signal lasts 30 s by default; the critical free-memory floor defaults to
     * 200 MB.
     */
    private long memoryPressureSignalTtlMs = 30_000L;
    private long criticalAvailableMemoryMb = 200L;

    private boolean previousExitGuardEnabled = true;
    /**
     * 7 × 24 × 60 × 60 × 1000 gives 604,800,000 ms, which is 7 days.
     */
    private long previousExitMaxAgeMs = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Defaults to 3; the setter never lets it drop below 1.
     */
    private int maxRetryCount = 3;

    public long getCriticalAvailableMemoryMb() {
        return criticalAvailableMemoryMb;
    }

    public long getForegroundTickIntervalMs() {
        return foregroundTickIntervalMs;
    }

    public int getHighCpuCores() {
        return highCpuCores;
    }

    public long getHighMemoryMb() {
        return highMemoryMb;
    }

    /**
     * Returns null when no keep-ready flag was set for the type, including when type is null,
     * because the map has no such key.
     */
    public Boolean getKeepReadyOverride(AdType type) {
        return keepReadyOverrides.get(type);
    }

    public long getLaunchPeriodMs() {
        return launchPeriodMs;
    }

    public int getLowCpuCores() {
        return lowCpuCores;
    }

    public long getLowMemoryMb() {
        return lowMemoryMb;
    }

    public long getMainThreadBeatIntervalMs() {
        return mainThreadBeatIntervalMs;
    }

    public long getMainThreadBusyThresholdMs() {
        return mainThreadBusyThresholdMs;
    }

    public long getMaxAdShowingSuppressMs() {
        return maxAdShowingSuppressMs;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public long getMemoryPressureSignalTtlMs() {
        return memoryPressureSignalTtlMs;
    }

    public long getNetworkRetryDelayMs() {
        return networkRetryDelayMs;
    }

    public long getNoFillRetryDelayMs() {
        return noFillRetryDelayMs;
    }

    public long getOtherRetryDelayMs() {
        return otherRetryDelayMs;
    }

    public long getPreviousExitMaxAgeMs() {
        return previousExitMaxAgeMs;
    }

    public long getRetryCooldownMs() {
        return retryCooldownMs;
    }

    public long getShowFinishedRefillDelayMs() {
        return showFinishedRefillDelayMs;
    }

    public long getStartupTickIntervalMs() {
        return startupTickIntervalMs;
    }

    /**
     * Returns null when no count was set, which sends targetReadyCount on to the device rules.
     */
    public Integer getTargetReadyCountOverride(AdType type) {
        return targetReadyCounts.get(type);
    }

    public long getTimeoutRetryDelayMs() {
        return timeoutRetryDelayMs;
    }

    public boolean isBlockBannerOnLowDevice() {
        return blockBannerOnLowDevice;
    }

    public boolean isBlockHeavyAdsInLaunchPeriod() {
        return blockHeavyAdsInLaunchPeriod;
    }

    public boolean isPreviousExitGuardEnabled() {
        return previousExitGuardEnabled;
    }

    public AdStrategyConfig setBlockBannerOnLowDevice(boolean blockBannerOnLowDevice) {
        this.blockBannerOnLowDevice = blockBannerOnLowDevice;
        return this;
    }

    public AdStrategyConfig setBlockHeavyAdsInLaunchPeriod(boolean blockHeavyAdsInLaunchPeriod) {
        this.blockHeavyAdsInLaunchPeriod = blockHeavyAdsInLaunchPeriod;
        return this;
    }

    public AdStrategyConfig setCriticalAvailableMemoryMb(long criticalAvailableMemoryMb) {
        // Negative input clamps to 0; for example, -5 becomes 0.
        this.criticalAvailableMemoryMb = Math.max(0L, criticalAvailableMemoryMb);
        return this;
    }

    public AdStrategyConfig setForegroundTickIntervalMs(long foregroundTickIntervalMs) {
        // Values below one second are raised; for example, 500 becomes 1000.
        this.foregroundTickIntervalMs = Math.max(1000L, foregroundTickIntervalMs);
        return this;
    }

    public AdStrategyConfig setHighCpuCores(int highCpuCores) {
        this.highCpuCores = Math.max(1, highCpuCores);
        return this;
    }

    public AdStrategyConfig setHighMemoryMb(long highMemoryMb) {
        this.highMemoryMb = Math.max(0L, highMemoryMb);
        return this;
    }

    /**
     * Writes both maps, storing 1 or 0 as the count. Because the flag is checked first, a later
     * setTargetReadyCount for the same type does not change targetReadyCount. A null type is
     * ignored.
     */
    public AdStrategyConfig setKeepReady(AdType type, boolean keepReady) {
        if (type != null) {
            keepReadyOverrides.put(type, keepReady);
            targetReadyCounts.put(type, keepReady ? 1 : 0);
        }
        return this;
    }

    public AdStrategyConfig setLaunchPeriodMs(long launchPeriodMs) {
        this.launchPeriodMs = Math.max(0L, launchPeriodMs);
        return this;
    }

    public AdStrategyConfig setLowCpuCores(int lowCpuCores) {
        this.lowCpuCores = Math.max(1, lowCpuCores);
        return this;
    }

    public AdStrategyConfig setLowMemoryMb(long lowMemoryMb) {
        this.lowMemoryMb = Math.max(0L, lowMemoryMb);
        return this;
    }

    public AdStrategyConfig setMainThreadBeatIntervalMs(long mainThreadBeatIntervalMs) {
        // For example, 50 becomes 100; larger values are kept unchanged.
        this.mainThreadBeatIntervalMs = Math.max(100L, mainThreadBeatIntervalMs);
        return this;
    }

    public AdStrategyConfig setMainThreadBusyThresholdMs(long mainThreadBusyThresholdMs) {
        this.mainThreadBusyThresholdMs = Math.max(100L, mainThreadBusyThresholdMs);
        return this;
    }

    public AdStrategyConfig setMaxAdShowingSuppressMs(long maxAdShowingSuppressMs) {
        this.maxAdShowingSuppressMs = Math.max(0L, maxAdShowingSuppressMs);
        return this;
    }

    public AdStrategyConfig setMaxRetryCount(int maxRetryCount) {
        // For example, 0 or -2 becomes 1.
        this.maxRetryCount = Math.max(1, maxRetryCount);
        return this;
    }

    public AdStrategyConfig setMemoryPressureSignalTtlMs(long memoryPressureSignalTtlMs) {
        this.memoryPressureSignalTtlMs = Math.max(0L, memoryPressureSignalTtlMs);
        return this;
    }

    public AdStrategyConfig setNetworkRetryDelayMs(long networkRetryDelayMs) {
        this.networkRetryDelayMs = Math.max(0L, networkRetryDelayMs);
        return this;
    }

    public AdStrategyConfig setNoFillRetryDelayMs(long noFillRetryDelayMs) {
        this.noFillRetryDelayMs = Math.max(0L, noFillRetryDelayMs);
        return this;
    }

    public AdStrategyConfig setOtherRetryDelayMs(long otherRetryDelayMs) {
        this.otherRetryDelayMs = Math.max(0L, otherRetryDelayMs);
        return this;
    }

    public AdStrategyConfig setPreviousExitGuardEnabled(boolean previousExitGuardEnabled) {
        this.previousExitGuardEnabled = previousExitGuardEnabled;
        return this;
    }

    public AdStrategyConfig setPreviousExitMaxAgeMs(long previousExitMaxAgeMs) {
        this.previousExitMaxAgeMs = Math.max(0L, previousExitMaxAgeMs);
        return this;
    }

    public AdStrategyConfig setRetryCooldownMs(long retryCooldownMs) {
        this.retryCooldownMs = Math.max(0L, retryCooldownMs);
        return this;
    }

    public AdStrategyConfig setShowFinishedRefillDelayMs(long showFinishedRefillDelayMs) {
        this.showFinishedRefillDelayMs = Math.max(0L, showFinishedRefillDelayMs);
        return this;
    }

    public AdStrategyConfig setStartupTickIntervalMs(long startupTickIntervalMs) {
        this.startupTickIntervalMs = Math.max(1000L, startupTickIntervalMs);
        return this;
    }

    /**
     * Updates only the count map, clamping negative counts to 0 and ignoring a null type; a
     * keep-ready flag on the same type still takes precedence.
     */
    public AdStrategyConfig setTargetReadyCount(AdType type, int count) {
        if (type != null) {
            targetReadyCounts.put(type, Math.max(0, count));
        }
        return this;
    }

    public AdStrategyConfig setTimeoutRetryDelayMs(long timeoutRetryDelayMs) {
        this.timeoutRetryDelayMs = Math.max(0L, timeoutRetryDelayMs);
        return this;
    }

}
