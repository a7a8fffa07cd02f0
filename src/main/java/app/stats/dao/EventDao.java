package app.stats.dao;

import com.pelririx.android.stats.events.Event;

import java.util.List;

/**
 * The queries of EventDao_Impl. Each blocks while the query runs.
 */
public interface EventDao {
    void insert(Event... events);

    List<Event> getEvents(int limit);

    boolean isEmpty();

    void deleteEvents(List<String> eventIds);
}
