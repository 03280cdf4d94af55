/*
 * Keeps counts of pending tracking events and sends them off one unit at a time. init loads saved
 * counts from payment_events.dat, and update adds to a count. start schedules runTask every 10
 * seconds on a new single-thread scheduler. Each run logs every event with a positive count once
 * to Facebook and Firebase, lowers its count by one, and writes the remaining counts back to the
 * file. Runs do nothing unless started, the preparer flag is set and no other run is active;
 * destroy clears both flags and stops the scheduler.
 */
package com.norvomex.core.payment;

import com.norvomex.base.App;
import com.norvomex.base.ILog;
import com.norvomex.base.track.TrackPlatform;
import com.norvomex.base.util.Util;
import com.norvomex.base.util.rx.Action;
import com.norvomex.track.IvyTrack;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class IvyPayEvent {
    private final String fileName;
    private final AtomicBoolean runningState;
    /**
     * Cleared by init until the load callback runs, during update and by destroy; runs skip while
     * it is false.
     */
    private final AtomicBoolean taskPreparerState;
    private final AtomicBoolean taskRunningState;
    /**
     * Event name to pending count; values stay positive, since init and update store only positive
     * counts and runs remove entries that reach zero.
     */
    private final Map<String, Integer> events;
    private ScheduledExecutorService executor;
    /**
     * Lets start turn runs back on only once the load callback has run.
     */
    private volatile boolean cacheLoaded = false;

    public IvyPayEvent() {
        fileName = "payment_events.dat";
        runningState = new AtomicBoolean(false); //是否启动
        taskPreparerState = new AtomicBoolean(false);
        taskRunningState = new AtomicBoolean(false); //计划任务是否正在运行
        events = new ConcurrentHashMap<>();
        init();
    }

    private void runTaskBody() {
        if (runningState.get()) { //是否启动
            if (taskPreparerState.get()) {
                if (!taskRunningState.get()) {
                    this.taskRunningState.set(true);

                    try {
                        // Collects the counts left after this run; it becomes the whole file
                        // content.
                        JSONObject object = new JSONObject();

                        for (Map.Entry<String, Integer> entry : events.entrySet()) {
                            try {
                                // For example, count 3 is logged once, written to the file as 2
                                // and lowered to 2 in the map; count 1 is logged, left out of the
                                // file and removed.
                                if (entry.getValue() > 0) {
                                    IvyTrack.getInstance().logEvent(
                                            entry.getKey(),
                                            "common",
                                            "sdk",
                                            null,
                                            Arrays.asList(TrackPlatform.FACEBOOK, TrackPlatform.FIREBASE)
                                    );

                                    int newCount = entry.getValue() - 1;
                                    ILog.i(
                                            "pay_event",
                                            "log event:"
                                                    + entry.getKey()
                                                    + "; count:"
                                                    + entry.getValue()
                                                    + "; left count:"
                                                    + newCount
                                    );

                                    // Takes one off the count held now, so a count that update
                                    // raised meanwhile is kept.
                                    if (newCount > 0) {
                                        object.put(entry.getKey(), newCount);
                                    }
                                    // Returning null when the result reaches zero removes the key
                                    // from the map.
                                    events.merge(entry.getKey(), -1, (count, step) -> count + step > 0 ? count + step : null);
                                }
                            } catch (Exception ignored) {

                            }
                        }

                        // Written even when nothing is left, so the file then holds an empty
                        // object and the next init loads no counts.
                        Util.cacheDataToFile(fileName, object.toString());
                    } catch (Exception ignored) {

                    } finally {
                        // Cleared in finally so that a failed run does not block later ones.
                        this.taskRunningState.set(false);
                    }
                }
            }
        }
    }

    public static void runTask(IvyPayEvent self) {
        self.runTaskBody();
    }

    /**
     * Called by the constructor. Runs stay disabled until the load callback sets the preparer
     * flag. Values that optInt cannot read as a number become 0 and, like zero or negative counts,
     * are skipped; loaded counts overwrite map entries of the same name.
     */
    public void init() {
        taskPreparerState.set(false);
        File dir = App.getInstance().getCacheDir();
        Util.loadCachedFileData(dir.getAbsolutePath() + File.separator + fileName, new Action<String>() {
            @Override
            public void call(String s) {
                if (s != null) {
                    try {
                        JSONObject object = new JSONObject(s);
                        Iterator<String> keys = object.keys();

                        while (keys.hasNext()) {
                            String eventName = keys.next();
                            int eventCount = object.optInt(eventName, 0);

                            if (eventCount > 0) {
                                events.put(eventName, eventCount);
                            }
                        }
                    } catch (Exception e) {
                        ILog.e("pay_event", "load cached events data failed:" + e.getMessage());
                    }
                } else {
                    ILog.i("pay_event", "no cached pay events");
                }
                // Set whether or not parsing succeeded, so a broken or missing file does not keep
                // runs blocked.
                cacheLoaded = true;
                taskPreparerState.set(true);
            }
        });
    }

    /**
     * count may be negative. For example, with 2 stored, update(name, -1) stores 1, while
     * update(name, -5) totals -3, so nothing is stored and 2 remains.
     */
    public void update(String eventName, int count) {
        ILog.i("pay_event", "update event:" + eventName + ", count:" + count);
        taskPreparerState.set(false);
        int oldCount = events.containsKey(eventName) ? events.get(eventName) : 0;
        int newCount = oldCount + count;

        if (newCount <= 0) {
            ILog.i("pay_event", "skip event:" + eventName + ", count less than 0");
            taskPreparerState.set(true);
            return;
        }

        events.put(eventName, newCount);
        taskPreparerState.set(true);
    }

    public void start() {
        ILog.e("pay_event", "start called");
        runningState.set(true);
        // destroy blocked the runs; they go on again once the cache has been read
        if (cacheLoaded) {
            taskPreparerState.set(true);
        }
        // Any previous scheduler is shut down first, so repeated start calls leave a single
        // schedule.
        startTask();
    }

    private void startTask() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }

        executor = Executors.newSingleThreadScheduledExecutor();
        // The first run is immediate, and each later run starts 10 seconds after the previous one
        // ends.
        executor.scheduleWithFixedDelay(() -> runTask(this), 0L, 10L, TimeUnit.SECONDS);
    }

    /**
     * The map is kept, so a later start resumes sending the counts held here.
     */
    public void destroy() {
        ILog.e("pay_event", "destroy called");
        runningState.set(false);
        taskPreparerState.set(false);

        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }
}
