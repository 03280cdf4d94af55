/*
 * Resolves an advertising identifier by checking an in-memory copy, then LocalStorage, and only
 * then Google Play services on a single background thread. Requests that miss both caches queue in
 * pendingCallbacks, and the first one starts a load. That load's result, or a roleId fallback
 * after TIMEOUT_MS, goes to every queued callback on the main thread. isLoading, hasFinished and
 * memoryCache are shared by the calling threads, the executor thread and the main thread.
 */
package com.norvomex.base.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.norvomex.base.local.LocalStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdvertisingIdManager {

    private static final String KEY_AD_ID = "_ad_id_";
    private static final long TIMEOUT_MS = 5000L;

    // 原子锁：确保同一时间只有一个 loadInternal 在执行
    private static final AtomicBoolean isLoading = new AtomicBoolean(false);
    private static AtomicBoolean hasFinished = new AtomicBoolean(false);

    // 业务层回调列表
    private static final List<Callback> pendingCallbacks = new ArrayList<>();

    // 内存缓存，volatile 保证多线程可见性
    private static volatile String memoryCache = null;

    // 单线程线程池，串行执行初始化任务
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AdvertisingIdManager() {}

    public interface Callback {
        void onResult(String adId);
    }

    /**
     * Every result is posted to the main looper, so onResult never runs inside this call. A null
     * callback is not queued, but it can still start a load that fills the cache.
     */
    public static void get(Context context, Callback callback) {
        // 1. 内存层（最快）
        String adId = memoryCache;
        if (!TextUtils.isEmpty(adId)) {
            postResult(callback, adId);
            return;
        }

        // 2. 存储层
        adId = LocalStorage.Instance.decodeString(KEY_AD_ID, null);
        if (!TextUtils.isEmpty(adId)) {
            memoryCache = adId;
            postResult(callback, adId);
            return;
        }

        // 3. 带入队逻辑
        boolean shouldStart = false;
        // 同步块里只做"判断+入队"，绝对不做耗时操作
        synchronized (pendingCallbacks) {
            // Double Check：执行 fetch 前先查一次缓存，防止瞬间已有结果
            // 如果此时 memoryCache 已经有了值，直接回调，根本不需要排队
            if (!TextUtils.isEmpty(memoryCache)) {
                postResult(callback, memoryCache);
                return;
            }

            // 只有在确实需要排队时才 add
            if (callback != null) {
                pendingCallbacks.add(callback);
            }

            // 如果当前没有人在加载，由这个请求触发
            if (!isLoading.getAndSet(true)) {
                shouldStart = true;
            }
        }

        // 4. 在锁外启动加载
        if (shouldStart) {
            executor.execute(() -> loadInternal(context.getApplicationContext()));
        }
    }

    /**
     * Non-blocking: it may return null before any successful load and never starts one, unlike
     * get.
     */
    public static String getAdId() {
        String adId = memoryCache;
        if (!TextUtils.isEmpty(adId)) {
            return adId;
        }
        return LocalStorage.Instance.decodeString(KEY_AD_ID, null);
    }

    /**
     * Runs on the executor thread, where the blocking Play services call is made. hasFinished is
     * reset so that either the result below or the timeout task wins the single delivery in
     * dispatchResult.
     */
    private static void loadInternal(final Context context) {
        hasFinished.set(false);
        // 超时后回退到 roleId
        Runnable timeOutTask = () -> {
            if (!hasFinished.get()) {
                dispatchResult(Util.roleId(), false);
            }
        };
        // Clears pending main-handler work, such as an earlier timeout task, before scheduling
        // this load's timeout.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(timeOutTask, TIMEOUT_MS);

        String adId = null;
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            // An id is used only when ad tracking is not limited and it does not begin with eight
            // zeros. Otherwise, or after any exception, roleId is delivered and nothing is cached.
            if (adInfo != null && !adInfo.isLimitAdTrackingEnabled()) {
                String id = adInfo.getId();
                if (!TextUtils.isEmpty(id) && !id.startsWith("00000000")) {
                    adId = id;
                }
            }
        } catch (Exception e) {
            // 忽略异常，回退到 roleId
        }
        dispatchResult(TextUtils.isEmpty(adId) ? Util.roleId() : adId, !TextUtils.isEmpty(adId));
        // If the timeout has not yet run, this stops the fallback from firing after the real
        // result.
        mainHandler.removeCallbacks(timeOutTask);
    }

    private static void dispatchResult(String id, boolean isAdId) {
        // Only the first result, from the lookup or the timeout, is delivered; the later one is
        // dropped. Only a real advertising id is cached: the roleId fallback is delivered but
        // never stored under KEY_AD_ID.
        if (!hasFinished.getAndSet(true)) {
            if (isAdId) {
                memoryCache = id;
                LocalStorage.Instance.encodeString(KEY_AD_ID, id);
            }

            // 批量回调，处理排队在 pendingCallbacks 里的所有请求
            List<Callback> list;
            // isLoading is cleared under the lock that get uses. A request arriving after this
            // snapshot therefore finds memoryCache set or starts a fresh load, and is never left
            // waiting on a load that has finished.
            synchronized (pendingCallbacks) {
                list = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                isLoading.set(false);
            }
            for (Callback cb : list) {
                postResult(cb, id);
            }
        }
    }

    private static void postResult(Callback callback, String adId) {
        if (callback == null) return;
        mainHandler.post(() -> callback.onResult(adId));
    }
}
