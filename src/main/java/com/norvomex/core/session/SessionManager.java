/*
 * Tracks foreground sessions of the whole app process and reports them as periodic heartbeat
 * events. After start() registers a process lifecycle observer, each onStart resumes the stored
 * session or creates a new one, and each onStop closes the timing window. While in the foreground,
 * a main-looper Runnable adds up visible time, saves it with a wall-clock stop time to shared
 * preferences, and logs an event. Because the id, duration and stop time are saved, a session
 * survives a process restart that comes within session_interval.
 */
package com.norvomex.core.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.norvomex.base.App;
import com.norvomex.track.IvyTrack;

import java.util.HashMap;
import java.util.UUID;

public class SessionManager {

    private SharedPreferences sp = null;
    private String  current_session_id = null;
    private long start_time = 0L;
    private long visible_time = 0L;
    private boolean isForeground = false;

    /**
     * Longest wall-clock gap in milliseconds between a stop and the next start that still resumes
     * the stored session; the default is 300000 (five minutes).
     */
    private long session_interval;

    private void onSessionStart(){
        // The guard keeps repeated onStart callbacks from resetting the session or restarting the
        // timer.
        if (isForeground) return;
        // 计算上传间隔，规则：5秒起始，每次增加5秒，最多不超过30秒。
        isForeground = true;
        loopInterval = 5000L;

        // 计算时间
        current_session_id = sp.getString("session_id", null);
        // A missing stop time defaults to now, so a stored id with no stop time is resumed with a
        // gap of 0. Example: with an interval of 300000, a stop 120000 ms ago resumes the stored
        // id and duration, while a stop 400000 ms ago creates a new UUID. The >= check treats a
        // clock that moved backwards as a new session.
        long last_stop_time = sp.getLong("last_stop_time", System.currentTimeMillis());
        long curr_time = System.currentTimeMillis();
        if(null != current_session_id && curr_time >= last_stop_time && curr_time -last_stop_time <= session_interval) {
            visible_time = sp.getLong("duration", 0);
        }else{
            current_session_id = UUID.randomUUID().toString();
            visible_time = 0;
            sp.edit().putString("session_id", current_session_id).remove("duration").apply();
        }

        // Durations use the monotonic clock, which wall-clock changes do not affect.
        start_time = SystemClock.elapsedRealtime();
        handler.removeCallbacks(trackRunnable);
        handler.postDelayed(trackRunnable, loopInterval);
        try {
            IvyTrack.getInstance().setUserProperty("session_id", current_session_id); // 注册Session_id为全局属性
        }catch (Throwable ignored){}
    }

    private void onSessionStop(){
        if (!isForeground) return ;
        isForeground = false;
        // Time is updated before the callback is removed, so the last partial interval is counted
        // and saved.
        updateVisibleTime();
        handler.removeCallbacks(trackRunnable);
    }

    private long loopInterval = 5000L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable trackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isForeground)return;
            long curr_duration = updateVisibleTime();

            // Delays grow 5, 10, 15, 20, 25 and 30 s, then stay at 30 s; the next run is posted
            // before the event is logged.
            if (loopInterval < 30 * 1000L) {
                loopInterval += 5 * 1000L;
            }

            handler.postDelayed(this, loopInterval);
            triggerUploadTask(curr_duration); // 这里触发进一步的工作任务。
        }
    };

    private void triggerUploadTask(long last_tick_duration){
        try {
            HashMap<String, Object> paras = new HashMap<>();
            paras.put("session_id", current_session_id);
            paras.put("session_duration", last_tick_duration); // 本次心跳间隔
            paras.put("session_total_time", visible_time); // session时间总计
            IvyTrack.getInstance().logEvent("sdk_session", "common", "sdk", paras);
        }catch (Exception ignored){

        }
    }

    /**
     * Only onStart and onStop act; the other overrides just call the defaults.
     */
    private DefaultLifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onCreate(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onCreate(owner);
        }

        @Override
        public void onDestroy(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onDestroy(owner);
        }

        @Override
        public void onPause(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onPause(owner);
        }

        @Override
        public void onResume(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onResume(owner);
        }

        @Override
        public void onStart(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStart(owner);
            onSessionStart();
        }

        @Override
        public void onStop(@NonNull LifecycleOwner owner) {
            DefaultLifecycleObserver.super.onStop(owner);
            onSessionStop();
        }
    };

    /**
     * Adds the time since the last tick and moves start_time to now so that no span is counted
     * twice. It saves the total on every tick, so a killed process loses at most one interval.
     * Returns 0 before the first start.
     */
    private long updateVisibleTime(){
        long now = SystemClock.elapsedRealtime();
        if(start_time <= 0) {
            return 0;
        }
        long duration = now - start_time;
        visible_time += duration ;
        start_time = now ;  // reset start time
        sp.edit().putLong("duration", visible_time).putLong("last_stop_time", System.currentTimeMillis()).apply();
        return duration;
    }

    public String currentSessionId() {
        return current_session_id;
    }

    public void start() {  // observe foreground and background callback
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    public void stop() {
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(lifecycleObserver);
        onSessionStop();
    }

    /**
     * The value is saved for later instances but only takes effect at the next session start.
     */
    public void updateSessionInterval(long timeout) {
        if (timeout < 0) {
            return; // ignored
        }
        sp.edit().putLong("session_interval", timeout).apply();
        this.session_interval = timeout;
    }

    public SessionManager() {
        sp = App.getInstance().getSharedPreferences("_session_", Context.MODE_PRIVATE);
        session_interval = sp.getLong("session_interval", 5 * 60 * 1000L);
    }
}
