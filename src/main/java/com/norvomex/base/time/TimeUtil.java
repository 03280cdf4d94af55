/*
 * A process-wide singleton that supplies the current time and prefers the SNTP-corrected clock
 * once any sync has succeeded. initTime builds an OkHttp client whose network interceptor feeds
 * server Date headers into the shared SntpClient. It then sends two HTTP requests and starts a
 * thread that tries NTP hosts in turn. getTimestamp and both formatters read whichever clock is
 * ready at call time, so values before and after the first sync come from different sources.
 */
package com.norvomex.base.time;

import android.os.Build;

import androidx.annotation.NonNull;

import com.norvomex.base.ILog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 获取时间戳
 *
 */
public class TimeUtil {
    /**
     * Created on first getInstance call, using double-checked locking on the class.
     */
    private static TimeUtil _instance = null;
    private SntpClient sntpClient = null;
    private OkHttpClient client = null;

    private TimeUtil() {
    }

    public static TimeUtil getInstance() {
        if (null == _instance) {
            synchronized (TimeUtil.class) {
                if (null == _instance) {
                    _instance = new TimeUtil();
                }
            }
        }
        return _instance;
    }

    /**
     * Needs client from initTime, otherwise client is null here. The request only lets the network
     * interceptor see the server's Date header; the response is only closed.
     */
    private void loadHttpTime(String url) {
        Request request = new Request.Builder().url(url).get().build();
        // Failures are dropped; the Date header reaches the interceptor before onResponse runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                response.close();
            }
        });
    }

    /**
     * Hosts are tried in order, each with a 2000 ms receive timeout, stopping at the first
     * success. If every host fails, only an HTTP Date header can sync the clock.
     */
    private void loadSntpTime() {
        String[] hosts = {
                "time.google.com",
                "time.cloudflare.com",
                "ntp.aliyun.com",
                "pool.ntp.org",};

        // requestTime blocks on network I/O, so the loop runs off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                for (String h : hosts) {
                    ILog.d("time", "start:" + h);
                    ret = getSntpClient().requestTime(h, 2000);
                    ILog.d("time", "end:" + h + " ;" + ret);
                    if (ret) {
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * 按给定格式返回当前本地时间.
     */
    public String getFormattedLocalTime(String format) {
        long timestamp = getTimestamp();
        // From API 26 on, java.time is used; older versions use SimpleDateFormat in the default
        // zone. Locale.US and DecimalStyle.STANDARD keep month names and digits independent of the
        // device language.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Instant instant = Instant.ofEpochMilli(timestamp);
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, Locale.US)
                    .withDecimalStyle(DecimalStyle.STANDARD);
            return instant.atZone(ZoneId.systemDefault()).format(formatter);
        } else {
            Date date = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            return sdf.format(date);
        }
    }

    /**
     * 按给定格式返回当前UTC时间.
     */
    public String getFormattedUTCTime(String format) {
        long timestamp = getTimestamp();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final Instant instant = Instant.ofEpochMilli(timestamp);
            final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, Locale.US)
                    .withDecimalStyle(DecimalStyle.STANDARD);
            return instant.atZone(ZoneOffset.UTC).format(formatter);
        } else {
            Date date = new Date(timestamp);
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
            // Without this line, SimpleDateFormat would format in the device's default zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            return sdf.format(date);
        }
    }

    /**
     * initTime and the NTP thread both get the client here, so the interceptor and requestTime
     * update the same instance.
     */
    public SntpClient getSntpClient() {
        if (null == sntpClient) {
            sntpClient = new SntpClient();
        }
        return sntpClient;
    }

    /**
     * 返回当前时间戳
     * 优先级: SNTP --> Java 8 Instant --> System
     *
     * @return the current time in milliseconds since January 1, 1970.
     */
    public long getTimestamp() {
        // Reads the field directly rather than through getSntpClient, so asking for the time never
        // creates a client.
        if (null != sntpClient && sntpClient.isSuccess()) {
            return sntpClient.currentTimeMillis();
        }
        // Both fallbacks read the device wall clock.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Instant.now().toEpochMilli();
        }

        return System.currentTimeMillis();
    }

    public void initTime() {
        // The network interceptor sees the actual server response, including its Date header; the
        // 2 s connect timeout bounds setup of these header requests.
        client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new TimeFixInterceptor(getSntpClient()))
                .connectTimeout(2, TimeUnit.SECONDS)
                .build();

        // Header times can only set the clock until NTP succeeds. requestTime does not check
        // state, so a later NTP result overwrites a header time.
        loadHttpTime("https://google.com");
        loadHttpTime("https://cloudflare.com");
        loadSntpTime();
    }
}
