/*
 * Checks that TimeFixInterceptor, placed as an OkHttp network interceptor, corrects TimeUtil's
 * clock from a response's Date header. A MockWebServer answers twice: first with an unreadable
 * Date, which must leave the SNTP client unsuccessful and the timestamp near the device clock. It
 * then answers with a valid date three hours ahead, after which TimeUtil must report that server
 * time and format it in UTC.
 */
package com.norvomex.base.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TimeUtilTest {

    @Test
    public void httpDateHeaderCorrectsTheClock() throws Exception {
        TimeUtil time = TimeUtil.getInstance();
        // A network interceptor sees the raw server response, including its Date header.
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new TimeFixInterceptor(time.getSntpClient()))
                .build();
        // The HTTP date format, in GMT and with the US locale so English day and month names
        // format as expected.
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Truncated to whole seconds because an HTTP date carries none: 1000500 ms now gives 1000
        // plus 10800 seconds, that is 11800000 ms.
        long server = (System.currentTimeMillis() / 1000 + 3 * 3600) * 1000;

        try (MockWebServer local = new MockWebServer()) {
            local.enqueue(new MockResponse().setHeader("Date", "not a date"));
            local.enqueue(new MockResponse().setHeader("Date", http.format(new Date(server))));
            Request request = new Request.Builder().url(local.url("/")).build();

            client.newCall(request).execute().close();
            // an unreadable header leaves the device clock in charge
            assertFalse(time.getSntpClient().isSuccess());
            assertTrue(Math.abs(time.getTimestamp() - System.currentTimeMillis()) < 60_000);

            client.newCall(request).execute().close();
        }
        assertTrue(time.getSntpClient().isSuccess());
        // The 5 second tolerance covers time passing between the response and this read.
        assertEquals(server, time.getTimestamp(), 5_000);
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The formatted UTC hour must follow the corrected time, not the device clock.
        assertEquals(hour.format(new Date(server)), time.getFormattedUTCTime("yyyy-MM-dd HH"));
    }
}
