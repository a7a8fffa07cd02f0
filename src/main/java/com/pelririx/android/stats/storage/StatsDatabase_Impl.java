/*
 * Concrete Room database for the stats tables. It supplies the open delegate that builds and
 * validates the schema, an invalidation tracker over Event, SubEvent and IapEvent, and one lazily
 * built instance of each DAO, shared by all callers.
 */
package com.pelririx.android.stats.storage;

import app.stats.dao.EventDao;
import app.stats.dao.EventDao_Impl;
import app.stats.dao.IapDao;
import app.stats.dao.IapEventDao_Impl;
import app.stats.dao.SubEventDao;
import app.stats.dao.SubEventDao_Impl;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegateMarker;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class StatsDatabase_Impl extends StatsDatabase {
    /**
     * Volatile so that the unlocked first check in the getters sees a DAO only after it is fully
     * built.
     */
    public volatile EventDao_Impl eventDao;
    public volatile SubEventDao_Impl subEventDao;
    public volatile IapEventDao_Impl iapEventDao;

    // Gives the open delegate access to the protected tracker initialisation.
    public static void initInvalidationTracker(StatsDatabase_Impl database, SQLiteConnection connection) {
        database.internalInitInvalidationTracker(connection);
    }

    @Override
    public final InvalidationTracker createInvalidationTracker() {
        Map shadowTablesMap = new HashMap(0);
        Map viewTables = new HashMap(0);
        // No shadow tables or views exist, so only these three table names are tracked.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"Event", "SubEvent", "IapEvent"});
    }

    @Override
    public final void clearAllTables() {
        // Clears all three tables; the false flag tells Room that no foreign keys need handling,
        // and the validated schema declares none.
        performClear(false, new String[]{"Event", "SubEvent", "IapEvent"});
    }

    @Override
    public final Map getRequiredTypeConverters() {
        // Each DAO maps to an empty list, so none of them needs a type converter.
        Map typeConverters = new HashMap();
        typeConverters.put(EventDao.class, Collections.emptyList());
        typeConverters.put(SubEventDao.class, Collections.emptyList());
        typeConverters.put(IapDao.class, Collections.emptyList());
        return typeConverters;
    }

    /**
     * No auto-migration specs or auto migrations are supplied.
     */
    public final Set getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    public final List getAutoMigrations(Map autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override
    public final EventDao eventDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the
        // recheck under the lock stops two threads from each building one; the getters below use
        // the same pattern.
        if (eventDao != null) {
            return eventDao;
        }
        synchronized (this) {
            if (eventDao == null) {
                eventDao = new EventDao_Impl(this);
            }
            return eventDao;
        }
    }

    @Override
    public final SubEventDao subEventDao() {
        if (subEventDao != null) {
            return subEventDao;
        }
        synchronized (this) {
            if (subEventDao == null) {
                subEventDao = new SubEventDao_Impl(this);
            }
            return subEventDao;
        }
    }

    @Override
    public final IapDao iapEventDao() {
        if (iapEventDao != null) {
            return iapEventDao;
        }
        synchronized (this) {
            if (iapEventDao == null) {
                iapEventDao = new IapEventDao_Impl(this);
            }
            return iapEventDao;
        }
    }

    @Override
    public final RoomOpenDelegateMarker createOpenDelegate() {
        // Builds a new delegate on each call, tied to this database so its onOpen can start the
        // tracker.
        return new StatsDatabaseOpenDelegate(this);
    }

}
