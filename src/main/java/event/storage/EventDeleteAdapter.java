/*
 * Room deletion adapter for Event rows: createQuery supplies a delete keyed on id, and bind fills
 * its single placeholder with the event's id, so only the row with that id is removed.
 */
package event.storage;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class EventDeleteAdapter extends EntityDeletionOrUpdateAdapter<Event> {
    public String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
    }

    public EventDeleteAdapter(StatsDatabase_Impl __db) {
        super(__db);
    }

    public void bind(SupportSQLiteStatement supportSQLiteStatement, Event event) {
        supportSQLiteStatement.bindLong(1, event.getId());
    }
}
