// Stand-in for Play Games v2 (not served): the events a load found.
package com.google.android.gms.games.event;

import java.util.Iterator;
import java.util.List;

public final class EventBuffer implements Iterable<Event> {
    private final List<Event> events;

    public EventBuffer(List<Event> events) {
        this.events = events;
    }

    @Override
    public Iterator<Event> iterator() {
        return events.iterator();
    }

    public void release() {
        events.clear();
    }
}
