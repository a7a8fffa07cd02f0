/*
 * Shared, reusable Room statement that deletes every subevent row whose order_id equals its one
 * bound parameter.
 */
package event.storage;

import androidx.room.SharedSQLiteStatement;

import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class SubEventDeleteStatement extends SharedSQLiteStatement {
    public SubEventDeleteStatement(StatsDatabase_Impl __db) {
        super(__db);
    }

    public String createQuery() {
        return "DELETE FROM subevent WHERE order_id = ?";
    }
}
