/*
 * Room insertion adapter for SubEvent rows, binding in order the id (0 becomes NULL through
 * nullif), the order id or NULL when absent, and the renew count through bindLong with no null
 * check.
 */
package event.storage;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.SubEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class SubEventInsertAdapter extends EntityInsertionAdapter<SubEvent> {
    public String createQuery() {
        // OR ABORT stops the statement with an error on a constraint conflict rather than
        // replacing the existing row.
        return "INSERT OR ABORT INTO `SubEvent` (`id`,`order_id`,`renew_count`) VALUES (nullif(?, 0),?,?)";
    }

    public SubEventInsertAdapter(StatsDatabase_Impl __db) {
        super(__db);
    }

    public void bind(SupportSQLiteStatement supportSQLiteStatement, SubEvent subEvent) {
        supportSQLiteStatement.bindLong(1, subEvent.getId());
        if (subEvent.getOrderId() == null) {
            supportSQLiteStatement.bindNull(2);
        } else {
            supportSQLiteStatement.bindString(2, subEvent.getOrderId());
        }
        supportSQLiteStatement.bindLong(3, subEvent.getRenewCount());
    }
}
