/*
 * Reads and writes rows of the iapevent table. Each method runs on a connection supplied by
 * DBUtil.performSuspending from the shared StatsDatabase_Impl, so it suspends and returns its
 * result through the given Continuation. Writes pass read-only false and transaction true, while
 * reads pass read-only true and no transaction. Inserts go through IapEventInsertAdapter. The
 * query and delete methods prepare their own statement, bind the order id, step it and close it on
 * both the normal and the failing path.
 */
package app.stats.dao;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class IapEventDao_Impl implements IapDao {
    public final StatsDatabase_Impl database;
    public final IapEventInsertAdapter insertAdapter;

    public IapEventDao_Impl(StatsDatabase_Impl database) {
        this.database = database;
        this.insertAdapter = new IapEventInsertAdapter();
    }

    public final Object insert(final IapEvent iapEvent, Continuation<? super Unit> continuation) {
        // Runs inside a write transaction; the block returns Unit because insert has no result.
        return DBUtil.performSuspending(this.database, false, true, connection -> {
            insertAdapter.insert(connection, iapEvent);
            return Unit.INSTANCE;
        }, continuation);
    }

    public final Object getAll(Continuation continuation) {
        return DBUtil.performSuspending(this.database, true, false, connection -> {
            SQLiteStatement statement = connection.prepare("SELECT * FROM iapevent");
            ArrayList events;
            try {
                // Column positions are looked up by name once, before stepping, and the lookup
                // throws if the result lacks either column.
                int idIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "id");
                int orderIdIndex = SQLiteStatementUtil.getColumnIndexOrThrow(statement, "order_id");
                events = new ArrayList();
                while (statement.step()) {
                    // The id is read as a long and narrowed to int to build the IapEvent.
                    int id = (int) statement.getLong(idIndex);
                    String orderId;
                    if (statement.isNull(orderIdIndex)) {
                        orderId = null;
                    } else {
                        orderId = statement.getText(orderIdIndex);
                    }
                    events.add(new IapEvent(id, orderId));
                }
            } catch (Throwable e) {
                statement.close();
                throw e;
            }
            statement.close();
            return events;
        }, continuation);
    }

    public final Object existsByOrderId(final String orderId, Continuation continuation) {
        return DBUtil.performSuspending(this.database, true, false, connection -> {
            // EXISTS yields one row holding 1 when any row matches and 0 otherwise, so the usual
            // result is Boolean.TRUE or Boolean.FALSE; the null branches apply only if no row or a
            // NULL comes back.
            SQLiteStatement statement = connection.prepare("SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)");
            Object result;
            try {
                // Binding null makes order_id = ? compare with NULL, which matches no row in SQL,
                // so a null order id gives false here and deletes nothing below.
                if (orderId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, orderId);
                }
                if (statement.step()) {
                    if (statement.isNull(0)) {
                        result = null;
                    } else {
                        // Example: a stored 1 becomes Integer 1, then Boolean.TRUE since 1 != 0.
                        result = Integer.valueOf((int) statement.getLong(0));
                    }
                    if (result != null) {
                        result = Boolean.valueOf(((Integer) result).intValue() != 0);
                    } else {
                        result = null;
                    }
                } else {
                    result = null;
                }
            } catch (Throwable e) {
                statement.close();
                throw e;
            }
            statement.close();
            return result;
        }, continuation);
    }

    public final Object deleteByOrderId(final String orderId, Continuation<? super Unit> continuation) {
        return DBUtil.performSuspending(this.database, false, true, connection -> {
            SQLiteStatement statement = connection.prepare("DELETE FROM iapevent WHERE order_id = ?");
            try {
                if (orderId == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindText(1, orderId);
                }
                // A single step runs the DELETE, which removes every row with a matching order_id.
                statement.step();
            } catch (Throwable e) {
                statement.close();
                throw e;
            }
            statement.close();
            return Unit.INSTANCE;
        }, continuation);
    }
}
