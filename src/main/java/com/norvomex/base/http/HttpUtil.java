/*
 * Keeps one shared OkHttp client for the whole process and sends requests through it
 * asynchronously. The client is built on first use with a 10-second connect timeout, 30-second
 * read and write timeouts, and retry on connection failure. request enqueues the call and returns
 * it, so the caller can cancel it later.
 */
package com.norvomex.base.http;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    private static final HttpUtil INSTANCE = new HttpUtil();
    private OkHttpClient okHttpClient;

    private HttpUtil() {

    }

    public static HttpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that concurrent first calls build only one client; every later call returns
     * that same instance.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return okHttpClient;
    }

    public Call request(Request request, Callback callback) {
        Call call = getOkHttpClient().newCall(request);
        call.enqueue(callback);
        return call;
    }
}
