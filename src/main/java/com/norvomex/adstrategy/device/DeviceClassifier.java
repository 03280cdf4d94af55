/*
 * Reads total RAM, the CPU core count and the platform low-RAM flag, then sorts the device into
 * LOW, MID or HIGH using thresholds from the strategy config. It returns the level and its inputs
 * together as one snapshot. LOW wins whenever any single signal is weak, while HIGH needs memory
 * and cores both at or above their limits; everything in between is MID.
 */
package com.norvomex.adstrategy.device;

import android.app.ActivityManager;
import android.content.Context;

import com.norvomex.adstrategy.AdStrategyConfig;

public class DeviceClassifier {
    private final Context context;
    private final AdStrategyConfig config;

    public DeviceClassifier(Context context, AdStrategyConfig config) {
        // Holding the application context rather than the caller's context keeps an activity from
        // being retained past its lifetime.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    public DeviceSnapshot snapshot() {
        long totalMemoryMb = readTotalMemoryMb();
        // Clamped to at least one core.
        int cpuCores = Math.max(1, Runtime.getRuntime().availableProcessors());
        boolean lowRamDevice = readLowRamDevice();
        DeviceLevel level = classify(totalMemoryMb, cpuCores, lowRamDevice);
        return new DeviceSnapshot(level, totalMemoryMb, cpuCores, lowRamDevice);
    }

    private DeviceLevel classify(long totalMemoryMb, int cpuCores, boolean lowRamDevice) {
        // A memory reading of 0 means the memory service was unavailable, and the > 0 guard stops
        // that from counting as low memory; for example, 0 MB with 8 cores is not LOW, and it
        // fails the HIGH memory test (when that limit is positive), so it ends up MID.
        if (lowRamDevice
                || (totalMemoryMb > 0 && totalMemoryMb <= config.getLowMemoryMb())
                || cpuCores <= config.getLowCpuCores()) {
            return DeviceLevel.LOW;
        }
        if (totalMemoryMb >= config.getHighMemoryMb() && cpuCores >= config.getHighCpuCores()) {
            return DeviceLevel.HIGH;
        }
        return DeviceLevel.MID;
    }

    private long readTotalMemoryMb() {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return 0L;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Integer division truncates bytes to whole megabytes; for example, 3,221,225,472 bytes
        // gives 3072.
        return memoryInfo.totalMem / (1024 * 1024);
    }

    private boolean readLowRamDevice() {
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return activityManager != null && activityManager.isLowRamDevice();
    }
}
