package com.norvomex.adstrategy.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Looper;

import com.norvomex.adstrategy.AdStrategy;
import com.norvomex.adstrategy.AdStrategyConfig;
import com.norvomex.adstrategy.AdType;
import com.norvomex.adstrategy.slot.AdSlot;
import com.norvomex.adstrategy.slot.SlotStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdAutoSchedulerTest {
    private final BlockingQueue<AdAction> executed = new LinkedBlockingQueue<>();
    private AdAutoScheduler scheduler;

    private AdAction next() throws InterruptedException {
        AdAction action = executed.poll(5, TimeUnit.SECONDS);
        assertTrue("no action executed", action != null);
        return action;
    }

    /** Runs everything the scheduler's own thread has queued. */
    private void drain() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AdAutoScheduler".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
                return;
            }
        }
        throw new AssertionError("the scheduler's thread is not running");
    }

    @After
    public void stop() throws InterruptedException {
        Thread thread = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("AdAutoScheduler".equals(looper.getThread().getName())) {
                thread = looper.getThread();
            }
        }
        scheduler.stop();
        if (thread != null) {
            thread.join(5000);
        }
    }

    private void start(AdStrategyConfig config) {
        // A device with 2 GiB free: no critical memory pressure.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 2048L << 20;
        memory.threshold = 256L << 20;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        AdStrategy strategy = AdStrategy.init(RuntimeEnvironment.getApplication(), config);
        scheduler = strategy.createScheduler(
                Collections.singletonList(new AdSlot("inter", AdType.INTERSTITIAL, 50, 30, 20, true)),
                () -> null,
                executed::add);
        scheduler.start();
    }

    @Test
    public void loadsThenReleasesUnderMemoryPressure() throws Exception {
        start(new AdStrategyConfig().setBlockHeavyAdsInLaunchPeriod(false));

        AdAction load = next();
        assertEquals(AdActionType.LOAD, load.getType());
        assertEquals("inventory_below_target", load.getReason());
        assertEquals(60, load.getScore());

        // Memory release outranks the loading slot's KEEP.
        scheduler.onMemoryPressure();
        AdAction release = next();
        assertEquals(AdActionType.RELEASE, release.getType());
        assertEquals("memory_pressure_release", release.getReason());
        drain();
        assertEquals(SlotStatus.RELEASED, scheduler.getSlots().get(0).getStatus());
    }

    @Test
    public void keepsDuringCooldownAndLoadsAgainAfterIt() throws Exception {
        start(new AdStrategyConfig().setBlockHeavyAdsInLaunchPeriod(false).setNoFillRetryDelayMs(60_000L));
        assertEquals(AdActionType.LOAD, next().getType());

        scheduler.onLoadFailed("inter", "NO_FILL");
        drain();
        assertEquals(SlotStatus.COOLDOWN, scheduler.getSlots().get(0).getStatus());
        assertTrue("loaded during the back-off", executed.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        scheduler.onForeground();
        assertEquals(AdActionType.LOAD, next().getType());
    }

    @Test
    public void pausesHeavyAdsDuringLaunchAndStopsAfterMaxRetries() throws Exception {
        start(new AdStrategyConfig().setMaxRetryCount(1));
        drain();
        assertTrue("heavy ad loaded in the launch period", executed.isEmpty());

        // One failure reaches the limit: the slot waits out the long cooldown even after launch.
        scheduler.onLoadFailed("inter", "timeout");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        scheduler.onForeground();
        drain();
        assertTrue("loaded past the retry limit", executed.isEmpty());
        assertEquals(1, scheduler.getSlots().get(0).getConsecutiveFailCount());
    }
}
