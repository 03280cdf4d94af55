/*
 * Tracks a fixed checklist of (tag, info) pairs and reports whether every pair has been seen.
 * check receives each recorded event, stores it on every matching item and recomputes the overall
 * result. A main-looper loop started by setListener recomputes the result every three seconds and
 * passes the items to the listener. Both paths call the onStateChanged hook, which subclasses
 * override.
 */
package com.norvomex.base.test.data;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NecessaryMonitor {

    public static class Item {

        public String tag;

        public String info;

        /**
         * Null until a matching event arrives, then replaced by each later match and never set
         * back to null, so a collected item stays collected.
         */
        public Event event;

        public Item(String tag,String info) {
            this.tag = tag;
            this.info = info;
        }
    }

    public interface EventListener {
        void onRefresh(List<Item> items,boolean isCollectAllNecessaryEvents);
    }

    private EventListener listener = null;

    private Handler handler = new Handler(Looper.getMainLooper());

    private List<Item> list = new ArrayList<>();

    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            // Without a listener the loop ends without rescheduling, so setListener(null) and
            // clear both stop it.
            if (null != listener) {
                boolean isCollectAllNecessaryEvents = true;

                for (Item it : list) {
                    if (it.event == null) {
                        isCollectAllNecessaryEvents = false;
                        break;
                    }
                }

                onStateChanged(isCollectAllNecessaryEvents);
                listener.onRefresh(list, isCollectAllNecessaryEvents);
                handler.postDelayed(refreshTask, 3000);
            }
        }
    };

    /**
     * Empty hook, called after every check and every refresh with the current result.
     */
    public void onStateChanged(boolean isCollectAllNecessaryEvents) {

    }

    /**
     * Matching uses exact, case-sensitive equality on both fields, including any prefix in info.
     * The same info can be required under several tags, and each item is filled only by an event
     * with its own tag.
     */
    public NecessaryMonitor() {
        list.add(new Item("Facebook",            "fb_mobile_purchase"));
        list.add(new Item("Facebook",            "AdImpression"));

        list.add(new Item("Firebase",            "事件:sdk_iap_purchased"));
        list.add(new Item("Firebase",            "事件:gms_ad_paid_event"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_1"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_2"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_3"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_4"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_5"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_6"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_7"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_8"));
        list.add(new Item("Firebase",            "事件:ad_purchase_0_9"));
        list.add(new Item("Firebase",            "ad_impression"));
        list.add(new Item("Firebase",            "ad_impression_revenue"));


        list.add(new Item("Appsflyer",           "af_ad_revenue"));//广告收入是必要事件
        list.add(new Item("Appsflyer",           "af_purchase"));

        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_1"));//广告收入是必要事件
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_2"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_3"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_4"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_5"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_6"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_7"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_8"));
        list.add(new Item("Appsflyer",           "事件:ad_purchase_0_9"));


        list.add(new Item("IVY",                 "af_ad_revenue"));
        list.add(new Item("IVY",                 "af_purchase"));
    }

    /**
     * Unlike the refresh loop this does not break early, because every item that matches the event
     * must be filled. Example: an event tagged "IVY" with info "af_purchase" fills only the IVY
     * item and leaves the Appsflyer "af_purchase" item empty.
     */
    public void check(Event e) {
        boolean isCollectAllNecessaryEvents = true;

        for(Item it : list)
        {
            // When called from TestManager, e.info is never null, because the addEvent overloads
            // drop null info; a null e.tag matches nothing.
            if(it.tag.equals(e.tag) && e.info.equals(it.info)) {
                it.event = e;
            }

            if(it.event == null) {
                isCollectAllNecessaryEvents = false;
            }
        }
        onStateChanged(isCollectAllNecessaryEvents);
    }

    public void clear() {
        listener = null;
        handler.removeCallbacks(refreshTask);
    }

    public void setListener(EventListener listener) {
        this.listener = listener;

        handler.removeCallbacks(refreshTask);

        // The first refresh comes one second after a listener is set; a null listener only cancels
        // the loop.
        if(null != listener) {
            handler.postDelayed(refreshTask,1000);
        }
    }
}
