/*
 * Debug-only event recorder and test bridge. The public addEvent overloads post work to the main
 * thread. There each event gets a sequence number and a clock time, goes into the shared
 * newest-first monitor, and then passes through check, which updates the required-event monitor,
 * the floating button's alert state and, for traced tags, the current trace. Nothing is recorded
 * and no callback is kept unless setup ran with DEBUG true. The other public methods forward to
 * the FuncCallback given to setup; without one they do nothing or return false or null.
 */
package com.norvomex.base.test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.alibaba.fastjson.JSON;
import com.norvomex.base.ActivityUtil;
import com.norvomex.base.App;
import com.norvomex.base.local.LocalStorage;
import com.norvomex.base.test.data.Event;
import com.norvomex.base.test.data.EventMonitor;
import com.norvomex.base.test.data.EventState;
import com.norvomex.base.test.data.NecessaryMonitor;
import com.norvomex.base.test.view.FloatingButton;
import com.norvomex.base.test.view.TestActivity;
import com.norvomex.base.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TestManager {

    /**
     * Storage key for the manual id override, which getTestBxId reads and setTestBxId writes or
     * removes.
     */
    private static final String TEST_BX_ID_KEY = "_test_bx_id_";

    /**
     * Declared volatile so the double-checked locking in getInstance never hands out a partly
     * built instance.
     */
    private static volatile TestManager _instance;

    /**
     * Stays false until setup(true) runs; while it is false, every addEvent overload, startTrace
     * and setTestBxId return at once.
     */
    private boolean DEBUG = false;

    /**
     * SimpleDateFormat is not thread-safe, so it is used only inside runnables posted to the main
     * looper.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());

    private EventMonitor common_event_monitor = new EventMonitor();

    /**
     * Incremented only on the main thread, so sequence numbers follow posting order: 0, 1, 2 and
     * so on.
     */
    private int event_seq = 0;

    /**
     * Tags whose events are also copied into traceManager; an empty list means nothing is traced.
     */
    private List<String> traceTags = new ArrayList<>();

    private TraceManager traceManager = null;

    private NecessaryMonitor necessaryMonitor = null;

    private FloatingButton floatingButton;

    private FuncCallback callback = null;

    /**
     * Set by the first ERROR event and never reset on this instance, so the button stays in alert
     * state from then on.
     */
    private boolean hasErrorInfo = false;

    /**
     * Written by the NecessaryMonitor hook installed in setup and read by check.
     */
    private volatile boolean isAllNecessaryCollected = false;

    private Handler handler = new Handler(Looper.getMainLooper());

    public interface FuncCallback {
        void auth(String id,int type);

        void firebaseAuth(String id,int type);

        //CLEAR current reframe record
        void clearReframeRecord();

        void pay();

        boolean enterAbVariants(String abInfo);

        String getAllAbConfig();

        String getActivedAbInfo();

        void onEvent(String name, Bundle bundle);

        void adTask(int type);
    }

    private TestManager() { }

    /**
     * Order matters here. necessaryMonitor.check runs the onStateChanged hook synchronously, which
     * refreshes isAllNecessaryCollected before the button reads it, so the button reflects this
     * very event. The button is in alert state when any error has been seen or a required event is
     * still missing.
     */
    private void check(Event e) {

        if(e.state == EventState.ERROR) {
            hasErrorInfo = true;
        }

        if(null != necessaryMonitor) {
            necessaryMonitor.check(e);
        }

        if(null != floatingButton) {
            floatingButton.update(hasErrorInfo || !isAllNecessaryCollected);
        }

        // Only tags listed by startTrace reach the trace; endTrace empties the list, so later
        // events skip it.
        if(!traceTags.isEmpty() && null != traceManager && traceTags.contains(e.tag)) {
            traceManager.addEvent(e);
        }
    }

    /**
     * Double-checked locking: the lock is taken only while the instance is still null.
     */
    public static TestManager getInstance() {
        if (null == _instance) {
            synchronized (TestManager.class) {
                if (null == _instance) {
                    _instance = new TestManager();
                }
            }
        }
        return _instance;
    }

    private void addStringEvent(String tag, String info, EventState state, String data) {
        long now = System.currentTimeMillis();
        String dateStr = sdf.format(new Date(now));
        Event e = new Event(tag, event_seq++, info, state, data, now, dateStr);

        // The monitor is null after destroy; the event still goes through check.
        if (null != common_event_monitor) common_event_monitor.addEvent(e);

        check(e);
    }

    private void addMapEvent(Map<String, Object> map, String tag, String info,EventState state) {

        // A null map gives empty data, not "null" or "{}".
        String data = null == map ? "" : JSON.toJSONString(map);
        long now = System.currentTimeMillis();
        String dateStr = sdf.format(new Date(now));
        Event e = new Event(tag, event_seq++, info, state, data, now, dateStr);

        if (null != common_event_monitor) common_event_monitor.addEvent(e);

        check(e);
    }

    /**
     * Copies every key of the bundle into a map and pretty-prints the map as JSON; a null bundle
     * gives "{}".
     */
    private String bundleToJson(Bundle bundle) {

        if (null == bundle) {
            return "{}";
        }

        Map<String, Object> map = new HashMap<>();

        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }

        return JSON.toJSONString(map, true);

    }

    private void addBundleEvent(Bundle params, String tag, String info, EventState state) {

        String data = null == params ? "" : bundleToJson(params);
        long now = System.currentTimeMillis();
        String dateStr = sdf.format(new Date(now));
        Event e = new Event(tag, event_seq++, info, state, data, now, dateStr);

        if (null != common_event_monitor) common_event_monitor.addEvent(e);

        check(e);
    }

    /**
     * Posting to the main looper puts all event building on one thread, so event_seq, sdf and the
     * lists are touched from that thread only. If posting throws, the error is swallowed and the
     * event is lost.
     */
    private void runOnUIThread(Runnable run) {
        try {
            handler.post(run);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Needs ActivityUtil to hold a current activity, because its WindowManager is used directly.
     * The 48dp square sits at the window origin, and FLAG_NOT_FOCUSABLE lets key input reach the
     * activity beneath it.
     */
    private void showFloatingButton(Context context) {

        Activity activity = ActivityUtil.getInstance().getActivity();
        WindowManager wm = activity.getWindowManager();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams((int) Util.dp2Px(context, 48.0f), (int) Util.dp2Px(context, 48.0f),
                WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.x = 0;
        params.y = 0;

        floatingButton = new FloatingButton(context) {
            @Override
            public void onFloatClick() {
                Intent it = new Intent(context, TestActivity.class);
                // NEW_TASK is required because setup passes the application context, not an
                // activity. SINGLE_TOP reuses the test screen if it is already on top.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(it);
            }
        };
        floatingButton.attach(wm, params);

    }

    public void adTask(int adType) {
        if(null != callback) {
            callback.adTask(adType);
        }
    }

    /**
     * Events with null info are dropped. The bundle is turned into JSON later, on the main thread,
     * not at call time.
     */
    public void addEvent(String tag, String info, EventState state, Bundle params) {
        if (!DEBUG) {
            return;
        }
        if (null == info) {
            return;
        }
        runOnUIThread(() -> {
            addBundleEvent(params, tag, info, state);
        });
    }

    public void addEvent(String tag, String info, EventState state, String data) {

        if (!DEBUG) {
            return;
        }

        if (null == info) {
            return;
        }

        // A null payload is stored as an empty string; finalData exists because the lambda needs
        // an effectively final variable.
        if (null == data) {
            data = "";
        }

        String finalData = data;
        runOnUIThread(() -> {
            addStringEvent(tag, info, state, finalData);
        });
    }

    public void addEvent(String tag, String info, EventState state, Map<String, Object> map) {

        if (!DEBUG) {
            return;
        }

        if (null == info) {
            return;
        }

        runOnUIThread(() -> {
            addMapEvent(map, tag, info, state);
        });
    }

    public void auth(String userName, int action) {
        if(null != callback) {
            callback.auth(userName, action);
        }
    }

    public void clearReframeRecord() {
        if(null != callback) {
            callback.clearReframeRecord();
        }
    }

    /**
     * Detaches the callback and drops both the shared monitor and the trace. Afterwards
     * getCommonEventMonitor returns null, and getCurrentTrace returns null until startTrace builds
     * a new trace. DEBUG, the floating button and necessaryMonitor are left as they are.
     */
    public void destroy() {

        callback = null;

        endTrace();

        if (null != common_event_monitor) {
            common_event_monitor.clear();
        }

        common_event_monitor = null;

        if (null != traceManager) {
            traceManager.clear();
        }

        traceManager = null;
    }

    /**
     * Keeps the current TraceManager and the events it already holds; it only stops new events
     * from being added.
     */
    public void endTrace() {
        traceTags.clear();
    }

    public boolean enterAbVariants(String  abInfo) {

        if(null != callback) {
            return callback.enterAbVariants(abInfo);
        }

        return false;
    }

    public void firebaseAuth(String userName, int action) {
        if(null != callback) {
            callback.firebaseAuth(userName,action);
        }
    }

    public String getActivedAbInfo() {

        if(null != callback) {
            return callback.getActivedAbInfo();
        }

        return null;
    }

    public String getAllAbConfig() {

        if(null != callback) {
            return callback.getAllAbConfig();
        }

        return null;
    }

    public EventMonitor getCommonEventMonitor() {
        return common_event_monitor;
    }

    /**
     * A non-empty test override wins; otherwise, in debug mode, the value stored under "_bx_id_"
     * is used. With DEBUG false both paths give "". Example: override "abc" returns "abc"; an
     * empty override with "xyz" stored returns "xyz".
     */
    public String getCurrentBxId() {

        String bxId = getTestBxId();
        if(!bxId.isEmpty()) {
            return bxId;
        }

        return DEBUG ?  LocalStorage.Instance.decodeString("_bx_id_","") : "";
    }

    public TraceManager getCurrentTrace() {
        return traceManager;
    }

    public NecessaryMonitor getNecessaryMonitor() {
        return necessaryMonitor;
    }

    public String getTestBxId() {
        return !DEBUG ? "" : LocalStorage.Instance.decodeString(TEST_BX_ID_KEY, "");
    }

    public void pay() {
        if(null != callback) {
            callback.pay();
        }
    }

    public void sendEvent(String name, Bundle bundle) {
        if(null == callback) return;
        callback.onEvent(name, bundle);
    }

    public void setTestBxId(String id) {
        if (!DEBUG) {
            return;
        }

        // Null or whitespace-only input removes the override, so getCurrentBxId falls back to the
        // stored value.
        String newId = null == id ? "" : id.trim();

        if (newId.isEmpty()) {
            LocalStorage.Instance.removeValueForKey(TEST_BX_ID_KEY);
        } else {
            LocalStorage.Instance.encodeString(TEST_BX_ID_KEY, newId);
        }

    }

    /**
     * Everything after the flag assignment runs only when DEBUG is true: the floating button, an
     * empty trace, the required-event monitor and the callback. With DEBUG false the callback is
     * not kept, so the forwarding methods do nothing.
     */
    public void setup(boolean DEBUG,FuncCallback callback) {

        this.DEBUG = DEBUG;

        if (this.DEBUG) {

            Context context = App.getInstance().getApplicationContext();

            showFloatingButton(context);

            traceManager = new TraceManager();

            // The override copies each state result into isAllNecessaryCollected for check and the
            // button.
            necessaryMonitor = new NecessaryMonitor() {
                @Override
                public void onStateChanged(boolean isCollectAllNecessaryEvents) {
                    super.onStateChanged(isCollectAllNecessaryEvents);
                    isAllNecessaryCollected = isCollectAllNecessaryEvents;
                }
            };

            this.callback = callback;
        }
    }

    /**
     * Replaces the tag list and starts a fresh, empty trace. The old trace's refresh loop is
     * stopped and its listener dropped, so a viewer must call getCurrentTrace again and set its
     * listener.
     */
    public void startTrace(String... tags) {

        if (!DEBUG) {
            return;
        }

        traceTags.clear();
        traceTags.addAll(Arrays.asList(tags));
        if (null != traceManager) traceManager.clear();
        traceManager = new TraceManager();
    }

}
