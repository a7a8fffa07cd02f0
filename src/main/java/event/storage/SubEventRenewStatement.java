/*
 * Shared Room statement that sets renew_count on rows with a given order_id; parameter 1 is the
 * new count and parameter 2 the order id.
 */
package event.storage;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class SubEventRenewStatement extends SharedSQLiteStatement {
    public SubEventRenewStatement(StatsDatabase_Impl __db) {
        super(__db);
    }

    public String createQuery() {
        return "UPDATE subevent SET renew_count = ? WHERE order_id = ?";
    }
}
