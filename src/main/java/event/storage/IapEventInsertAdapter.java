/*
 * Room insertion adapter for IapEvent rows: bind puts the id in the first placeholder, where
 * nullif turns 0 into NULL, and the order id in the second, binding NULL when the event has none.
 */
package event.storage;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class IapEventInsertAdapter extends EntityInsertionAdapter<IapEvent> {
    public String createQuery() {
        return "INSERT OR ABORT INTO `IapEvent` (`id`,`order_id`) VALUES (nullif(?, 0),?)";
    }

    public IapEventInsertAdapter(StatsDatabase_Impl __db) {
        super(__db);
    }

    public void bind(SupportSQLiteStatement supportSQLiteStatement, IapEvent iapEvent) {
        supportSQLiteStatement.bindLong(1, iapEvent.getId());
        if (iapEvent.getOrderId() == null) {
            supportSQLiteStatement.bindNull(2);
        } else {
            supportSQLiteStatement.bindString(2, iapEvent.getOrderId());
        }
    }
}
