/*
 * Tracks foreground/background, main-thread responsiveness, ad display, memory pressure and
 * connectivity, and combines them into a RuntimeState on each snapshot call. The constructor
 * registers component and activity-lifecycle callbacks on the application context and starts a
 * self-reposting main-thread heartbeat. Lifecycle callbacks maintain a set of started activities;
 * when it empties, background is confirmed only after a short delay. Fields are volatile because
 * callbacks write them on the main thread while snapshot may run on any thread. Critical memory
 * pressure, once latched, is never cleared in this class.
 */
package com.norvomex.adstrategy.runtime;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.norvomex.adstrategy.AdStrategyConfig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class RuntimeStateMonitor {

    /**
     * Grace period after the last activity stops, so a brief gap while one activity replaces
     * another does not flip the state to background.
     */
    private static final long BACKGROUND_CONFIRM_DELAY_MS = 1200L;

    private static final String TAG = "hoho";

    private final Context context;
    private final AdStrategyConfig config;
    private final long startElapsedMs;

    /**
     * Refreshed by the heartbeat on the main looper. If the main thread blocks, this value stops
     * advancing and snapshot reports a busy main thread.
     */
    private volatile long lastMainThreadBeatMs;

    private volatile long lastAdShowFinishedMs;
    private volatile long adShowingStartedMs;
    private volatile int activeAdShowingCount;

    private volatile long lastMemoryPressureSignalMs;
    private volatile long availableMemoryMb = -1L;
    private volatile long thresholdMemoryMb = -1L;
    private volatile boolean criticalMemoryPressure;
    private volatile String criticalMemoryReason;

    private volatile boolean background;

    private final Handler mainHandler;
    private final Runnable backgroundConfirmRunnable;
    private volatile MemoryPressureListener memoryPressureListener;
    private final ComponentCallbacks2 componentCallbacks;
    private final Application.ActivityLifecycleCallbacks activityLifecycleCallbacks;
    /**
     * Identity-based set, so activities are tracked by reference regardless of equals. Every
     * access synchronizes on the set.
     */
    private final Set<Activity> startedActivities =
            Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());

    public RuntimeStateMonitor(Context context, AdStrategyConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        this.startElapsedMs = SystemClock.elapsedRealtime();
        this.lastMainThreadBeatMs = startElapsedMs;
        mainHandler = Looper.getMainLooper() == null ? null : new Handler(Looper.getMainLooper());
        backgroundConfirmRunnable = new Runnable() {
            @Override
            public void run() {
                // Rechecks the count because an activity may have started during the delay.
                if (getStartedActivityCount() <= 0) {
                    setBackground(true, "activity_stopped_confirmed");
                }
            }
        };
        componentCallbacks = createComponentCallbacks();
        this.context.registerComponentCallbacks(componentCallbacks);
        activityLifecycleCallbacks = createActivityLifecycleCallbacks();
        registerActivityLifecycleCallbacks();
        scheduleMainThreadBeat();
    }

    /**
     * Lets the host register an activity that started before this monitor's lifecycle callbacks
     * existed, so it is counted and background is cleared.
     */
    public void bindHostActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        synchronized (startedActivities) {
            startedActivities.add(activity);
        }
        cancelBackgroundConfirm();
        setBackground(false, "bind_host:" + activity.getClass().getSimpleName());
        lastMainThreadBeatMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "RuntimeStateMonitor bind host=" + activity.getClass().getName()
                + ", startedCount=" + getStartedActivityCount());
    }

    /**
     * Only stamps the time. isMemoryPressure treats the signal as active for the configured TTL
     * after this.
     */
    public void markMemoryPressure(String reason) {
        lastMemoryPressureSignalMs = SystemClock.elapsedRealtime();
        Log.w(TAG, "RuntimeStateMonitor memory pressure reason=" + reason);
    }

    /**
     * Decrements the nesting count, clamped at zero. It records the finish time so isAdShowing
     * stays true for the refill delay after the last show ends.
     */
    public void onAdShowFinished() {
        if (activeAdShowingCount > 0) {
            activeAdShowingCount--;
        }
        if (activeAdShowingCount <= 0) {
            activeAdShowingCount = 0;
            adShowingStartedMs = 0L;
        }
        lastAdShowFinishedMs = SystemClock.elapsedRealtime();
    }

    public void onAdShowStarted() {
        // Only the first of overlapping shows sets the start time, so the stale-state timeout runs
        // from the earliest show.
        if (activeAdShowingCount <= 0) {
            adShowingStartedMs = SystemClock.elapsedRealtime();
        }
        activeAdShowingCount++;
    }

    public void onBackground() {
        setBackground(true, "manual_background");
    }

    public void onForeground() {
        setBackground(false, "manual_foreground");
        // Resets the beat so a snapshot right after returning to foreground does not report the
        // main thread as busy from an old beat.
        lastMainThreadBeatMs = SystemClock.elapsedRealtime();
    }

    public void setMemoryPressureListener(MemoryPressureListener memoryPressureListener) {
        this.memoryPressureListener = memoryPressureListener;
    }

    public RuntimeState snapshot() {
        long now = SystemClock.elapsedRealtime();
        // These two calls have side effects: they may clear stale ad state, refresh the memory
        // figures and latch critical pressure. They run before the constructor arguments read
        // those fields, so the snapshot sees the updated values.
        boolean adShowing = isAdShowing(now);
        boolean memoryPressure = isMemoryPressure(now);
        return new RuntimeState(
                now - startElapsedMs <= config.getLaunchPeriodMs(),
                background,
                memoryPressure,
                criticalMemoryPressure,
                availableMemoryMb,
                thresholdMemoryMb,
                criticalMemoryReason,
                !adShowing && now - lastMainThreadBeatMs > config.getMainThreadBusyThresholdMs(),
                adShowing,
                isWeakNetwork()
        );
    }

    private void cancelBackgroundConfirm() {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(backgroundConfirmRunnable);
        }
    }

    /**
     * onLowMemory latches critical pressure as well as signalling. onTrimMemory signals only for
     * the running-low and running-critical levels, and other levels do nothing beyond an optional
     * log.
     */
    private ComponentCallbacks2 createComponentCallbacks() {
        return new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
            }

            @Override
            public void onLowMemory() {
                long now = SystemClock.elapsedRealtime();
                latchCriticalMemoryPressure("on_low_memory", now);
                notifyMemoryPressure("low_memory");
            }

            @Override
            public void onTrimMemory(int level) {
                if (isRunningMemoryPressure(level)) {
                    notifyMemoryPressure("trim_memory_" + level);
                } else if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                    Log.d(TAG, "RuntimeStateMonitor trim ui hidden");
                }
            }
        };
    }

    private boolean isRunningMemoryPressure(int level) {
        return level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL;
    }

    private void notifyMemoryPressure(String reason) {
        markMemoryPressure(reason);
        // Reads the volatile listener once, so a concurrent change to null cannot cause a null
        // call between the check and the call.
        MemoryPressureListener listener = memoryPressureListener;
        if (listener != null) {
            listener.onMemoryPressure(reason);
        }
    }

    private void registerActivityLifecycleCallbacks() {
        // Without an Application, the started set is only filled by bindHostActivity, and
        // background changes come only from manual calls.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
        } else {
            Log.w(TAG, "RuntimeStateMonitor context is not Application, background lifecycle callbacks unavailable");
        }
    }

    private Application.ActivityLifecycleCallbacks createActivityLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                synchronized (startedActivities) {
                    startedActivities.add(activity);
                }
                cancelBackgroundConfirm();
                setBackground(false, "activity_started:" + activity.getClass().getSimpleName());
                lastMainThreadBeatMs = SystemClock.elapsedRealtime();
                Log.d(TAG, "RuntimeStateMonitor activity started=" + activity.getClass().getName()
                        + ", startedCount=" + getStartedActivityCount());
            }

            @Override
            public void onActivityResumed(Activity activity) {
                cancelBackgroundConfirm();
                setBackground(false, "activity_resumed:" + activity.getClass().getSimpleName());
                lastMainThreadBeatMs = SystemClock.elapsedRealtime();
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                boolean tracked;
                synchronized (startedActivities) {
                    tracked = startedActivities.remove(activity);
                }
                Log.d(TAG, "RuntimeStateMonitor activity stopped=" + activity.getClass().getName()
                        + ", startedCount=" + getStartedActivityCount()
                        + ", tracked=" + tracked);
                // Background is not set immediately; the delayed confirmation can still be
                // cancelled by a start or resume.
                if (getStartedActivityCount() <= 0) {
                    scheduleBackgroundConfirm();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    private int getStartedActivityCount() {
        synchronized (startedActivities) {
            return startedActivities.size();
        }
    }

    /**
     * Removing before posting keeps at most one confirmation pending. Without a handler,
     * background is set at once because no delay is possible.
     */
    private void scheduleBackgroundConfirm() {
        if (mainHandler == null) {
            setBackground(true, "activity_stopped_no_handler");
            return;
        }
        mainHandler.removeCallbacks(backgroundConfirmRunnable);
        mainHandler.postDelayed(backgroundConfirmRunnable, BACKGROUND_CONFIRM_DELAY_MS);
    }

    /**
     * Each run reposts itself, so the beat continues for the life of the process at the configured
     * interval.
     */
    private void scheduleMainThreadBeat() {
        if (Looper.getMainLooper() == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                lastMainThreadBeatMs = SystemClock.elapsedRealtime();
                scheduleMainThreadBeat();
            }
        }, config.getMainThreadBeatIntervalMs());
    }

    private void setBackground(boolean background, String reason) {
        // Returns early when the state is unchanged, so only real transitions are logged.
        if (this.background == background) {
            return;
        }
        this.background = background;
        Log.d(TAG, "RuntimeStateMonitor background=" + background
                + ", reason=" + reason
                + ", startedCount=" + getStartedActivityCount());
    }

    /**
     * An active count stays true until the max suppress time passes. After that the state is
     * cleared and treated as just finished. Example: max 30000, started 1000, now 32000 gives
     * 31000 > 30000, so it is cleared, and the refill check below then returns true because now
     * minus the finish time is 0.
     */
    private boolean isAdShowing(long now) {
        if (activeAdShowingCount > 0) {
            if (config.getMaxAdShowingSuppressMs() > 0L
                    && adShowingStartedMs > 0L
                    && now - adShowingStartedMs > config.getMaxAdShowingSuppressMs()) {
                Log.w(TAG, "RuntimeStateMonitor clear stale ad showing state after timeout="
                        + config.getMaxAdShowingSuppressMs());
                activeAdShowingCount = 0;
                adShowingStartedMs = 0L;
                lastAdShowFinishedMs = now;
            } else {
                return true;
            }
        }
        return lastAdShowFinishedMs > 0L
                && now - lastAdShowFinishedMs <= config.getShowFinishedRefillDelayMs();
    }

    /**
     * A recent signal counts as pressure for its TTL. The system memory reading can latch critical
     * pressure via the system low-memory flag, the configured limit or the system threshold,
     * checked in that order.
     */
    private boolean isMemoryPressure(long now) {
        boolean signalMemoryLow = lastMemoryPressureSignalMs > 0L
                && now - lastMemoryPressureSignalMs <= config.getMemoryPressureSignalTtlMs();
        ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return criticalMemoryPressure || signalMemoryLow;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Bytes to megabytes by dividing by 1048576. Example: 314572800 bytes gives 300.
        availableMemoryMb = memoryInfo.availMem / (1024L * 1024L);
        thresholdMemoryMb = memoryInfo.threshold / (1024L * 1024L);
        long criticalAvailMb = config.getCriticalAvailableMemoryMb();
        if (!criticalMemoryPressure) {
            if (memoryInfo.lowMemory) {
                latchCriticalMemoryPressure("system_low_memory", now);
            } else if (criticalAvailMb > 0L && memoryInfo.availMem <= criticalAvailMb * 1024L * 1024L) {
                latchCriticalMemoryPressure("available_memory_below_limit", now);
            } else if (memoryInfo.threshold > 0L && memoryInfo.availMem <= memoryInfo.threshold) {
                latchCriticalMemoryPressure("available_memory_below_system_threshold", now);
            }
        }
        return criticalMemoryPressure
                || signalMemoryLow
                || memoryInfo.lowMemory;
    }

    /**
     * The first reason wins and is kept. Latching also stamps the signal time, so the TTL-based
     * signal is active as well.
     */
    private void latchCriticalMemoryPressure(String reason, long now) {
        if (criticalMemoryPressure) {
            return;
        }
        criticalMemoryPressure = true;
        criticalMemoryReason = reason;
        lastMemoryPressureSignalMs = now;
        Log.w(TAG, "RuntimeStateMonitor critical memory latched, reason=" + reason
                + ", availableMb=" + availableMemoryMb
                + ", thresholdMb=" + thresholdMemoryMb
                + ", limitMb=" + config.getCriticalAvailableMemoryMb());
    }

    /**
     * An exception from the service is treated as a network that is not weak.
     */
    private boolean isWeakNetwork() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return false;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            // No active network, or one that is not yet connected, counts as weak.
            return networkInfo == null || !networkInfo.isConnected();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
