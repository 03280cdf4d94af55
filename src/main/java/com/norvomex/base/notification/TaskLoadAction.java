/*
 * Carries the result of a cached-file load back into NotificationTaskManager: it holds the target
 * manager and a mode, and when called it merges the loaded JSON text into the matching map.
 */
package com.norvomex.base.notification;

import com.norvomex.base.util.rx.Action;

// Feeds loaded cache JSON into the manager: type 0 for boot tasks, otherwise regular tasks
public final class TaskLoadAction implements Action {
    public final int type;
    public final NotificationTaskManager manager;

    public TaskLoadAction(NotificationTaskManager notificationTaskManager, int type) {
        this.type = type;
        this.manager = notificationTaskManager;
    }

    @Override
    public final void call(Object obj) {
        // Any type other than 0 goes to the regular tasks. obj must be a String, or the cast
        // throws ClassCastException.
        switch (this.type) {
            case 0:
                NotificationTaskManager.mergeBootTasks(this.manager, (String) obj);
                return;
            default:
                NotificationTaskManager.mergeTasks(this.manager, (String) obj);
                return;
        }
    }
}
