/*
 * Follows the same delete-by-order-id steps as SubEventDeleteCallable but goes through
 * StatsDatabaseHolder, using its deleteStatement and database: acquire, bind, run in a
 * transaction, then release.
 */
package event.storage;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.concurrent.Callable;

import kotlin.Unit;

// Delete task
public final class SubEventDeleteTask implements Callable<Unit> {
    public final String orderId;
    public final StatsDatabaseHolder database;

    public SubEventDeleteTask(StatsDatabaseHolder holder, String str) {
        this.database = holder;
        this.orderId = str;
    }

    @Override
    public Unit call() {
        SupportSQLiteStatement acquire = database.deleteStatement.acquire();
        String str = this.orderId;
        // A null order id binds NULL, which matches no row under SQL equality, so nothing is
        // deleted.
        if (str == null) {
            acquire.bindNull(1);
        } else {
            acquire.bindString(1, str);
        }
        try {
            database.database.beginTransaction();
            try {
                acquire.executeUpdateDelete();
                database.database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                this.database.database.endTransaction();
            }

        } finally {
            // Release sits in the outer finally so a failed delete or a rollback still returns the
            // statement for reuse.
            database.deleteStatement.release(acquire);
        }
    }
}
