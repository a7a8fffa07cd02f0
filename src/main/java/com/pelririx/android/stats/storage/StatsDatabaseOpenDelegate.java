/*
 * Tells Room how to build, drop and check the stats schema at version 4. createAllTables makes the
 * Event, SubEvent and IapEvent tables plus room_master_table, which holds the identity hash.
 * onValidateSchema compares each live table with its expected definition. onOpen hands the
 * connection to StatsDatabase_Impl so its invalidation tracker can start. The hash inserted into
 * room_master_table is the same string passed as the identity hash to the constructor, and the two
 * must stay equal for the stored schema to be accepted.
 */
package com.pelririx.android.stats.storage;

import androidx.room.RoomOpenDelegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StatsDatabaseOpenDelegate extends RoomOpenDelegate {

    public final StatsDatabase_Impl database;

    public StatsDatabaseOpenDelegate(StatsDatabase_Impl database) {
        // The arguments are the schema version, the identity hash and the legacy hash; the first
        // hash must equal the value inserted into room_master_table below.
        super(4, "52c3345eec7052f0539c991a32e2abb5", "da2864faf51d0eb9928ff56eafc8976f");
        this.database = database;
    }

    public final void createAllTables(SQLiteConnection connection) {
        // IF NOT EXISTS lets this run against a database that already has the tables without
        // failing.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `event_id` TEXT NOT NULL, `time` INTEGER NOT NULL, `cgid` TEXT NOT NULL, `optional_params` TEXT)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `SubEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL, `renew_count` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `IapEvent` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `order_id` TEXT NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps a single row, so running it again only refreshes
        // the stored hash.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '52c3345eec7052f0539c991a32e2abb5')");
    }

    /**
     * room_master_table is left in place; only the three entity tables are dropped.
     */
    public final void dropAllTables(SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Event`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `SubEvent`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `IapEvent`");
    }

    public final void onCreate(SQLiteConnection connection) {
    }

    public final void onOpen(SQLiteConnection connection) {
        // Called on each open to start invalidation tracking on this connection.
        StatsDatabase_Impl.initInvalidationTracker(database, connection);
    }

    @Override
    public final void onPreMigrate(SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
    }

    @Override
    public final void onPostMigrate(SQLiteConnection connection) {

    }

    @Override
    public final RoomOpenDelegate.ValidationResult onValidateSchema(SQLiteConnection connection) {
        Map columns = new HashMap(6);
        // The Column arguments begin with name, SQL type, not-null flag and primary key position,
        // so id is the only key column (position 1) and the others carry 0.
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        columns.put("event_name", new TableInfo.Column("event_name", "TEXT", true, 0, null, 1));
        columns.put("event_id", new TableInfo.Column("event_id", "TEXT", true, 0, null, 1));
        columns.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        columns.put("cgid", new TableInfo.Column("cgid", "TEXT", true, 0, null, 1));
        // optional_params is the only nullable column, matching the TEXT column created without
        // NOT NULL.
        columns.put("optional_params", new TableInfo.Column("optional_params", "TEXT", false, 0, null, 1));
        Set foreignKeys = new HashSet(0);
        Set indices = new HashSet(0);
        TableInfo expectedTable = new TableInfo("Event", columns, foreignKeys, indices);
        // TableInfo.read fetches the live definition, and equality covers columns, foreign keys
        // and indices, so any change in type, nullability or key fails validation.
        TableInfo tableInfo = TableInfo.read(connection, "Event");
        if (!expectedTable.equals(tableInfo)) {
            // Validation stops at the first mismatching table and reports both definitions in the
            // message.
            return new RoomOpenDelegate.ValidationResult(false, "Event(com.pelririx.android.stats.events.Event).\n Expected:\n" + expectedTable + "\n Found:\n" + tableInfo);
        }
        columns = new HashMap(3);
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        columns.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0, null, 1));
        columns.put("renew_count", new TableInfo.Column("renew_count", "INTEGER", true, 0, null, 1));
        foreignKeys = new HashSet(0);
        indices = new HashSet(0);
        expectedTable = new TableInfo("SubEvent", columns, foreignKeys, indices);
        tableInfo = TableInfo.read(connection, "SubEvent");
        if (!expectedTable.equals(tableInfo)) {
            return new RoomOpenDelegate.ValidationResult(false, "SubEvent(com.pelririx.android.stats.events.SubEvent).\n Expected:\n" + expectedTable + "\n Found:\n" + tableInfo);
        }
        columns = new HashMap(2);
        columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        columns.put("order_id", new TableInfo.Column("order_id", "TEXT", true, 0, null, 1));
        foreignKeys = new HashSet(0);
        indices = new HashSet(0);
        expectedTable = new TableInfo("IapEvent", columns, foreignKeys, indices);
        tableInfo = TableInfo.read(connection, "IapEvent");
        if (!expectedTable.equals(tableInfo)) {
            return new RoomOpenDelegate.ValidationResult(false, "IapEvent(com.pelririx.android.stats.events.IapEvent).\n Expected:\n" + expectedTable + "\n Found:\n" + tableInfo);
        }
        // Reached only when all three tables match.
        return new RoomOpenDelegate.ValidationResult(true, null);
    }

}
