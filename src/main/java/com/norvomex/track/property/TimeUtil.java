/*
 * Formats one epoch-millisecond timestamp into a local-time string and a UTC string when
 * constructed; the getters only return those stored results. On API 26+ the pattern comes from
 * SystemHelper.createDateFormatter, and older devices use "yyyy-MM-dd".
 */
package com.norvomex.track.property;

import android.os.Build;

import com.norvomex.base.util.SystemHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DecimalStyle;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    private final long timestamp;
    private String localTimeStr;
    private String utcTimeStr;

    public TimeUtil(long timestamp){
        this.timestamp = timestamp;
        formatTime();
    }

    private void formatTime(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){

            // 将时间戳转换为 Instant 对象（UTC 时间）
            Instant instant = Instant.ofEpochMilli(timestamp);

            // Locale.US and DecimalStyle.STANDARD keep ASCII digits whatever the device locale.
            DateTimeFormatter formatter = SystemHelper.createDateFormatter()
                    .withLocale(Locale.US)
                    .withDecimalStyle(DecimalStyle.STANDARD);

            // 设置本地时区并格式化
            ZoneId zoneId = ZoneId.systemDefault(); // 本地时区
            ZonedDateTime zonedDateTime = instant.atZone(zoneId);
            localTimeStr = zonedDateTime.format(formatter);

            // 设置 UTC 时区并格式化
            utcTimeStr = instant.atZone(ZoneOffset.UTC).format(formatter);

        }else {
            Date date = new Date(timestamp);

            // 格式化本地时区时间
            DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The local string must be formatted before the setTimeZone below, because the same
            // formatter is reused; at timestamp 0 a device at UTC-5 gets 1969-12-31 here and
            // 1970-01-01 for UTC.
            localTimeStr = formatter.format(date);

            // 格式化 UTC 时间
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            utcTimeStr = formatter.format(date);
        }
    }

    public String getLocalTimeStr() {
        return localTimeStr;
    }

    public String getUtcTimeStr() {
        return utcTimeStr;
    }
}
