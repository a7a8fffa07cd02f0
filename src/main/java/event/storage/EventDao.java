/*
 * Reads and writes Event rows through Room. insertEvents writes any number of events in one
 * transaction through the insertion adapter. toEventKey turns a stored event-name string back into
 * its InternalEventKey, the inverse of the name mapping that EventInsertAdapter uses when binding.
 */
package event.storage;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class EventDao implements EventDaoBase {
    public final StatsDatabase_Impl __db;
    public final EventInsertAdapter __insertionAdapterOfEvent;

    /**
     * The insertion adapter is given this DAO and the same database, so every insert runs on the
     * database whose transaction insertEvents opens.
     */
    public EventDao(StatsDatabase_Impl db) {
        this.__db = db;
        this.__insertionAdapterOfEvent = new EventInsertAdapter(this, db);
        new EventDeleteAdapter(db);
    }

    /**
     * Room throws here if called inside a coroutine-based transaction; otherwise all events go in
     * atomically, since a throw from insert skips setTransactionSuccessful and endTransaction
     * rolls the whole batch back.
     */
    public void insertEvents(Event... events) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfEvent.insert(events);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * Matches the exact, case-sensitive constant name, e.g. "DAU" gives DAU while "dau" throws; a
     * null value fails with NullPointerException at the first equals call.
     */
    public static InternalEventKey toEventKey(String value) {
        if (value.equals("AD_VIEWED")) {
            return InternalEventKey.AD_VIEWED;
        } else {
            if (value.equals("AD_CLICKED")) {
                return InternalEventKey.AD_CLICKED;
            }
            if (value.equals("AD_IMPRESSION")) {
                return InternalEventKey.AD_IMPRESSION;
            }
            if (value.equals("AD_IMPRESSION_ERROR")) {
                return InternalEventKey.AD_IMPRESSION_ERROR;
            }
            if (value.equals("AD_PURCHASE")) {
                return InternalEventKey.AD_PURCHASE;
            }
            if (value.equals("AD_PURCHASE_ERROR")) {
                return InternalEventKey.AD_PURCHASE_ERROR;
            }
            if (value.equals("AD_SUBSCRIPTION")) {
                return InternalEventKey.AD_SUBSCRIPTION;
            }
            if (value.equals("AD_SUBSCRIPTION_ERROR")) {
                return InternalEventKey.AD_SUBSCRIPTION_ERROR;
            }
            if (value.equals("DAU")) {
                return InternalEventKey.DAU;
            }
            if (value.equals("AV_STATS_CONVERSION")) {
                return InternalEventKey.AV_STATS_CONVERSION;
            }
            if (value.equals("PURCHASE_HISTORY")) {
                return InternalEventKey.PURCHASE_HISTORY;
            }
            if (value.equals("PURCHASE_CURRENT")) {
                return InternalEventKey.PURCHASE_CURRENT;
            }
            if (value.equals("PURCHASE_UPDATE")) {
                return InternalEventKey.PURCHASE_UPDATE;
            }
            if (value.equals("CUSTOM_REVENUE")) {
                return InternalEventKey.CUSTOM_REVENUE;
            }
            if (value.equals("PRODUCTS")) {
                return InternalEventKey.PRODUCTS;
            }
            // Any string outside the fifteen names above ends here, so this list must stay in step
            // with the switch in EventInsertAdapter.bind for stored rows to read back.
            throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + value);
        }
    }
}
