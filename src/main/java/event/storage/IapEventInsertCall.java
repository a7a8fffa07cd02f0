/*
 * Callable that inserts one IapEvent through the holder's insertion adapter inside a transaction
 * and returns Unit.
 */
package event.storage;

import com.pelririx.android.stats.events.IapEvent;

import java.util.concurrent.Callable;

import kotlin.Unit;

public final class IapEventInsertCall implements Callable<Unit> {
    public final IapEvent event;
    public final StatsDatabaseHolder holder;

    public IapEventInsertCall(StatsDatabaseHolder holder, IapEvent iapEvent) {
        this.holder = holder;
        this.event = iapEvent;
    }

    @Override
    public Unit call() {
        this.holder.database.beginTransaction();
        try {
            this.holder.iapEventInsertAdapter.insert(this.event);
            // The transaction is marked successful only after the insert returns; if insert
            // throws, endTransaction in finally rolls it back.
            this.holder.database.setTransactionSuccessful();
            return Unit.INSTANCE;
        } finally {
            this.holder.database.endTransaction();
        }
    }
}
