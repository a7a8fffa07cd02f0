/*
 * Runs the SQL for the subevent table as Kotlin suspending calls. Each method hands a block to
 * DBUtil.performSuspending and returns what that call returns, which is either the result or a
 * suspension marker; in the second case the result is delivered to $completion. Reads use a
 * read-only connection without a transaction, while insert, update and delete use a writable
 * connection inside a transaction. Rows are found by order_id, and reads turn each row into a
 * SubEvent, with the id and renew count narrowed to int.
 */
package app.stats.dao;

import androidx.annotation.NonNull;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.pelririx.android.stats.events.SubEvent;
import com.pelririx.android.stats.storage.StatsDatabase_Impl;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SubEventDao_Impl implements SubEventDao {
    public final StatsDatabase_Impl database;
    public final SubEventInsertAdapter insertAdapter;

    public SubEventDao_Impl(@NonNull final StatsDatabase_Impl database) {
        this.database = database;
        this.insertAdapter = new SubEventInsertAdapter();
    }

    // Writes one row through SubEventInsertAdapter. A constraint violation under its INSERT OR
    // ABORT fails the call with an exception.
    public Object insert(final SubEvent subEvent,
                         final Continuation<? super Unit> $completion) {
        return DBUtil.performSuspending(database, false, true, (_connection) -> {
            insertAdapter.insert(_connection, subEvent);
            return Unit.INSTANCE;
        }, $completion);
    }

    public Object getByOrderId(final String orderId,
                               final Continuation<? super SubEvent> $completion) {
        // LIMIT 1 returns at most one row even when several rows share the order id, and with no
        // ORDER BY, SQLite decides which row that is.
        final String _sql = "SELECT * FROM subevent WHERE order_id = ? LIMIT 1";
        return DBUtil.performSuspending(database, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // A null orderId binds NULL, and order_id = NULL is never true in SQL, so the
                // lookup then finds nothing and returns null.
                if (orderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, orderId);
                }
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _cursorIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "order_id");
                final int _cursorIndexOfRenewCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "renew_count");
                final SubEvent _result;
                // A single step reads the first row if there is one; when there is no row the
                // result is null, not an exception.
                if (_stmt.step()) {
                    final int _tmpId;
                    // id and renew_count are read as long and narrowed to int, so values above
                    // Integer.MAX_VALUE would wrap.
                    _tmpId = (int) (_stmt.getLong(_cursorIndexOfId));
                    final String _tmpOrderId;
                    if (_stmt.isNull(_cursorIndexOfOrderId)) {
                        _tmpOrderId = null;
                    } else {
                        _tmpOrderId = _stmt.getText(_cursorIndexOfOrderId);
                    }
                    final int _tmpRenewCount;
                    _tmpRenewCount = (int) (_stmt.getLong(_cursorIndexOfRenewCount));
                    _result = new SubEvent(_tmpId, _tmpOrderId, _tmpRenewCount);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                // Closing in finally releases the statement even if binding, a column lookup or
                // stepping throws.
                _stmt.close();
            }
        }, $completion);
    }

    public Object existsByOrderId(final String orderId,
                                  final Continuation<? super Boolean> $completion) {
        // EXISTS gives 1 when a matching row is found and 0 otherwise, and the code below turns
        // that into true or false. A null orderId matches nothing, so it gives false.
        final String _sql = "SELECT EXISTS (SELECT 1 FROM subevent WHERE order_id = ? LIMIT 1)";
        return DBUtil.performSuspending(database, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (orderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, orderId);
                }
                final Boolean _result;
                if (_stmt.step()) {
                    final Integer _tmp;
                    // The column is read as a nullable Integer, so a NULL result becomes a null
                    // Boolean instead of false.
                    if (_stmt.isNull(0)) {
                        _tmp = null;
                    } else {
                        _tmp = (int) (_stmt.getLong(0));
                    }
                    if (_tmp == null) {
                        _result = null;
                    } else {
                        _result = _tmp != 0;
                    }
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, $completion);
    }

    public Object getAll(final Continuation<? super List<SubEvent>> $completion) {
        // With no WHERE and no ORDER BY, this returns every row in whatever order SQLite gives; an
        // empty table gives an empty list.
        final String _sql = "SELECT * FROM subevent";
        return DBUtil.performSuspending(database, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                // Column positions are looked up by name once, before the loop, so a missing
                // column throws before any SubEvent is built.
                final int _cursorIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _cursorIndexOfOrderId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "order_id");
                final int _cursorIndexOfRenewCount = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "renew_count");
                final List<SubEvent> _result = new ArrayList<>();
                while (_stmt.step()) {
                    final SubEvent _item;
                    final int _tmpId;
                    _tmpId = (int) (_stmt.getLong(_cursorIndexOfId));
                    final String _tmpOrderId;
                    if (_stmt.isNull(_cursorIndexOfOrderId)) {
                        _tmpOrderId = null;
                    } else {
                        _tmpOrderId = _stmt.getText(_cursorIndexOfOrderId);
                    }
                    final int _tmpRenewCount;
                    _tmpRenewCount = (int) (_stmt.getLong(_cursorIndexOfRenewCount));
                    _item = new SubEvent(_tmpId, _tmpOrderId, _tmpRenewCount);
                    _result.add(_item);
                }
                return _result;
            } finally {
                _stmt.close();
            }
        }, $completion);
    }

    public Object updateRenewCount(final String orderId, final int renewCount,
                                   final Continuation<? super Unit> $completion) {
        // Every row with this order id gets the new count. When no row matches, the statement
        // changes nothing and the call still completes normally.
        final String _sql = "UPDATE subevent SET renew_count = ? WHERE order_id = ?";
        return DBUtil.performSuspending(database, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                // Placeholder 1 is renew_count and placeholder 2 is order_id, matching their order
                // in the SQL; swapping them would write the order id into the count.
                _stmt.bindLong(_argIndex, renewCount);
                _argIndex = 2;
                if (orderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, orderId);
                }
                // An UPDATE returns no rows, so a single step runs it; the number of changed rows
                // is not read.
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, $completion);
    }

    public Object deleteByOrderId(final String orderId,
                                  final Continuation<? super Unit> $completion) {
        // Removes every row with this order id, not just one. A null orderId matches nothing, so
        // nothing is deleted.
        final String _sql = "DELETE FROM subevent WHERE order_id = ?";
        return DBUtil.performSuspending(database, false, true, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                int _argIndex = 1;
                if (orderId == null) {
                    _stmt.bindNull(_argIndex);
                } else {
                    _stmt.bindText(_argIndex, orderId);
                }
                _stmt.step();
                return Unit.INSTANCE;
            } finally {
                _stmt.close();
            }
        }, $completion);
    }
}
