/*
 * Collects the events of the current trace in arrival order. Once a listener is set, it gets the
 * live list one second later and then every second, until clear drops the listener.
 */
package com.norvomex.base.test;

import android.os.Handler;
import android.os.Looper;

import com.norvomex.base.test.data.Event;

import java.util.ArrayList;
import java.util.List;

public class TraceManager {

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
                // The task reschedules itself only while a listener is present, so setting null or
                // calling clear ends the loop.
                handler.postDelayed(refreshTask, 1000);
            }
        }
    };

    public void addEvent(Event event) {
        events.add(event);
    }

    public void clear() {
        listener = null;

        handler.removeCallbacks(refreshTask);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
        handler.removeCallbacks(refreshTask);
        handler.postDelayed(refreshTask,1000);
    }
}
