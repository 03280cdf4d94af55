/*
 * An OkHttp interceptor that lets the shared SntpClient take its time from a response Date header
 * while no sync has succeeded yet. Each response passes through unchanged. Once isSuccess is true,
 * headers are no longer read, so an NTP result is never replaced by a header.
 */
package com.norvomex.base.time;

import com.norvomex.base.ILog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 获取http请求的请求头的时间，如果SNTP同步失败，则可以用HTTP头时间准备时间。
 */
public class TimeFixInterceptor implements Interceptor {
    private final SntpClient sntpClient;

    public TimeFixInterceptor(SntpClient client) {

        this.sntpClient = client;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);

        // A null client turns this into a plain pass-through.
        if (sntpClient != null && !sntpClient.isSuccess()) {
            String dateString = response.header("Date");
            if (null != dateString) {
                try {

                    // Expects the RFC 1123 form with English day and month names, hence Locale.US.
                    // Any other form throws ParseException, which is printed and ignored, so the
                    // clock stays unsynced.
                    DateFormat serverDtFmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    serverDtFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Date dt = serverDtFmt.parse(dateString);
                    if (null != dt) {
                        sntpClient.updateOffsetFromExternal(dt.getTime());
                        ILog.d("time", "Time synced via HTTP Header: " + dt + ";" + dt.getTime());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return response;
    }
}
