/*
 * Runs a Room query on the holder's database and reads the first column of the first row as a
 * nullable Boolean, then closes the cursor and releases the query.
 */
package event.storage;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import java.util.concurrent.Callable;

public final class BooleanQueryCall implements Callable<Boolean> {
    public final RoomSQLiteQuery statement;
    public final StatsDatabaseHolder holder;

    public BooleanQueryCall(StatsDatabaseHolder holder, RoomSQLiteQuery roomSQLiteQuery) {
        this.holder = holder;
        this.statement = roomSQLiteQuery;
    }

    @Override
    public Boolean call() {
        Integer num;
        Boolean z = null;
        Cursor query = DBUtil.query(this.holder.database, this.statement, false, null);
        try {
            // With no row the result stays null, and a SQL NULL also gives null; otherwise any
            // nonzero integer is true, e.g. 2 gives true and 0 gives false.
            if (query.moveToFirst()) {
                if (query.isNull(0)) {
                    num = null;
                } else {
                    num = Integer.valueOf(query.getInt(0));
                }
                if (!(num == null)) {
                    z = Boolean.valueOf(num.intValue() != 0);
                } else {
                    z = null;
                }
            }
            return z;
        } finally {
            query.close();
            this.statement.release();
        }
    }
}
