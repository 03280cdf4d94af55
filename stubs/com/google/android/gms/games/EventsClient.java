// Stand-in for Play Games v2 (not served): keeps each event's count; an event is known once it is incremented and is
// named by its id.
package com.google.android.gms.games;

import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

public final class EventsClient {
    private static final LinkedHashMap<String, Long> COUNTS = new LinkedHashMap<>();

    public void increment(String eventId, int incrementAmount) {
        COUNTS.merge(eventId, (long) incrementAmount, Long::sum);
    }

    public Task<AnnotatedData<EventBuffer>> loadByIds(boolean forceReload, String... eventIds) {
        List<Event> events = new ArrayList<>();
        for (String id : eventIds.length == 0 ? COUNTS.keySet() : Arrays.asList(eventIds)) {
            if (COUNTS.containsKey(id)) {
                events.add(new Event(id, COUNTS.get(id)));
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new EventBuffer(events)));
    }
}
