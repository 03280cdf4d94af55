/*
 * Sends one client-mode NTP query over UDP and converts the server's 1900-based timestamps into
 * Unix milliseconds. It then estimates how far the device clock is from the server. requestTime
 * fills a 48-byte buffer, writes the local send time into the transmit slot, and reads the reply
 * back into the same buffer. It stores the corrected time together with an elapsedRealtime
 * reading, and currentTimeMillis extrapolates from that pair with the monotonic clock, so later
 * wall-clock changes on the device do not shift it. updateOffsetFromExternal overwrites the same
 * pair from another source.
 */
package com.norvomex.base.time;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * 一个基于NTP的时间同步客户端。
 * 获取NTP时间并计算本地系统时间
 *
 */
public class SntpClient {

    //NTP udp服务的默认端口
    private static final int NTP_PORT = 123;
    //NTP数据包的长度(不包含AuthenticationData)
    private static final int NTP_PACKET_SIZE = 48;
    //ntp时间戳的开始时间:(1900-1970)的秒值
    private static final long OFFSET_1900_TO_1970 = ((365L * 70L) + 17L) * 24L * 60L * 60L;
    //收发时间戳的索引
    private static final int INDEX_TRANSMIT_TIME = 40;
    /**
     * Becomes true after a successful requestTime or updateOffsetFromExternal and is never reset;
     * isSuccess returns it, and callers use it to choose between this clock and the system clock.
     */
    public boolean state = false;
    /**
     * The round trip time of the NTP fetch.
     */
    private volatile long roundTripTime;
    /**
     * The time value received from NTP server, corrected by round trip time.
     */
    private volatile long ntpTime;
    /**
     * The system clock at the time the NTP was received.
     */
    private volatile long ntpTimeReference;

    /**
     * Masking each byte with 0xff stops sign extension, so the four bytes form an unsigned
     * big-endian value; for example, bytes 0x80 00 00 01 give 2147483649, not a negative number.
     */
    private long read32(byte[] buffer, int offset) {
        int i0 = buffer[offset];
        int i1 = buffer[offset + 1];
        int i2 = buffer[offset + 2];
        int i3 = buffer[offset + 3];

        long seconds = ((long) (i0 & 0xff) << 24) + ((long) (i1 & 0xff) << 16)
                + ((long) (i2 & 0xff) << 8) + (long) (i3 & 0xff);
        return seconds;
    }
    /**
     * The first four bytes are seconds since 1900 and the next four are a binary fraction of a
     * second. Subtracting OFFSET_1900_TO_1970 (70 years plus 17 leap days = 2208988800 s) moves
     * the seconds to the Unix epoch. The fraction is scaled by 1000 / 2^32, so 0x80000000 gives
     * 500 ms.
     */
    private long readTimeStamp(byte[] buffer, int offset) {
        long seconds = read32(buffer, offset);
        long fraction = read32(buffer, offset + 4);
        return ((seconds - OFFSET_1900_TO_1970) * 1000) + ((fraction * 1000L) / 0x100000000L);
    }
    /**
     * The inverse of readTimeStamp. It splits the milliseconds into whole seconds and a remainder
     * and moves the seconds to the 1900 epoch. A 250 ms remainder becomes the fraction 250 * 2^32
     * / 1000 = 0x40000000.
     */
    private void writeTimeStamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000L;
        long milliseconds = time - seconds * 1000L;
        seconds += OFFSET_1900_TO_1970;

        // 高位在前低位在后
        buffer[offset++] = (byte) (seconds >> 24);
        buffer[offset++] = (byte) (seconds >> 16);
        buffer[offset++] = (byte) (seconds >> 8);
        buffer[offset++] = (byte) (seconds);

        long fraction = milliseconds * 0x100000000L / 1000L;
        buffer[offset++] = (byte) (fraction >> 24);
        buffer[offset++] = (byte) (fraction >> 16);
        buffer[offset++] = (byte) (fraction >> 8);
        buffer[offset] = (byte) (fraction);
    }
    /**
     * 返回一个基于NTP的时钟
     */
    public long currentTimeMillis() {
        // Adds the monotonic time elapsed since the last sync to the synced time. For example,
        // ntpTime 1000000 stored at elapsedRealtime 5000 and read at 8000 gives 1003000.
        return ntpTime + SystemClock.elapsedRealtime()
                - ntpTimeReference;
    }
    /**
     * 返回NTP服务器时间
     */
    public long getNtpTime() {
        return ntpTime;
    }
    /**
     * 返回与 {@link #getNtpTime}相关联的 {@link SystemClock#elapsedRealtime()} 读数。
     */
    public long getNtpTimeReference() {
        return ntpTimeReference;
    }
    /**
     * 返回从NTP服务器检索时间的周转时间。
     */
    public long getRoundTripTime() {
        return roundTripTime;
    }

    /**
     * 判断数据请求是否成功
     */
    public boolean isSuccess() {
        return state;
    }

    /**
     * Returns true after one exchange with host on port 123, where timeout is the receive timeout
     * in ms. On any exception (unknown host, timeout, I/O error) it returns false and leaves the
     * stored values as they were. The call blocks, so TimeUtil runs it on its own thread.
     */
    public boolean requestTime(String host, int timeout) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(timeout);
            InetAddress address = InetAddress.getByName(host);
            byte[] buffer = new byte[NTP_PACKET_SIZE];
            DatagramPacket request = new DatagramPacket(buffer,
                    buffer.length, address, NTP_PORT);
            //第1byte:LI、VN、Mode  00 | 011 | 011:LI=0(无警告), VN=3, Mode=3(客户端模式)
            buffer[0] = 0x1B;
            // The wall-clock send time is written as the transmit timestamp, and the server
            // returns it as the originate timestamp at offset 24. Elapsed time is measured with
            // the monotonic clock, so a device clock change during the request does not skew it.
            long requestTicks = System.currentTimeMillis();
            long requestTime = SystemClock.elapsedRealtime();
            writeTimeStamp(buffer, INDEX_TRANSMIT_TIME, requestTicks);
            socket.send(request);

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseTime = SystemClock.elapsedRealtime();
            long elapsedTime = responseTime - requestTime;
            //客户端接收响应的时间
            long responseTicks = requestTicks + elapsedTime;

            //客户端发送请求的时间
            long originateTime = readTimeStamp(buffer, 24);
            //服务器接收请求的时间
            long receiveTime = readTimeStamp(buffer, 32);
            //服务器响应的时间
            long transmitTime = readTimeStamp(buffer, 40);

            // 往返时间需减去服务器处理的时间
            long responseRoundTripTime = elapsedTime - (transmitTime - receiveTime);
            // Example: sent at 1000, server receives at 1600 and replies at 1610, received at
            // 1050. Offset = (600 + 560) / 2 = 580, so ntpTime = 1630, which is the server reply
            // time plus half of the 40 ms network round trip.
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTicks)) / 2;

            // The three values and state are written under the object lock, which
            // updateOffsetFromExternal also takes.
            synchronized (this) {
                ntpTime = responseTicks + clockOffset;
                ntpTimeReference = responseTime;
                roundTripTime = responseRoundTripTime;
                state = true;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != socket) {
                socket.close();
            }
        }
        return false;
    }

    /**
     * Manually updates the clock offset from an external source.
     */
    public synchronized void updateOffsetFromExternal(long now) {
        // now is taken as exact, with no latency correction, and roundTripTime keeps its previous
        // value.
        ntpTime = now;
        ntpTimeReference = SystemClock.elapsedRealtime();
        state = true;
    }
}
