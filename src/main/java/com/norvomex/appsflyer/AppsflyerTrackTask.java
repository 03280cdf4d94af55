/*
 * Wraps one pending-event operation on an AppsflyerTrack as a Runnable, so the work can be handed
 * to an executor or thread.
 */
package com.norvomex.appsflyer;

public final class AppsflyerTrackTask implements Runnable {
    public final int operation;
    public final AppsflyerTrack track;

    public AppsflyerTrackTask(AppsflyerTrack track, int operation) {
        this.operation = operation;
        this.track = track;
    }

    @Override
    public final void run() {
        // Code 0 flushes and 1 persists; any other value, such as 2 or -1, falls through to retry.
        switch (this.operation) {
            case 0:
                AppsflyerTrack.flushPendingEvents(this.track);
                return;
            case 1:
                AppsflyerTrack.persistPendingEvents(this.track);
                return;
            default:
                AppsflyerTrack.retryPendingEvents(this.track);
        }
    }
}
