/*
 * Runs the SQL for the event table on the database given to the constructor, and each call blocks
 * the calling thread inside Room's DBUtil.performBlocking until the work is done. Inserts go
 * through EventInsertAdapter and run in a write transaction. Reads prepare a statement, step
 * through its rows and close it in a finally block. Event names are stored as text and toEventKey
 * turns them back into InternalEventKey values, so it must stay in step with the strings
 * EventInsertAdapter writes.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.Event;
import com.pelririx.android.stats.events.InternalEventKey;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EventDao_Impl implements EventDao {
    public final StatsDatabase_Impl database;
    public final EventInsertAdapter insertAdapter;

    public EventDao_Impl(@NonNull final StatsDatabase_Impl database) {
        this.database = database;
        this.insertAdapter = new EventInsertAdapter(this);
        // The delete adapter is created but not kept.
        new EventDeleteAdapter();
    }

    public void insert(@NonNull final Event... events) {
        // The arguments false, true ask for a writable connection inside a transaction, so if
        // inserting one event throws, the transaction rolls back and none of that call's events
        // are kept.
        DBUtil.performBlocking(database, false, true,
                _connection -> {
                    insertAdapter.insert(_connection, events);
                    return null;
                });
    }

    // Maps a stored event_name back to its InternalEventKey. Each case matches one string written
    // by EventInsertAdapter.bind, so a key added there must also be added here, or reading that
    // row back throws. A null argument makes the String switch throw NullPointerException.
    public static InternalEventKey toEventKey(String __str) {
        switch (__str) {
            case "AD_VIEWED":
                return InternalEventKey.AD_VIEWED;
            case "AD_CLICKED":
                return InternalEventKey.AD_CLICKED;
            case "AD_IMPRESSION":
                return InternalEventKey.AD_IMPRESSION;
            case "AD_IMPRESSION_ERROR":
                return InternalEventKey.AD_IMPRESSION_ERROR;
            case "AD_PURCHASE":
                return InternalEventKey.AD_PURCHASE;
            case "AD_PURCHASE_ERROR":
                return InternalEventKey.AD_PURCHASE_ERROR;
            case "AD_SUBSCRIPTION":
                return InternalEventKey.AD_SUBSCRIPTION;
            case "AD_SUBSCRIPTION_ERROR":
                return InternalEventKey.AD_SUBSCRIPTION_ERROR;
            case "PURCHASE_UPDATE":
                return InternalEventKey.PURCHASE_UPDATE;
            case "PURCHASE_HISTORY":
                return InternalEventKey.PURCHASE_HISTORY;
            case "PURCHASE_CURRENT":
                return InternalEventKey.PURCHASE_CURRENT;
            case "PRODUCTS":
                return InternalEventKey.PRODUCTS;
            case "DAU":
                return InternalEventKey.DAU;
            case "CUSTOM_REVENUE":
                return InternalEventKey.CUSTOM_REVENUE;
            case "AV_STATS_CONVERSION":
                return InternalEventKey.AV_STATS_CONVERSION;
            // An unknown name fails the whole read: getEvents calls this for each row without
            // catching, so one bad row makes getEvents throw instead of skipping that row.
            default: {
                throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + __str);
            }
        }
    }

    @NonNull
    public List<Event> getEvents(final int limit) {
        // There is no ORDER BY, so SQLite decides which rows come back and in what order. In
        // SQLite a limit of 0 returns no rows, and a negative limit returns every row.
        final String _sql = "SELECT * FROM event LIMIT (?)";
        // The arguments true, false ask for a read-only connection with no transaction.
        return DBUtil.performBlocking(database, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, limit);
                // Column positions are looked up by name once, before the loop, so SELECT * works
                // whatever the column order is. A missing column throws here, before any row is
                // read.
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _cursorIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_name");
                final int _cursorIndexOfEventId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "event_id");
                final int _cursorIndexOfTime = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "time");
                final int _cursorIndexOfCgid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cgid");
                final int _cursorIndexOfOptionalParams = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "optional_params");
                final List<Event> _result = new ArrayList<>();
                while (_stmt.step()) {
                    final int _tmpId;
                    // The id is read as a long and narrowed to int, so a value above
                    // Integer.MAX_VALUE would wrap.
                    _tmpId = (int) (_stmt.getLong(_cursorIndexOfId));
                    final InternalEventKey _tmpName;
                    final String _tmp;
                    _tmp = _stmt.getText(_cursorIndexOfName);
                    _tmpName = toEventKey(_tmp);
                    final String _tmpEventId;
                    // event_id, cgid and optional_params are checked for NULL and then passed to
                    // Event as null; time is read directly.
                    if (_stmt.isNull(_cursorIndexOfEventId)) {
                        _tmpEventId = null;
                    } else {
                        _tmpEventId = _stmt.getText(_cursorIndexOfEventId);
                    }
                    final long _tmpTime;
                    _tmpTime = _stmt.getLong(_cursorIndexOfTime);
                    final String _tmpCgid;
                    if (_stmt.isNull(_cursorIndexOfCgid)) {
                        _tmpCgid = null;
                    } else {
                        _tmpCgid = _stmt.getText(_cursorIndexOfCgid);
                    }
                    final String _tmpOptionalParams;
                    if (_stmt.isNull(_cursorIndexOfOptionalParams)) {
                        _tmpOptionalParams = null;
                    } else {
                        _tmpOptionalParams = _stmt.getText(_cursorIndexOfOptionalParams);
                    }
                    _result.add(new Event(_tmpId, _tmpName, _tmpEventId, _tmpTime, _tmpCgid, _tmpOptionalParams));
                }
                return _result;
            } finally {
                // Closing in finally frees the statement even when toEventKey or a column lookup
                // throws.
                _stmt.close();
            }
        });
    }

    public boolean isEmpty() {
        // The inner count compared with 0 gives 1 when the table has no rows and 0 otherwise. For
        // example, 3 rows give 3 == 0, which is 0, so isEmpty returns false.
        final String _sql = "SELECT (SELECT COUNT(*) FROM event) == 0";
        return DBUtil.performBlocking(database, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                final boolean _result;
                if (_stmt.step()) {
                    final int _tmp;
                    _tmp = (int) (_stmt.getLong(0));
                    _result = _tmp != 0;
                } else {
                    // If no row comes back, the method answers false, the same answer as for a
                    // table that has rows.
                    _result = false;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        });
    }

    public void deleteEvents(@NonNull final List<String> eventIds) {
        // The IN list is built at call time with one placeholder per id, so the SQL text changes
        // with the list size. For example, three ids give DELETE FROM event WHERE event_id IN
        // (?,?,?).
        final StringBuilder _stringBuilder = new StringBuilder();
        _stringBuilder.append("DELETE FROM event WHERE event_id IN (");
        final int _inputSize = eventIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        DBUtil.performBlocking(database, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // Ids are bound in list order to placeholders 1 to n, and a duplicate id only
                // repeats a value. A null id binds NULL, which matches no row because event_id IN
                // (NULL) is never true in SQL.
                for (String _item : eventIds) {
                    if (_item == null) {
                        _stmt.bindNull(_argIndex);
                    } else {
                        _stmt.bindText(_argIndex, _item);
                    }
                    _argIndex++;
                }
                // A DELETE returns no rows, so a single step runs it; the number of deleted rows
                // is not read.
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }
}
