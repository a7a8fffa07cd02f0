package app.stats.dao;

import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.IapEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * DAO for the IapEvent table. Every call runs its block through DBUtil.performSuspending and hands
 * the result to the given continuation.
 */
public final class IapEventDao_Impl implements IapDao {
    public final StatsDatabase_Impl database;
    public final IapEventInsertAdapter insertAdapter;

    public IapEventDao_Impl(StatsDatabase_Impl statsDatabase_Impl) {
        this.database = statsDatabase_Impl;
        this.insertAdapter = new IapEventInsertAdapter();
    }

    public final Object insert(final IapEvent iapEvent, Continuation<? super Unit> continuation) {
        // Runs as a write that is not read-only and is wrapped in a transaction.
        return DBUtil.performSuspending(this.database, false, true, connection -> {
            insertAdapter.insert(connection, iapEvent);
            return Unit.INSTANCE;
        }, continuation);
    }

    public final Object getAll(Continuation getAllIapEventsContinuation) {
        return DBUtil.performSuspending(this.database, true, false, connection -> {
            // Columns are looked up by name, so column order in the table does not matter. A
            // missing column throws instead of being read from the wrong place.
            SQLiteStatement prepare = connection.prepare("SELECT * FROM iapevent");
            ArrayList arrayList;
            try {
                int columnIndexOrThrow = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "id");
                int columnIndexOrThrow2 = SQLiteStatementUtil.getColumnIndexOrThrow(prepare, "order_id");
                arrayList = new ArrayList();
                while (prepare.step()) {
                    // The stored id is a 64-bit integer cut down to int, so ids above
                    // Integer.MAX_VALUE wrap. For example, 2147483648 comes back as -2147483648.
                    int i = (int) prepare.getLong(columnIndexOrThrow);
                    String text;
                    // A NULL order_id becomes a null String rather than an error, even though the
                    // schema declares the column NOT NULL.
                    if (prepare.isNull(columnIndexOrThrow2)) {
                        text = null;
                    } else {
                        text = prepare.getText(columnIndexOrThrow2);
                    }
                    arrayList.add(new IapEvent(i, text));
                }
            } catch (Throwable th) {
                prepare.close();
                throw th;
            }
            prepare.close();
            return arrayList;
        }, getAllIapEventsContinuation);
    }

    public final Object existsByOrderId(final String str, Continuation continuation) {
        return DBUtil.performSuspending(this.database, true, false, connection -> {
            // EXISTS always yields one row holding 0 or 1, so the null branches below only run if
            // the step or column unexpectedly comes back empty.
            SQLiteStatement prepare = connection.prepare("SELECT EXISTS (SELECT 1 FROM iapevent WHERE order_id = ? LIMIT 1)");
            Object valueOf;
            try {
                // A null id binds NULL. Because order_id = NULL never matches in SQL, the result
                // is false rather than an error.
                if (str == null) {
                    prepare.bindNull(1);
                } else {
                    prepare.bindText(1, str);
                }
                if (prepare.step()) {
                    if (prepare.isNull(0)) {
                        valueOf = null;
                    } else {
                        valueOf = Integer.valueOf((int) prepare.getLong(0));
                    }
                    if (valueOf != null) {
                        // Any nonzero value counts as true.
                        boolean z = valueOf != null && ((Integer) valueOf).intValue() != 0;
                        valueOf = Boolean.valueOf(z);
                    } else {
                        valueOf = null;
                    }
                } else {
                    valueOf = null;
                }
            } catch (Throwable th) {
                prepare.close();
                throw th;
            }
            prepare.close();
            return valueOf;
        }, continuation);
    }

    public final Object deleteByOrderId(final String str, Continuation<? super Unit> unitContinuation) {
        return DBUtil.performSuspending(this.database, false, true, connection -> {
            SQLiteStatement prepare = connection.prepare("DELETE FROM iapevent WHERE order_id = ?");
            try {
                // As in existsByOrderId, a null id binds NULL and deletes no rows.
                if (str == null) {
                    prepare.bindNull(1);
                } else {
                    prepare.bindText(1, str);
                }
                // A DELETE produces no result rows, so the return value of step is not needed.
                prepare.step();
            } catch (Throwable th) {
                prepare.close();
                throw th;
            }
            prepare.close();
            return Unit.INSTANCE;
        }, unitContinuation);
    }
}
