/*
 * Holds what SubEvent storage needs for one database: an insertion adapter plus shared delete and
 * renew statements, all built on that database in the constructor. SubEventDeleteCallable takes
 * its database and deleteStatement from here.
 */
package event.storage;

import com.pelririx.android.stats.storage.StatsDatabase_Impl;

public final class SubEventDaoImpl implements DaoProvider {

    public final StatsDatabase_Impl database;
    public final SubEventDeleteStatement deleteStatement;
    public final SubEventRenewStatement renewStatement;
    public final SubEventInsertAdapter subEventInsertAdapter;

    public SubEventDaoImpl(StatsDatabase_Impl __db) {
        database = __db;
        subEventInsertAdapter = new SubEventInsertAdapter(__db);
        this.deleteStatement = new SubEventDeleteStatement(__db);
        this.renewStatement = new SubEventRenewStatement(__db);
    }
}
