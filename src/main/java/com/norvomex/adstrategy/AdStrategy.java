/*
 * Holds the process-wide ad-loading policy. init builds the single instance from the application
 * context, a config (the defaults when null) and an optional listener. It classifies the device
 * once and starts a RuntimeStateMonitor, and each later init replaces the instance. Callers get it
 * through get and forward foreground, background, memory and ad-show events to the monitor. They
 * ask targetReadyCount how many ads of a type to keep cached. createScheduler passes this instance
 * to an AdAutoScheduler, and emitSchedulerAction and the constructor flatten device and runtime
 * data into StrategyEvent maps for the listener.
 */
package com.norvomex.adstrategy;

import android.app.Activity;
import android.content.Context;

import com.norvomex.adstrategy.device.DeviceClassifier;
import com.norvomex.adstrategy.device.DeviceLevel;
import com.norvomex.adstrategy.device.DeviceSnapshot;
import com.norvomex.adstrategy.metrics.StrategyEvent;
import com.norvomex.adstrategy.metrics.StrategyEventListener;
import com.norvomex.adstrategy.runtime.MemoryPressureListener;
import com.norvomex.adstrategy.runtime.RuntimeState;
import com.norvomex.adstrategy.runtime.RuntimeStateMonitor;
import com.norvomex.adstrategy.scheduler.AdAction;
import com.norvomex.adstrategy.scheduler.AdActionExecutor;
import com.norvomex.adstrategy.scheduler.AdAutoScheduler;
import com.norvomex.adstrategy.scheduler.InventoryProvider;
import com.norvomex.adstrategy.slot.AdSlot;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdStrategy {
    /**
     * Overwritten by every init call; volatile so get on another thread sees the latest instance.
     */
    private static volatile AdStrategy instance;

    private final AdStrategyConfig config;
    private final DeviceSnapshot deviceSnapshot;
    private final RuntimeStateMonitor runtimeStateMonitor;
    /**
     * Not final because setEventListener can swap it; while it is null, emit drops every event.
     */
    private StrategyEventListener eventListener;

    /**
     * 使用默认配置初始化AdStrategy。
     */
    public static synchronized AdStrategy init(Context context) {
        return init(context, new AdStrategyConfig(), null);
    }

    /**
     * 使用自定义配置初始化AdStrategy。
     * 重复调用时，新配置会替换掉旧配置。
     */
    public static synchronized AdStrategy init(Context context, AdStrategyConfig config) {
        return init(context, config, null);
    }

    /**
     * 使用配置和事件监听器初始化AdStrategy。
     * 传入的事件监听器会接收策略事件。
     */
    public static synchronized AdStrategy init(Context context, AdStrategyConfig config, StrategyEventListener eventListener) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        // Only the application context is passed on, so the long-lived singleton holds no
        // reference to a caller's Activity.
        instance = new AdStrategy(context.getApplicationContext(), config, eventListener);
        return instance;
    }

    private AdStrategy(Context context, AdStrategyConfig config, StrategyEventListener eventListener) {
        // Falls back to defaults for a null config, then takes the device snapshot once, so the
        // level never changes for this instance.
        this.config = config != null ? config : new AdStrategyConfig();
        this.eventListener = eventListener;
        this.deviceSnapshot = new DeviceClassifier(context, this.config).snapshot();
        this.runtimeStateMonitor = new RuntimeStateMonitor(context, this.config);
        // Sent during construction, so only a listener given to init receives the DEVICE_LEVEL
        // event; one set later through setEventListener misses it.
        emitDeviceLevel();
    }

    /**
     * 获取初始化后的全局AdStrategy实例。
     * 如果这里抛出异常，说明还没有调用AdStrategy.init()。
     */
    public static AdStrategy get() {
        // Throws rather than returning null, so a missing init fails at the call site.
        if (instance == null) {
            throw new IllegalStateException("AdStrategy is not initialized. Call AdStrategy.init(context) first.");
        }
        return instance;
    }

    /**
     * 判断AdStrategy是否已经初始化。
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * 将宿主页面Activity绑定到策略模块。
     */
    public void bindHostActivity(Activity activity) {
        runtimeStateMonitor.bindHostActivity(activity);
    }

    /**
     * 基于主APP提供的广告位和广告调用器创建自动调度器。
     */
    public AdAutoScheduler createScheduler(List<AdSlot> adSlots, InventoryProvider inventoryProvider, AdActionExecutor actionExecutor) {
        // The scheduler receives this instance and the host's slots, inventory and executor.
        return new AdAutoScheduler(this, adSlots, inventoryProvider, actionExecutor);
    }

    public AdStrategyConfig getConfig() {
        return config;
    }

    public DeviceSnapshot getDeviceSnapshot() {
        return deviceSnapshot;
    }

    public RuntimeState getRuntimeState() {
        return runtimeStateMonitor.snapshot();
    }

    /**
     * 根据当前设备分级和配置，返回某种广告类型应该保持多少个可用缓存。
     * 主APP可以通过配置覆盖任意广告类型、KeepReady开关或缓存数量。
     */
    public int targetReadyCount(AdType type) {
        // Precedence: the keep-ready flag comes first, then the explicit count, then the device
        // rules. For example, setKeepReady(REWARDED, false) followed by
        // setTargetReadyCount(REWARDED, 3) still returns 0.
        Boolean keepReadyOverride = config.getKeepReadyOverride(type);
        if (keepReadyOverride != null) {
            return keepReadyOverride ? 1 : 0;
        }
        Integer override = config.getTargetReadyCountOverride(type);
        if (override != null) {
            return override;
        }
        // Without an override, banner and native ads keep no cache on any device.
        if (type == AdType.BANNER || type == AdType.NATIVE) {
            return 0;
        }
        // On a LOW device the full-screen types stop at 1 before the HIGH rule is checked.
        if (deviceSnapshot.getLevel() == DeviceLevel.LOW
                && (type == AdType.REWARDED || type == AdType.INTERSTITIAL || type == AdType.REWARDED_INTERSTITIAL)) {
            return 1;
        }
        // A HIGH device keeps 2 of each remaining type, so REWARDED gives 2; every other level
        // falls through to 1.
        if (deviceSnapshot.getLevel() == DeviceLevel.HIGH) {
            return 2;
        }
        return 1;
    }

    /**
     * 替换运行时事件监听器。
     */
    public void setEventListener(StrategyEventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * 标记内存压力信号。
     */
    public void markMemoryPressure(String reason) {
        runtimeStateMonitor.markMemoryPressure(reason);
    }

    /**
     * 标记应用已经进入前台。
     */
    public void onForeground() {
        runtimeStateMonitor.onForeground();
    }

    /**
     * 标记应用已经进入后台。
     */
    public void onBackground() {
        runtimeStateMonitor.onBackground();
    }

    /**
     * 广告开始展示时调用。
     */
    public void onAdShowStarted() {
        runtimeStateMonitor.onAdShowStarted();
    }

    /**
     * 广告展示结束或关闭时调用。
     */
    public void onAdShowFinished() {
        runtimeStateMonitor.onAdShowFinished();
    }

    /**
     * 设置内存压力监听器。
     */
    public void setMemoryPressureListener(MemoryPressureListener listener) {
        runtimeStateMonitor.setMemoryPressureListener(listener);
    }

    /**
     * 发出一条调度动作埋点事件，携带当前运行态和决策结果。
     */
    public void emitSchedulerAction(AdAction action, String trigger) {
        // A single snapshot feeds all the runtime params, so the fields describe one moment.
        RuntimeState state = getRuntimeState();
        Map<String, Object> params = runtimeParams(state);
        params.put("action", action.getType().name());
        params.put("slot_id", action.getSlotId());
        params.put("reason", action.getReason());
        params.put("score", action.getScore());
        params.put("trigger", trigger);
        params.put("device_level", deviceSnapshot.getLevel().name());
        // The event is tagged with the action's ad type, unlike the device-level event, which
        // carries null.
        emit(new StrategyEvent(StrategyEvent.SCHEDULER_ACTION, action.getAdType(), params));
    }

    private void emit(StrategyEvent event) {
        // A missing listener makes emitting a no-op, not an error.
        if (eventListener != null) {
            eventListener.onStrategyEvent(event);
        }
    }

    /**
     * 将 RuntimeState 平铺为事件参数。
     */
    private Map<String, Object> runtimeParams(RuntimeState state) {
        Map<String, Object> params = new HashMap<>();
        params.put("launch_period", state.isLaunchPeriod());
        params.put("background", state.isBackground());
        params.put("memory_pressure", state.isMemoryPressure());
        params.put("critical_memory_pressure", state.isCriticalMemoryPressure());
        params.put("available_memory_mb", state.getAvailableMemoryMb());
        params.put("threshold_memory_mb", state.getThresholdMemoryMb());
        // The reason key is added only when a reason exists, so listeners see the key absent
        // rather than null.
        if (state.getCriticalMemoryReason() != null) {
            params.put("critical_memory_reason", state.getCriticalMemoryReason());
        }
        params.put("main_thread_busy", state.isMainThreadBusy());
        params.put("ad_showing", state.isAdShowing());
        params.put("weak_network", state.isWeakNetwork());
        params.put("device_level", deviceSnapshot.getLevel().name());
        return params;
    }

    /**
     * Sent once per instance from the constructor; it carries the snapshot figures the level was
     * based on.
     */
    private void emitDeviceLevel() {
        Map<String, Object> params = new HashMap<>();
        params.put("device_level", deviceSnapshot.getLevel().name());
        params.put("total_memory_mb", deviceSnapshot.getTotalMemoryMb());
        params.put("cpu_cores", deviceSnapshot.getCpuCores());
        params.put("low_ram", deviceSnapshot.isLowRamDevice());
        emit(new StrategyEvent(StrategyEvent.DEVICE_LEVEL, null, params));
    }
}
