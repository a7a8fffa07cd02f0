/*
 * Callable that deletes the subevent rows for one order id, using the DAO's shared delete
 * statement inside a transaction, and returns Unit.
 */
package event.storage;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class SubEventDeleteCallable implements Callable<Unit> {
    public final String orderId;
    public final SubEventDaoImpl dao;

    public SubEventDeleteCallable(SubEventDaoImpl subEventDaoImpl, String str) {
        this.dao = subEventDaoImpl;
        this.orderId = str;
    }

    @Override
    public Unit call() {
        SupportSQLiteStatement acquire = this.dao.deleteStatement.acquire();
        String str = this.orderId;
        // A null order id binds NULL, and since order_id = NULL is never true in SQL, that call
        // deletes nothing.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        try {
            this.dao.database.beginTransaction();
            try {
                acquire.executeUpdateDelete();
                this.dao.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                this.dao.database.endTransaction();
            }
        } finally {
            // The outer finally hands the statement back even if the transaction throws, so later
            // calls can reuse the shared statement.
            this.dao.deleteStatement.release(acquire);
        }
    }
}
