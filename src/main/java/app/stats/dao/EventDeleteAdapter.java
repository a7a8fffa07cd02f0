/*
 * Room delete adapter for Event that deletes by primary key: createQuery gives the statement, and
 * bind puts the entity's id into its only placeholder.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;

public final class EventDeleteAdapter extends EntityDeleteOrUpdateAdapter<Event> {
    public EventDeleteAdapter() {
        super();
    }

    @NonNull
    @Override
    public final String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
    }

    @Override
    public final void bind(@NonNull final SQLiteStatement statement, final Event entity) {
        statement.bindLong(1, entity.getId());
    }
}
