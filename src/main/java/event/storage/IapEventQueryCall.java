/*
 * Runs a Room query on the holder's database and maps each row to an IapEvent built from its id
 * and order_id columns, returning them in cursor order; afterwards the cursor is closed and the
 * query released.
 */
package event.storage;

import android.database.Cursor;

import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import com.pelririx.android.stats.events.IapEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class IapEventQueryCall implements Callable<List<? extends IapEvent>> {
    public final RoomSQLiteQuery statement;
    public final StatsDatabaseHolder holder;

    public IapEventQueryCall(StatsDatabaseHolder holder, RoomSQLiteQuery roomSQLiteQuery) {
        this.holder = holder;
        this.statement = roomSQLiteQuery;
    }

    @Override
    public List<IapEvent> call() {
        String str;
        Cursor query = DBUtil.query(this.holder.database, this.statement, false, null);
        try {
            // Column positions are looked up by name once, so the select may list columns in any
            // order, but a result lacking id or order_id throws IllegalArgumentException here.
            int columnIndexOrThrow = CursorUtil.getColumnIndexOrThrow(query, "id");
            int columnIndexOrThrow2 = CursorUtil.getColumnIndexOrThrow(query, "order_id");
            // Sized to the row count up front; an empty result gives an empty list, not null.
            ArrayList<IapEvent> arrayList = new ArrayList<>(query.getCount());
            while (query.moveToNext()) {
                int i = query.getInt(columnIndexOrThrow);
                if (query.isNull(columnIndexOrThrow2)) {
                    str = null;
                } else {
                    str = query.getString(columnIndexOrThrow2);
                }
                arrayList.add(new IapEvent(i, str));
            }
            return arrayList;
        } finally {
            query.close();
            this.statement.release();
        }
    }
}
