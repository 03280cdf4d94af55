/*
 * Keeps regular tasks and boot tasks in two in-memory maps keyed by tag, inside a lazily created
 * singleton, and mirrors each map as JSON into its own cache file. Adding or removing a task first
 * merges the earlier saved file, then rewrites the file from the map. Checking an empty map only
 * starts loading its file through TaskLoadAction. Checking a non-empty map shows notifications:
 * regular tasks when due, after which they are rescheduled or dropped, and boot tasks every time.
 */
package com.norvomex.base.notification;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.norvomex.base.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class NotificationTaskManager {

    /**
     * A later task with the same tag replaces the earlier one.
     */
    private Map<String, NotificationTask> tasks = new HashMap<>();
    private Map<String, NotificationTask> bootTasks = new HashMap<>();

    /**
     * Set once a map has been saved: from then on it holds every task, and the file only copies it.
     */
    private boolean tasksSaved = false;
    /**
     * Plays the same role as tasksSaved, for bootTasks.
     */
    private boolean bootTasksSaved = false;

    private static NotificationTaskManager _instance;

    private NotificationTaskManager() {
    }

    public static void mergeBootTasks(NotificationTaskManager mgr, String json) {
        mgr.parseBootTasks(json);
    }

    public static void mergeTasks(NotificationTaskManager mgr, String json) {
        mgr.parseTasks(json);
    }

    private void doCheckBootNotificationTasks(Context context) {
        try {
            // Boot tasks are shown on every check and are never removed here.
            String[] keys = bootTasks.keySet().toArray(new String[0]);

            for (int i = 0; i < keys.length; i++) {
                String id = keys[i];

                if (bootTasks.containsKey(id)) {
                    NotificationTask task = bootTasks.get(id);
                    LocalNotification.show(context, task);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void doCheckNotificationTasks(Context context) {
        boolean changed = false;

        try {
            // The keys are copied first so that removing entries inside the loop does not disturb
            // iteration.
            String[] keys = tasks.keySet().toArray(new String[0]);

            long curTime = System.currentTimeMillis();

            Log.e("TAG", "start Checked:" + keys.length);

            for (int i = 0; i < keys.length; i++) {
                String id = keys[i];

                if (tasks.containsKey(id)) {
                    NotificationTask task = tasks.get(id);

                    if (task != null) {
                        // A task is due when it is past nextTime or at most 5 minutes ahead.
                        // Example: nextTime = curTime + 240000 is shown now; curTime + 360000
                        // waits for a later check.
                        boolean status = (curTime >= task.nextTime || (task.nextTime - curTime) <= 5 * 60 * 1000);
                        if (status) {
                            // 移除已经执行的任务
                            if (task.repeat) {
                                // The next time counts from this check, not from the old nextTime.
                                // With interval 3600000, a task shown 4 minutes early comes due
                                // next an hour after this check.
                                task.nextTime = curTime + task.interval;
                            } else {
                                tasks.remove(id);
                            }

                            changed = true;

                            LocalNotification.show(context, task);
                        }

                        Log.e("TAG", "task Checked:" + id +"; status=" + status);
                    } else {
                        // A null entry is dropped without setting changed, so the file keeps it
                        // until some later save.
                        tasks.remove(id);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("TAG", "ALARM Checked:" + e.getMessage());
            e.printStackTrace();
        }

        if (changed) {
            save(context, false);
        }
    }

    public static NotificationTaskManager getInstance() {
        // Creates the one shared manager on first use; the lock stops two first callers from each
        // creating one.
        if (_instance == null) {
            synchronized (NotificationTaskManager.class) {
                if (_instance == null) {
                    _instance = new NotificationTaskManager();
                }
            }
        }

        return _instance;
    }

    private void parseBootTasks(String json) {
        try {
            // Saved entries are merged over the current map, so a saved task replaces an in-memory
            // task with the same tag. Parse errors are only logged.
            Map<String, NotificationTask> list = JSON.parseObject(json, new TypeReference<Map<String, NotificationTask>>() {
            });
            if (list != null) {
                bootTasks.putAll(list);
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    private void parseTasks(String json) {
        try {
            Map<String, NotificationTask> list = JSON.parseObject(json, new TypeReference<Map<String, NotificationTask>>() {
            });
            if (list != null) {
                tasks.putAll(list);
            }
        } catch (Exception e) {
            Log.e("TAG", e.getMessage());
        }
    }

    /**
     * Before the first change of a map, reads the tasks an earlier run saved, so the save that
     * follows keeps them.
     */
    private void loadSaved(Context context, boolean isBootTasks) throws Exception {
        if (isBootTasks ? bootTasksSaved : tasksSaved) {
            return;
        }
        File file = new File(context.getCacheDir(), isBootTasks ? "boot_notify.cfb" : "notify.cfb");
        // With no file, json is null and is passed on to the parser.
        String json = file.exists() ? new String(new AtomicFile(file).readFully(), "UTF-8") : null;
        if (isBootTasks) {
            parseBootTasks(json);
        } else {
            parseTasks(json);
        }
    }

    /**
     * The saved flag is set before writing, so later loadSaved calls skip the file even if this
     * write fails.
     */
    private void save(Context context, boolean isBootTasks) {
        try {
            if (isBootTasks) {
                bootTasksSaved = true;
                Util.cacheDataToFile("boot_notify.cfb", JSON.toJSONString(this.bootTasks));
            } else {
                tasksSaved = true;
                Util.cacheDataToFile("notify.cfb", JSON.toJSONString(this.tasks));
            }
        } catch (Exception ignored) {
        }
    }

    public void addTask(Context context, NotificationTask task, boolean isBootTasks) {
        try {
            Log.e("TAG", "task added:" + task.tag);
            // Merging before the put lets the new task overwrite a saved one with the same tag,
            // while the save keeps the other saved tasks.
            loadSaved(context, isBootTasks);
            if (isBootTasks) {
                bootTasks.put(task.tag, task);
                save(context, true);
            } else {
                tasks.put(task.tag, task);
                save(context, false);
            }
        } catch (Exception ignored) {
        }
    }

    public void checkBootNotificationTasks(Context context) {
        try {
            // An empty map only triggers loading of the saved file, with mode 0 for boot tasks; no
            // notification is shown in this call.
            if (bootTasks.isEmpty()) {
                try {
                    Util.loadCachedFileData(context.getCacheDir().getAbsolutePath() + File.separator + "boot_notify.cfb",
                            new TaskLoadAction(this, 0));
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                doCheckBootNotificationTasks(context);
            }
        } catch (Exception ignored) {
        }
    }

    public void checkNotificationTasks(Context context) {
        try {
            if (tasks.isEmpty()) {
                try {
                    Util.loadCachedFileData(context.getCacheDir().getAbsolutePath() + File.separator + "notify.cfb",
                            new TaskLoadAction(this, 1));
                } catch (Exception e) {
                    Log.e("TAG", e.getMessage());
                    e.printStackTrace();
                }
            } else {
                doCheckNotificationTasks(context);
            }
        } catch (Exception e) {
            Log.e("TAG", "ALARM Checked:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * There is no loadSaved here: clearing and saving writes an empty map over the file and marks
     * it saved.
     */
    public void removeAllTask(Context context, boolean isBootTasks) {
        try {
            if (isBootTasks) {
                bootTasks.clear();
                save(context, true);
            } else {
                tasks.clear();
                save(context, false);
            }
        } catch (Exception ignored) {
        }
    }

    public void removeTask(Context context, String tag, boolean isBootTasks) {
        try {
            loadSaved(context, isBootTasks);
            if (isBootTasks) {
                bootTasks.remove(tag);
                save(context, true);
            } else {
                tasks.remove(tag);
                save(context, false);
            }
        } catch (Exception ignored) {
        }
    }
}
