/*
 * Room insertion adapter that turns an Event into one row of the Event table. createQuery gives
 * the insert statement, and bind fills its six placeholders in column order: id, event name as
 * text, event id, time, cgid and optional params. The enum-to-text mapping here is the inverse of
 * EventDao.toEventKey, so a stored row reads back to the same key.
 */
package event.storage;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class EventInsertAdapter extends EntityInsertionAdapter<Event> {
    public final EventDao converter;
    public EventInsertAdapter(EventDao dao, StatsDatabase_Impl __db) {
        super(__db);
        converter = dao;
    }

    public String createQuery() {
        // OR ABORT makes a constraint conflict fail the statement with an error; nullif(?, 0)
        // sends NULL instead of an id of 0, so an event without an id does not insert a literal 0,
        // while id 42 is inserted as 42.
        return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    public void bind(SupportSQLiteStatement supportSQLiteStatement, Event event) {
        supportSQLiteStatement.bindLong(1, event.getId());
        InternalEventKey name = event.getName();
        String eventName;
        // Writes the constant's own name as text; a null name throws NullPointerException at the
        // switch, and the default branch is reached only by a constant that has no case here.
        switch (name) {
            case AD_VIEWED:
                eventName = "AD_VIEWED";
                break;
            case PURCHASE_UPDATE:
                eventName = "PURCHASE_UPDATE";
                break;
            case PURCHASE_CURRENT:
                eventName = "PURCHASE_CURRENT";
                break;
            case PURCHASE_HISTORY:
                eventName = "PURCHASE_HISTORY";
                break;
            case PRODUCTS:
                eventName = "PRODUCTS";
                break;
            case CUSTOM_REVENUE:
                eventName = "CUSTOM_REVENUE";
                break;
            case DAU:
                eventName = "DAU";
                break;
            case AD_CLICKED:
                eventName = "AD_CLICKED";
                break;
            case AD_IMPRESSION:
                eventName = "AD_IMPRESSION";
                break;
            case AD_IMPRESSION_ERROR:
                eventName = "AD_IMPRESSION_ERROR";
                break;
            case AD_PURCHASE:
                eventName = "AD_PURCHASE";
                break;
            case AD_PURCHASE_ERROR:
                eventName = "AD_PURCHASE_ERROR";
                break;
            case AD_SUBSCRIPTION:
                eventName = "AD_SUBSCRIPTION";
                break;
            case AD_SUBSCRIPTION_ERROR:
                eventName = "AD_SUBSCRIPTION_ERROR";
                break;
            case AV_STATS_CONVERSION:
                eventName = "AV_STATS_CONVERSION";
                break;
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + name);
        }
        supportSQLiteStatement.bindString(2, eventName);
        // Each nullable text column is bound explicitly as NULL because bindString needs a
        // non-null value; time goes through bindLong with no null check.
        if (event.getEventId() == null) {
            supportSQLiteStatement.bindNull(3);
        } else {
            supportSQLiteStatement.bindString(3, event.getEventId());
        }
        supportSQLiteStatement.bindLong(4, event.getTime());
        if (event.getCgid() == null) {
            supportSQLiteStatement.bindNull(5);
        } else {
            supportSQLiteStatement.bindString(5, event.getCgid());
        }
        if (event.getOptionalParams() == null) {
            supportSQLiteStatement.bindNull(6);
        } else {
            supportSQLiteStatement.bindString(6, event.getOptionalParams());
        }
    }
}
