/*
 * Room insert adapter for IapEvent: bind puts the id in the first placeholder, where nullif turns
 * 0 into NULL, and the order id, or NULL when it is absent, in the second.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;

public final class IapEventInsertAdapter extends EntityInsertAdapter<IapEvent> {

    @NonNull
    @Override
    public final String createQuery() {
        return "INSERT OR ABORT INTO `IapEvent` (`id`,`order_id`) VALUES (nullif(?, 0),?)";
    }

    @Override
    public final void bind(@NonNull SQLiteStatement statement, IapEvent entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getOrderId() == null) {
            statement.bindNull(2);
        } else {
            statement.bindText(2, entity.getOrderId());
        }
    }
}
