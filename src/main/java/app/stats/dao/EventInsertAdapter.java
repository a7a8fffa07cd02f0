/*
 * Room insert adapter for Event: createQuery gives one INSERT statement, and bind fills its six
 * placeholders from an entity in the order of the column list. EventDao_Impl.insert passes it the
 * events, and each name is stored as text that EventDao_Impl.toEventKey reads back.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;

public final class EventInsertAdapter extends EntityInsertAdapter<Event> {
    public final EventDao_Impl eventDao;

    public EventInsertAdapter(final EventDao_Impl eventDao) {
        super();
        this.eventDao = eventDao;
    }

    @NonNull
    @Override
    public final String createQuery() {
        // nullif(?, 0) stores NULL instead of an id of 0, so an event built with id 0 does not
        // insert 0 as its key. OR ABORT makes a constraint violation throw and undo this
        // statement.
        return "INSERT OR ABORT INTO `Event` (`id`,`event_name`,`event_id`,`time`,`cgid`,`optional_params`) VALUES (nullif(?, 0),?,?,?,?,?)";
    }

    @Override
    public final void bind(@NonNull final SQLiteStatement statement, final Event entity) {
        statement.bindLong(1, entity.getId());
        final InternalEventKey name = entity.getName();
        String _tmp;
        // Each constant is written as its own name, which are the exact strings toEventKey
        // accepts. A null name makes this switch throw NullPointerException.
        switch (name) {
            case AD_VIEWED:
                _tmp = "AD_VIEWED";
                break;
            case PURCHASE_UPDATE:
                _tmp = "PURCHASE_UPDATE";
                break;
            case PURCHASE_CURRENT:
                _tmp = "PURCHASE_CURRENT";
                break;
            case PURCHASE_HISTORY:
                _tmp = "PURCHASE_HISTORY";
                break;
            case PRODUCTS:
                _tmp = "PRODUCTS";
                break;
            case CUSTOM_REVENUE:
                _tmp = "CUSTOM_REVENUE";
                break;
            case DAU:
                _tmp = "DAU";
                break;
            case AD_CLICKED:
                _tmp = "AD_CLICKED";
                break;
            case AD_IMPRESSION:
                _tmp = "AD_IMPRESSION";
                break;
            case AD_IMPRESSION_ERROR:
                _tmp = "AD_IMPRESSION_ERROR";
                break;
            case AD_PURCHASE:
                _tmp = "AD_PURCHASE";
                break;
            case AD_PURCHASE_ERROR:
                _tmp = "AD_PURCHASE_ERROR";
                break;
            case AD_SUBSCRIPTION:
                _tmp = "AD_SUBSCRIPTION";
                break;
            case AD_SUBSCRIPTION_ERROR:
                _tmp = "AD_SUBSCRIPTION_ERROR";
                break;
            case AV_STATS_CONVERSION:
                _tmp = "AV_STATS_CONVERSION";
                break;
            default:
                throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + name);
        }
        statement.bindText(2, _tmp);
        // event_id, cgid and optional_params bind NULL when they are absent, while id and time are
        // always bound as numbers.
        if (entity.getEventId() == null) {
            statement.bindNull(3);
        } else {
            statement.bindText(3, entity.getEventId());
        }
        statement.bindLong(4, entity.getTime());
        if (entity.getCgid() == null) {
            statement.bindNull(5);
        } else {
            statement.bindText(5, entity.getCgid());
        }
        if (entity.getOptionalParams() == null) {
            statement.bindNull(6);
        } else {
            statement.bindText(6, entity.getOptionalParams());
        }
    }
}
