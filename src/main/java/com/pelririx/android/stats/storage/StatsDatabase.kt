/*
 * Room database declaring DAO accessors for general events, subscription events and in-app
 * purchase events.
 */
package com.pelririx.android.stats.storage

import androidx.room.RoomDatabase
import app.stats.dao.EventDao
import app.stats.dao.IapDao
import app.stats.dao.SubEventDao

abstract class StatsDatabase: RoomDatabase() {
	abstract fun eventDao(): EventDao
	abstract fun subEventDao(): SubEventDao
	abstract fun iapEventDao(): IapDao
}
