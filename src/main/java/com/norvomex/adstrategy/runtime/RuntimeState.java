/*
 * Immutable snapshot of the runtime conditions that ad decisions depend on, built by
 * RuntimeStateMonitor.snapshot at one instant. It carries a set of boolean flags plus the memory
 * figures and critical reason that were read when it was created. The getters only expose these
 * values, so a held instance never changes after later events.
 */
package com.norvomex.adstrategy.runtime;

public class RuntimeState {
    private final boolean launchPeriod;
    private final boolean background;
    private final boolean memoryPressure;
    private final boolean criticalMemoryPressure;
    /**
     * Megabytes as passed in. The monitor passes -1 until it has read memory info at least once.
     */
    private final long availableMemoryMb;
    private final long thresholdMemoryMb;
    /**
     * Stays null unless critical memory pressure was latched.
     */
    private final String criticalMemoryReason;
    private final boolean mainThreadBusy;
    private final boolean adShowing;
    private final boolean weakNetwork;

    public RuntimeState(boolean launchPeriod, boolean background, boolean memoryPressure, boolean criticalMemoryPressure, long availableMemoryMb, long thresholdMemoryMb, String criticalMemoryReason, boolean mainThreadBusy, boolean adShowing, boolean weakNetwork) {
        this.launchPeriod = launchPeriod;
        this.background = background;
        this.memoryPressure = memoryPressure;
        this.criticalMemoryPressure = criticalMemoryPressure;
        this.availableMemoryMb = availableMemoryMb;
        this.thresholdMemoryMb = thresholdMemoryMb;
        this.criticalMemoryReason = criticalMemoryReason;
        this.mainThreadBusy = mainThreadBusy;
        this.adShowing = adShowing;
        this.weakNetwork = weakNetwork;
    }

    public long getAvailableMemoryMb() {
        return availableMemoryMb;
    }

    public String getCriticalMemoryReason() {
        return criticalMemoryReason;
    }

    public long getThresholdMemoryMb() {
        return thresholdMemoryMb;
    }

    public boolean isAdShowing() {
        return adShowing;
    }

    public boolean isBackground() {
        return background;
    }

    public boolean isCriticalMemoryPressure() {
        return criticalMemoryPressure;
    }

    public boolean isLaunchPeriod() {
        return launchPeriod;
    }

    public boolean isMainThreadBusy() {
        return mainThreadBusy;
    }

    public boolean isMemoryPressure() {
        return memoryPressure;
    }

    public boolean isWeakNetwork() {
        return weakNetwork;
    }
}
