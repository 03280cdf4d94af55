// Stand-in for Google Mobile Ads (not served): the buffers behind the preloaders, one per preload id, kept full from
// the ad server; used on the main thread.
package com.google.android.gms.ads.preload;

import com.google.android.gms.ads.AdServer;
import com.google.android.gms.ads.ResponseInfo;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Keeps a buffer of ads per preload id, on the main thread, topped up from AdServer.
 */
public final class PreloadBuffer<T> {
    private final Map<String, Buffer> buffers = new HashMap<>();
    private final Supplier<T> newAd;

    public PreloadBuffer(Supplier<T> newAd) {
        this.newAd = newAd;
    }

    private final class Buffer {
        final int size;
        final PreloadCallbackV2 callback;
        final ArrayDeque<T> ads = new ArrayDeque<>();
        int requests;

        Buffer(int size, PreloadCallbackV2 callback) {
            this.size = size;
            this.callback = callback;
        }
    }

    public void start(String id, PreloadConfiguration configuration, PreloadCallbackV2 callback) {
        Buffer buffer = new Buffer(configuration.getBufferSize(), callback);
        buffers.put(id, buffer);
        fill(id, buffer);
    }

    /**
     * Pending answers for an id that was restarted or destroyed are dropped by the identity check,
     * yet still lower their own buffer's request count.
     */
    private void fill(String id, Buffer buffer) {
        while (buffer.ads.size() + buffer.requests < buffer.size) {
            buffer.requests++;
            AdServer.answer(() -> {
                buffer.requests--;
                if (buffers.get(id) == buffer) {
                    buffer.ads.add(newAd.get());
                    buffer.callback.onAdPreloaded(id, new ResponseInfo());
                }
            }, error -> {
                buffer.requests--;
                if (buffers.get(id) == buffer) {
                    buffer.callback.onAdFailedToPreload(id, error);
                }
            });
        }
    }

    public boolean isAdAvailable(String id) {
        Buffer buffer = buffers.get(id);
        return buffer != null && !buffer.ads.isEmpty();
    }

    /**
     * Takes the oldest ad and asks for one to take its place; an emptied buffer is reported exhausted.
     */
    public T pollAd(String id) {
        Buffer buffer = buffers.get(id);
        if (buffer == null || buffer.ads.isEmpty()) {
            return null;
        }
        T ad = buffer.ads.poll();
        if (buffer.ads.isEmpty()) {
            AdServer.post(() -> {
                if (buffers.get(id) == buffer) {
                    buffer.callback.onAdsExhausted(id);
                }
            });
        }
        fill(id, buffer);
        return ad;
    }

    public void destroy(String id) {
        buffers.remove(id);
    }
}
