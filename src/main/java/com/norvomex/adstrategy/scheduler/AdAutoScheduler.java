/*
 * Runs an ad slot scheduler on its own HandlerThread. Public callbacks from any thread update the
 * strategy and post AdEvents; each event is applied to the matching slot state machine and then
 * triggers a tick. A tick reads inventory, runs every registered slot through a fixed policy chain
 * and turns each decision into an AdAction. It then logs a summary to the test manager, executes
 * the actions that need it and reports them back to the strategy. A repeating timer also ticks, at
 * a startup or foreground interval, and events posted before start or after stop are dropped.
 */
package com.norvomex.adstrategy.scheduler;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.norvomex.adstrategy.AdStrategy;
import com.norvomex.adstrategy.AdType;
import com.norvomex.adstrategy.event.AdEvent;
import com.norvomex.adstrategy.event.AdEventType;
import com.norvomex.adstrategy.policy.BackgroundPolicy;
import com.norvomex.adstrategy.policy.ExperiencePolicy;
import com.norvomex.adstrategy.policy.InventoryPolicy;
import com.norvomex.adstrategy.policy.MemoryPolicy;
import com.norvomex.adstrategy.policy.PolicyChain;
import com.norvomex.adstrategy.policy.PolicyContext;
import com.norvomex.adstrategy.policy.PolicyDecision;
import com.norvomex.adstrategy.policy.PolicyDecisionType;
import com.norvomex.adstrategy.policy.RetryPolicy;
import com.norvomex.adstrategy.policy.SlotLifecyclePolicy;
import com.norvomex.adstrategy.runtime.MemoryPressureListener;
import com.norvomex.adstrategy.runtime.RuntimeState;
import com.norvomex.adstrategy.slot.AdSlot;
import com.norvomex.adstrategy.slot.AdSlotState;
import com.norvomex.adstrategy.slot.SlotRegistry;
import com.norvomex.adstrategy.slot.SlotStateMachine;
import com.norvomex.base.test.TestManager;
import com.norvomex.base.test.data.EventState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdAutoScheduler implements MemoryPressureListener {

    private static final String TAG = "hoho";
    private static final String TEST_TAG = "AdScheduler";

    private final AdStrategy strategy;
    private final SlotRegistry slotRegistry;
    private final PolicyChain policyChain;
    private final InventoryProvider inventoryProvider;
    private final AdActionExecutor actionExecutor;
    /**
     * Created in start and cleared in stop. All event handling, ticks and releaseAllNow run on
     * this single thread, so they never overlap.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Read without the lock by postEvent and scheduleNextTick. start sets it true only after the
     * handler exists.
     */
    private volatile boolean started;

    public AdAutoScheduler(
            AdStrategy strategy,
            List<AdSlot> initialSlots,
            InventoryProvider inventoryProvider,
            AdActionExecutor actionExecutor
    ) {
        if (strategy == null) {
            throw new IllegalArgumentException("strategy must not be null");
        }
        if (inventoryProvider == null) {
            throw new IllegalArgumentException("inventoryProvider must not be null");
        }
        if (actionExecutor == null) {
            throw new IllegalArgumentException("actionExecutor must not be null");
        }
        this.strategy = strategy;
        this.inventoryProvider = inventoryProvider;
        this.actionExecutor = actionExecutor;
        // Slots are registered once here; every tick and releaseAll iterate over this registry's
        // machines.
        this.slotRegistry = new SlotRegistry();
        this.slotRegistry.registerAll(initialSlots);
        // Fixed policy order: lifecycle, memory, background, experience, retry, then inventory.
        // How their decisions combine is up to PolicyChain.evaluate.
        this.policyChain = new PolicyChain()
                .add(new SlotLifecyclePolicy())
                .add(new MemoryPolicy())
                .add(new BackgroundPolicy())
                .add(new ExperiencePolicy())
                .add(new RetryPolicy())
                .add(new InventoryPolicy());
    }

    /**
     * Appends "label count" for one action type, separating entries with a full-width comma. Types
     * that never occurred are skipped, and counts are keyed by enum name as filled by increment.
     */
    private void appendActionCount(
            StringBuilder builder,
            Map<String, Integer> counts,
            AdActionType type,
            String label
    ) {
        Integer count = counts.get(type.name());
        if (count == null || count == 0) {
            return;
        }
        if (builder.length() > 0) {
            builder.append("，");
        }
        builder.append(label).append(' ').append(count);
    }

    /**
     * Only slot-scoped events change a machine. App-level events such as background or memory
     * pressure carry no slot id, and events for unregistered slots are ignored.
     */
    private void applyEventToStateMachine(AdEvent event) {
        if (event.getSlotId() == null) {
            return;
        }
        SlotStateMachine machine = slotRegistry.get(event.getSlotId());
        if (machine == null) {
            return;
        }
        switch (event.getType()) {
            case LOAD_STARTED:
                machine.onLoadStarted();
                break;
            case LOAD_SUCCESS:
                machine.onLoadSuccess();
                break;
            case LOAD_FAILED:
                // retryDelay is evaluated as an argument before onLoadFailed runs, so it sees the
                // fail count from before this failure.
                machine.onLoadFailed(event.getReason(), retryDelay(event.getReason(), machine));
                break;
            case SHOW_STARTED:
                machine.onShowStarted();
                break;
            case SHOW_FINISHED:
                // The machine gets the same refill delay that handleEvent uses to schedule the
                // follow-up tick.
                machine.onShowFinished(strategy.getConfig().getShowFinishedRefillDelayMs());
                break;
            case AD_RELEASED:
                machine.onReleased();
                break;
            case SLOT_DISABLED:
                machine.onDisabled();
                break;
            case SLOT_ENABLED:
                machine.onEnabled();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the tick summary in the fixed order LOAD, RELEASE, DISABLE, KEEP, whatever the map
     * order. For example, {KEEP=3, LOAD=2} yields the load label with 2, then the keep label with
     * 3. A fixed placeholder is returned when nothing was counted, which happens only with no
     * registered slots.
     */
    private String formatActionCounts(Map<String, Integer> counts) {
        StringBuilder builder = new StringBuilder();
        appendActionCount(builder, counts, AdActionType.LOAD, "加载");
        appendActionCount(builder, counts, AdActionType.RELEASE, "释放");
        appendActionCount(builder, counts, AdActionType.DISABLE, "禁用");
        appendActionCount(builder, counts, AdActionType.KEEP, "保持");
        return builder.length() == 0 ? "无广告位" : builder.toString();
    }

    /**
     * Appends the ad unit in brackets to load-related triggers, e.g. LOAD_FAILED with unit u1
     * becomes "LOAD_FAILED [u1]". tick relies on the LOAD_FAILED prefix surviving this suffix to
     * mark the summary as a warning.
     */
    private String formatTrigger(AdEvent event) {
        String baseTrigger = event.getType().name();
        if ((event.getType() == AdEventType.LOAD_STARTED
                || event.getType() == AdEventType.LOAD_SUCCESS
                || event.getType() == AdEventType.LOAD_FAILED)
                && event.getAdUnit() != null
                && event.getAdUnit().length() > 0) {
            return baseTrigger + " [" + event.getAdUnit() + "]";
        }
        return baseTrigger;
    }

    /**
     * Runs on the handler thread. The state machine is updated first, so the following tick
     * evaluates policies against the post-event state.
     */
    private void handleEvent(AdEvent event) {
        Log.d(TAG, "AdAutoScheduler event=" + event.getType()
                + ", slot=" + event.getSlotId()
                + ", reason=" + event.getReason());
        applyEventToStateMachine(event);
        // Background and memory pressure tick with the bare event name.
        if (event.getType() == AdEventType.APP_BACKGROUND
                || event.getType() == AdEventType.MEMORY_PRESSURE) {
            tick(event.getType().name());
            return;
        }
        // After a show, the refill tick is deferred by the configured delay instead of running
        // now, and is labelled show_finished_refill.
        if (event.getType() == AdEventType.SHOW_FINISHED) {
            // Read the field once, since stop() may clear it from another thread
            Handler handler = this.handler;
            if (handler == null) {
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tick("show_finished_refill");
                }
            }, strategy.getConfig().getShowFinishedRefillDelayMs());
            return;
        }
        // Every other event, including the TICK posted by start and APP_FOREGROUND, ticks
        // immediately.
        tick(formatTrigger(event));
    }

    /**
     * Null keys, such as a null action reason, are counted under "unknown", so the maps never hold
     * a null key.
     */
    private void increment(Map<String, Integer> counts, String key) {
        String safeKey = key == null ? "unknown" : key;
        Integer count = counts.get(safeKey);
        counts.put(safeKey, count == null ? 1 : count + 1);
    }

    /**
     * Indexes the provider's states by slot id. A null list yields an empty map, so every machine
     * then refreshes with a null state; duplicate slot ids keep the last entry.
     */
    private Map<String, AdSlotState> inventoryMap() {
        HashMap<String, AdSlotState> result = new HashMap<>();
        List<AdSlotState> inventory = inventoryProvider.getSlotStates();
        if (inventory != null) {
            for (AdSlotState slotState : inventory) {
                result.put(slotState.getSlotId(), slotState);
            }
        }
        return result;
    }

    public List<SlotStateMachine> getSlots() {
        return slotRegistry.getAll();
    }

    /**
     * The strategy is called synchronously on the caller's thread before the event is queued, so
     * whatever it records is in place before the resulting tick runs.
     */
    public void onBackground() {
        strategy.onBackground();
        postEvent(new AdEvent(AdEventType.APP_BACKGROUND));
    }

    public void onEvent(AdEvent event) {
        postEvent(event);
    }

    public void onForeground() {
        strategy.onForeground();
        postEvent(new AdEvent(AdEventType.APP_FOREGROUND));
    }

    /**
     * Overloads without an ad unit pass null, so formatTrigger leaves the trigger as the bare
     * event name.
     */
    public void onLoadFailed(String slotId, String reason) {
        onLoadFailed(slotId, null, reason);
    }

    public void onLoadFailed(String slotId, String adUnit, String reason) {
        postEvent(new AdEvent(AdEventType.LOAD_FAILED, slotId, adUnit, reason));
    }

    public void onLoadStarted(String slotId) {
        onLoadStarted(slotId, null);
    }

    public void onLoadStarted(String slotId, String adUnit) {
        postEvent(new AdEvent(AdEventType.LOAD_STARTED, slotId, adUnit, null));
    }

    public void onLoadSuccess(String slotId) {
        onLoadSuccess(slotId, null);
    }

    public void onLoadSuccess(String slotId, String adUnit) {
        postEvent(new AdEvent(AdEventType.LOAD_SUCCESS, slotId, adUnit, null));
    }

    /**
     * Manual entry point. Unlike the listener callback below, it marks memory pressure on the
     * strategy before posting.
     */
    public void onMemoryPressure() {
        strategy.markMemoryPressure("manual_memory_pressure");
        postEvent(new AdEvent(AdEventType.MEMORY_PRESSURE));
    }

    @Override
    public void onMemoryPressure(String reason) {
        Log.d(TAG, "AdAutoScheduler memory pressure callback reason=" + reason);
        postEvent(new AdEvent(AdEventType.MEMORY_PRESSURE, null, reason));
    }

    /**
     * Drops the event when stopped; otherwise the event is handled later on the scheduler thread,
     * never on the caller's thread.
     */
    private void postEvent(final AdEvent event) {
        if (!started) {
            return;
        }
        // Read the field once, since stop() may clear it from another thread
        Handler handler = this.handler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                handleEvent(event);
            }
        });
    }

    /**
     * Strategy show flags are updated at once on the caller's thread; slot bookkeeping follows
     * asynchronously.
     */
    public void onShowFinished(String slotId) {
        strategy.onAdShowFinished();
        postEvent(new AdEvent(AdEventType.SHOW_FINISHED, slotId));
    }

    public void onShowStarted(String slotId) {
        strategy.onAdShowStarted();
        postEvent(new AdEvent(AdEventType.SHOW_STARTED, slotId));
    }

    /**
     * Queues a release of every slot on the scheduler thread, and a null reason becomes
     * manual_release_all only on that queued path. When not started, it records a warning test
     * event with the raw reason and releases nothing.
     */
    public void releaseAll(String reason) {
        if (started) {
            Handler handler = this.handler;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        releaseAllNow(reason == null ? "manual_release_all" : reason);
                    }
                });
                return;
            }
        }
        TestManager.getInstance().addEvent(
                TEST_TAG,
                "释放全部：已忽略（调度器未启动）",
                EventState.WARNING,
                "reason=" + reason
        );
    }

    /**
     * Releases every registered slot at a fixed score of -100, regardless of its current state or
     * what policies would decide. Each machine is then marked released and reported to the
     * strategy, since RELEASE always passes shouldEmitAction.
     */
    private void releaseAllNow(String reason) {
        Log.d(TAG, "AdAutoScheduler releaseAll reason=" + reason);
        List<SlotStateMachine> machines = slotRegistry.getAll();
        // The per-ad-type counts feed only the warning event detail; LinkedHashMap keeps the ad
        // types in first-seen registry order.
        LinkedHashMap<String, Integer> adTypeCounts = new LinkedHashMap<>();
        for (SlotStateMachine machine : machines) {
            increment(adTypeCounts, machine.getSlot().getAdType().name());
        }
        TestManager.getInstance().addEvent(
                TEST_TAG,
                "释放全部：" + machines.size() + " 个",
                EventState.WARNING,
                "reason=" + reason + ", byAdType=" + adTypeCounts
        );
        for (SlotStateMachine machine : machines) {
            AdAction action = AdAction.release(
                    machine.getSlot().getSlotId(),
                    machine.getSlot().getAdType(),
                    reason,
                    -100
            );
            actionExecutor.execute(action);
            updateMachineAfterAction(machine, action);
            if (shouldEmitAction(action)) {
                strategy.emitSchedulerAction(action, reason);
            }
        }
    }

    /**
     * Picks the delay before the next load after a failure. The cooldown check comes first: with
     * maxRetryCount 3 and 2 prior consecutive failures, 2+1 >= 3 returns the cooldown whatever the
     * reason. Otherwise the lowercased reason is matched in order no-fill, network, timeout, so
     * "network_timeout" gets the network delay. Null or unmatched reasons get the other delay.
     */
    private long retryDelay(String reason, SlotStateMachine machine) {
        if (machine.getConsecutiveFailCount() + 1 >= strategy.getConfig().getMaxRetryCount()) {
            return strategy.getConfig().getRetryCooldownMs();
        }
        if (reason == null) {
            return strategy.getConfig().getOtherRetryDelayMs();
        }
        String lowerReason = reason.toLowerCase();
        if (lowerReason.contains("no_fill") || lowerReason.contains("nofill")) {
            return strategy.getConfig().getNoFillRetryDelayMs();
        }
        if (lowerReason.contains("network")) {
            return strategy.getConfig().getNetworkRetryDelayMs();
        }
        if (lowerReason.contains("timeout")) {
            return strategy.getConfig().getTimeoutRetryDelayMs();
        }
        return strategy.getConfig().getOtherRetryDelayMs();
    }

    /**
     * Timer body: ticks, then reschedules itself, so the loop continues until stop clears started
     * or the handler.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            tick("timer");
            scheduleNextTick();
        }
    };

    /**
     * The interval is chosen afresh on each call, so once the launch period ends the next schedule
     * uses the foreground interval instead of the startup one.
     */
    private void scheduleNextTick() {
        // Read the field once, since stop() may clear it from another thread
        Handler handler = this.handler;
        if (!started || handler == null) {
            return;
        }
        boolean launchPeriod = strategy.getRuntimeState().isLaunchPeriod();
        long interval = launchPeriod
                ? strategy.getConfig().getStartupTickIntervalMs()
                : strategy.getConfig().getForegroundTickIntervalMs();
        // Removing first keeps at most one pending timer tick, since both start and the runnable
        // itself call this.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, interval);
    }

    /**
     * Only state-changing actions are reported to the strategy; KEEP never is.
     */
    private boolean shouldEmitAction(AdAction action) {
        return action.getType() == AdActionType.LOAD
                || action.getType() == AdActionType.RELEASE
                || action.getType() == AdActionType.DISABLE;
    }

    /**
     * The executor skips KEEP actions except for a banner whose reason is not_preloadable; every
     * other action type is executed.
     */
    private boolean shouldExecute(AdAction action) {
        if (action.getType() != AdActionType.KEEP) {
            return true;
        }
        return action.getAdType() == AdType.BANNER
                && "not_preloadable".equals(action.getReason());
    }

    /**
     * KEEP actions appear only in the aggregated summary, not as individual test events.
     */
    private boolean shouldLogDetail(AdAction action) {
        return action.getType() != AdActionType.KEEP;
    }

    /**
     * Decides and applies one round of actions on the scheduler thread. All slots are first
     * evaluated against one inventory snapshot and one timestamp. Only afterwards are actions
     * logged and executed, so within the same tick an action on one slot cannot change another
     * slot's decision.
     */
    private void tick(String trigger) {
        Log.d(TAG, "AdAutoScheduler tick trigger=" + trigger);
        Map<String, AdSlotState> inventory = inventoryMap();
        RuntimeState runtimeState = strategy.getRuntimeState();
        long now = SystemClock.elapsedRealtime();
        ArrayList<AdAction> actions = new ArrayList<>();
        Map<String, Integer> actionCounts = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> reasonCounts = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> adTypeActionCounts = new LinkedHashMap<>();

        for (SlotStateMachine machine : slotRegistry.getAll()) {
            AdSlotState state = inventory.get(machine.getSlot().getSlotId());
            // Each machine is synced with its inventory entry, possibly null, before its policies
            // are evaluated.
            machine.refreshFromInventory(state);
            PolicyContext context = new PolicyContext(
                    strategy,
                    runtimeState,
                    machine,
                    state,
                    now
            );
            AdAction action = toAction(machine, policyChain.evaluate(context));
            actions.add(action);
            increment(actionCounts, action.getType().name());
            increment(reasonCounts, action.getReason());
            // Keys combine ad type and action, e.g. BANNER_LOAD.
            increment(adTypeActionCounts, action.getAdType().name() + "_" + action.getType().name());
        }

        String summary = formatActionCounts(actionCounts);
        String detail = "device=" + strategy.getDeviceSnapshot().getLevel()
                + ", memoryPressure=" + runtimeState.isMemoryPressure()
                + ", criticalMemoryPressure=" + runtimeState.isCriticalMemoryPressure()
                + ", availableMemoryMb=" + runtimeState.getAvailableMemoryMb()
                + ", thresholdMemoryMb=" + runtimeState.getThresholdMemoryMb()
                + ", criticalMemoryReason=" + runtimeState.getCriticalMemoryReason()
                + ", mainThreadBusy=" + runtimeState.isMainThreadBusy()
                + ", adShowing=" + runtimeState.isAdShowing()
                + ", background=" + runtimeState.isBackground()
                + ", slots=" + actions.size()
                + ", actions=" + actionCounts
                + ", reasons=" + reasonCounts
                + ", byAdType=" + adTypeActionCounts;
        // The summary is a warning when a load failure triggered the tick or any slot is being
        // released or disabled. startsWith also matches triggers that carry an ad unit suffix.
        EventState eventState = trigger.startsWith(AdEventType.LOAD_FAILED.name()) || actionCounts.containsKey(AdActionType.RELEASE.name()) || actionCounts.containsKey(AdActionType.DISABLE.name())
                ? EventState.WARNING
                : EventState.NORMAL;
        TestManager.getInstance().addEvent(TEST_TAG, trigger + "：" + summary, eventState, detail);

        for (AdAction action : actions) {
            if (shouldLogDetail(action)) {
                EventState actionState = action.getType() == AdActionType.RELEASE || action.getType() == AdActionType.DISABLE
                        ? EventState.WARNING
                        : EventState.NORMAL;
                TestManager.getInstance().addEvent(
                        TEST_TAG,
                        action.getType() + " " + action.getAdType() + "：" + action.getSlotId(),
                        actionState,
                        "reason=" + action.getReason() + ", score=" + action.getScore()
                );
            }
            if (shouldExecute(action)) {
                actionExecutor.execute(action);
                // If the machine is missing, only the bookkeeping is skipped; the action is still
                // executed and emitted.
                SlotStateMachine machine = slotRegistry.get(action.getSlotId());
                if (machine != null) {
                    updateMachineAfterAction(machine, action);
                }
            }
            if (shouldEmitAction(action)) {
                strategy.emitSchedulerAction(action, trigger);
            }
        }
    }

    /**
     * Maps a policy decision onto an action for this slot, copying its reason and score. A null
     * decision becomes KEEP with reason no_policy and score 0. PAUSE, and any decision type not
     * matched here, also become KEEP.
     */
    private AdAction toAction(SlotStateMachine machine, PolicyDecision decision) {
        if (decision == null) {
            return AdAction.keep(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), "no_policy", 0);
        }
        if (decision.getType() == PolicyDecisionType.LOAD) {
            return AdAction.load(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), decision.getReason(), decision.getScore());
        }
        if (decision.getType() == PolicyDecisionType.RELEASE) {
            return AdAction.release(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), decision.getReason(), decision.getScore());
        }
        if (decision.getType() == PolicyDecisionType.PAUSE) {
            return AdAction.keep(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), decision.getReason(), decision.getScore());
        }
        if (decision.getType() == PolicyDecisionType.DISABLE) {
            return AdAction.disable(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), decision.getReason(), decision.getScore());
        }
        return AdAction.keep(machine.getSlot().getSlotId(), machine.getSlot().getAdType(), decision.getReason(), decision.getScore());
    }

    /**
     * Mirrors executed actions onto the machine immediately. LOAD marks the load as started
     * without waiting for a LOAD_STARTED event, and KEEP changes nothing.
     */
    private void updateMachineAfterAction(SlotStateMachine machine, AdAction action) {
        if (action.getType() == AdActionType.LOAD) {
            machine.onLoadStarted();
        } else if (action.getType() == AdActionType.RELEASE) {
            machine.onReleased();
        } else if (action.getType() == AdActionType.DISABLE) {
            machine.onDisabled();
        }
    }

    /**
     * Synchronized with stop, and does nothing if already started. started is set only after the
     * handler exists, because postEvent drops events until then. The initial TICK then runs a
     * first tick promptly, and scheduleNextTick arms the timer.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        Log.d(TAG, "AdAutoScheduler start slots=" + slotRegistry.getAll().size());
        handlerThread = new HandlerThread("AdAutoScheduler");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        started = true;
        strategy.setMemoryPressureListener(this);
        postEvent(new AdEvent(AdEventType.TICK));
        scheduleNextTick();
    }

    /**
     * Clears started first so new callbacks stop queuing, then detaches the memory listener. It
     * discards all queued events and timer ticks before quitting the thread, and a later start
     * creates a fresh thread and handler.
     */
    public synchronized void stop() {
        Log.d(TAG, "AdAutoScheduler stop");
        started = false;
        strategy.setMemoryPressureListener(null);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
        handler = null;
        handlerThread = null;
    }
}
