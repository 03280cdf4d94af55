/*
 * Immutable holder that pairs an attempt id with its event id and a timeout callback.
 */
package com.norvomex.appsflyer;

class EventAttempt {
    final String id;
    final String eventId;
    final Runnable timeout;

    public EventAttempt(String id, String eventId, Runnable timeout) {
        this.id = id;
        this.eventId = eventId;
        this.timeout = timeout;
    }
}
