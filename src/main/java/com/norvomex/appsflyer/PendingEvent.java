/*
 * Holds one queued tracking event with its parameters, its creation time and retry bookkeeping;
 * only retryCount and nextRetryAt can change after construction.
 */
package com.norvomex.appsflyer;

import java.util.Map;
import java.util.UUID;

final class PendingEvent {
    final String id;
    final String name;
    final Map<String, Object> params;
    final long createdAt;
    int retryCount;
    long nextRetryAt;

    public PendingEvent(String id, String name, Map<String, Object> params,
                        long createdAt, int retryCount, long nextRetryAt) {
        this.id = id;
        this.name = name;
        this.params = params;
        this.createdAt = createdAt;
        this.retryCount = retryCount;
        this.nextRetryAt = nextRetryAt;
    }

    /**
     * A new event gets a random UUID string id, the current wall-clock time in milliseconds, zero
     * retries and a nextRetryAt of 0.
     */
    public PendingEvent(String name, Map<String, Object> params) {
        this(UUID.randomUUID().toString(), name, params, System.currentTimeMillis(), 0, 0L);
    }
}
