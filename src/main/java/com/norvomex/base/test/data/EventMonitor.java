/*
 * Shared log of all recorded events, newest first. A listener gets the list one second after
 * setListener and then every three seconds while it stays set. clear stops the refresh but keeps
 * the events.
 */
package com.norvomex.base.test.data;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class EventMonitor {

    public interface EventListener {
        void onRefresh(List<Event> events);
    }

    private List<Event> events = new ArrayList<>();

    private EventListener listener = null;

    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if(null != listener) {
                listener.onRefresh(events);
                handler.postDelayed(refreshTask, 3000);
            }
        }
    };

    public void addEvent(Event event) {
        //事件倒序-最新事件在最前面
        events.add(0,event);
    }

    public void clear() {
        listener = null;

        handler.removeCallbacks(refreshTask);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
        // Cancelling before posting keeps just one refresh loop running when the listener is
        // replaced.
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask,1000);
    }
}
