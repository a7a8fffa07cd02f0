/*
 * Room insert adapter for SubEvent: bind fills the id, order id and renew count in the column
 * order of createQuery. nullif stores an id of 0 as NULL, a null order id binds NULL, and OR ABORT
 * throws on a constraint violation.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.SubEvent;

public final class SubEventInsertAdapter extends EntityInsertAdapter<SubEvent> {

    @NonNull
    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `SubEvent` (`id`,`order_id`,`renew_count`) VALUES (nullif(?, 0),?,?)";
    }

    @Override
    public final void bind(@NonNull SQLiteStatement statement, SubEvent entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getOrderId() == null) {
            statement.bindNull(2);
        } else {
            statement.bindText(2, entity.getOrderId());
        }
        statement.bindLong(3, entity.getRenewCount());
    }
}
