/*
 * Immutable result of one device classification: the chosen level plus the raw memory, core count
 * and low-RAM flag it was derived from, so the inputs can be reported alongside the level.
 */
package com.norvomex.adstrategy.device;

public class DeviceSnapshot {
    private final DeviceLevel level;
    /**
     * 0 when the activity service could not be obtained.
     */
    private final long totalMemoryMb;
    private final int cpuCores;
    private final boolean lowRamDevice;

    public DeviceSnapshot(DeviceLevel level, long totalMemoryMb, int cpuCores, boolean lowRamDevice) {
        this.level = level;
        this.totalMemoryMb = totalMemoryMb;
        this.cpuCores = cpuCores;
        this.lowRamDevice = lowRamDevice;
    }

    public int getCpuCores() { return cpuCores; }
    public DeviceLevel getLevel() { return level; }
    public long getTotalMemoryMb() { return totalMemoryMb; }
    public boolean isLowRamDevice() { return lowRamDevice; }
}
