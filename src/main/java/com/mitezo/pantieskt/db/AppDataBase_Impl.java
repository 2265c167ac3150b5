/*
 * Opens the app's SQLite database through Room, sets up three tables (day_data, week_data,
 * month_data) and hands out one DAO object per table. createOpenHelper wraps a RoomOpenHelper
 * delegate in the helper factory from the configuration, and Room calls the delegate's
 * createAllTables, onCreate, onOpen and onValidateSchema through that callback. The invalidation
 * tracker watches the same three tables so observers hear of writes. The DAO getters create each
 * DAO on first use and cache it in a volatile field shared by all threads.
 */
package com.mitezo.pantieskt.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.mitezo.pantieskt.db.dao.DayDataDao;
import com.mitezo.pantieskt.db.dao.DayDataDaoImpl;
import com.mitezo.pantieskt.db.dao.MonthDataDao;
import com.mitezo.pantieskt.db.dao.MonthDataDaoImpl;
import com.mitezo.pantieskt.db.dao.WeekDataDao;
import com.mitezo.pantieskt.db.dao.WeekDataDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDataBase_Impl extends AppDataBase {

    /**
     * Cached DAO instances, null until first requested; volatile so the unlocked first check in
     * each getter sees an object fully built inside the synchronized block.
     */
    private volatile DayDataDao dayDataDao;
    private volatile WeekDataDao weekDataDao;
    private volatile MonthDataDao monthDataDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no shadow tables and no views, so both maps are empty; the tracker watches
        // only the three names passed here, and a table left off this list would not notify
        // observers of its writes.
        HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "day_data","week_data","month_data");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) carries schema version 1; the two strings after the delegate are the
        // identity hash and legacy hash that RoomOpenHelper compares with what the database
        // stores.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // IF NOT EXISTS makes a rerun on a database that already has the table do nothing;
                // the NOT NULL flags and single-column primary keys must stay in step with the
                // TableInfo checks in onValidateSchema, or validation fails.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `day_data` (`day` INTEGER NOT NULL, `bodyDataList` TEXT NOT NULL, PRIMARY KEY(`day`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `week_data` (`id` INTEGER NOT NULL, `minDate` INTEGER NOT NULL, `erectionTotal` INTEGER NOT NULL, `avgErectionDuration` INTEGER NOT NULL, `score` REAL NOT NULL, `compareWithUser` REAL NOT NULL, `bodyDataDailyList` TEXT NOT NULL, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `month_data` (`id` INTEGER NOT NULL, `minDate` INTEGER NOT NULL, `erectionTotal` INTEGER NOT NULL, `avgErectionDuration` INTEGER NOT NULL, `score` REAL NOT NULL, `compareWithUser` REAL NOT NULL, `bodyDataDailyList` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // The value written into the master table must equal the first hash string passed
                // to RoomOpenHelper below; INSERT OR REPLACE keeps a single row under this id.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '171a880484b55902346fff75182ca21e')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Drops only the three data tables, leaving room_master_table in place, then tells
                // each registered callback that a destructive migration happened.
                _db.execSQL("DROP TABLE IF EXISTS `day_data`");
                _db.execSQL("DROP TABLE IF EXISTS `week_data`");
                _db.execSQL("DROP TABLE IF EXISTS `month_data`");
                // The null check skips the loop when no callback list is set; onCreate and onOpen
                // use the same guard.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set first so that the invalidation tracker and the user callbacks
                // that follow both see the open connection.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Builds the expected layout of each table and compares it with what
                // TableInfo.read finds in the database. In each Column, true means NOT NULL and
                // the fourth argument is the primary-key position (1 for the key column, 0
                // otherwise). The first mismatch returns a failed result naming the entity class
                // and showing both layouts, so later tables are not read. For example, if
                // bodyDataList were nullable on disk, the flags differ and the result fails on
                // day_data before week_data is checked.
                HashMap<String, TableInfo.Column> _columnsDayData = new HashMap<String, TableInfo.Column>(2);
                _columnsDayData.put("day", new TableInfo.Column("day", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsDayData.put("bodyDataList", new TableInfo.Column("bodyDataList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet<TableInfo.ForeignKey> _foreignKeysDayData = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> _indicesDayData = new HashSet<TableInfo.Index>(0);
                TableInfo _infoDayData = new TableInfo("day_data", _columnsDayData, _foreignKeysDayData, _indicesDayData);
                TableInfo _existingDayData = TableInfo.read(_db, "day_data");
                if (!_infoDayData.equals(_existingDayData)) {
                    return new RoomOpenHelper.ValidationResult(false, "day_data(com.mitezo.pantieskt.db.tables.DayData).\n"
                            + " Expected:\n" + _infoDayData + "\n"
                            + " Found:\n" + _existingDayData);
                }
                // week_data and month_data list the same seven columns keyed by id, but each has
                // its own map, so a change to one entity's columns touches only its own block.
                HashMap<String, TableInfo.Column> _columnsWeekData = new HashMap<String, TableInfo.Column>(7);
                _columnsWeekData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("minDate", new TableInfo.Column("minDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("erectionTotal", new TableInfo.Column("erectionTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("avgErectionDuration", new TableInfo.Column("avgErectionDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("score", new TableInfo.Column("score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("compareWithUser", new TableInfo.Column("compareWithUser", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsWeekData.put("bodyDataDailyList", new TableInfo.Column("bodyDataDailyList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet<TableInfo.ForeignKey> _foreignKeysWeekData = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> _indicesWeekData = new HashSet<TableInfo.Index>(0);
                TableInfo _infoWeekData = new TableInfo("week_data", _columnsWeekData, _foreignKeysWeekData, _indicesWeekData);
                TableInfo _existingWeekData = TableInfo.read(_db, "week_data");
                if (!_infoWeekData.equals(_existingWeekData)) {
                    return new RoomOpenHelper.ValidationResult(false, "week_data(com.mitezo.pantieskt.db.tables.WeekData).\n"
                            + " Expected:\n" + _infoWeekData + "\n"
                            + " Found:\n" + _existingWeekData);
                }
                HashMap<String, TableInfo.Column> _columnsMonthData = new HashMap<String, TableInfo.Column>(7);
                _columnsMonthData.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("minDate", new TableInfo.Column("minDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("erectionTotal", new TableInfo.Column("erectionTotal", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("avgErectionDuration", new TableInfo.Column("avgErectionDuration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("score", new TableInfo.Column("score", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("compareWithUser", new TableInfo.Column("compareWithUser", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsMonthData.put("bodyDataDailyList", new TableInfo.Column("bodyDataDailyList", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                HashSet<TableInfo.ForeignKey> _foreignKeysMonthData = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> _indicesMonthData = new HashSet<TableInfo.Index>(0);
                TableInfo _infoMonthData = new TableInfo("month_data", _columnsMonthData, _foreignKeysMonthData, _indicesMonthData);
                TableInfo _existingMonthData = TableInfo.read(_db, "month_data");
                if (!_infoMonthData.equals(_existingMonthData)) {
                    return new RoomOpenHelper.ValidationResult(false, "month_data(com.mitezo.pantieskt.db.tables.MonthData).\n"
                            + " Expected:\n" + _infoMonthData + "\n"
                            + " Found:\n" + _existingMonthData);
                }
                // Reached only after all three tables match their expected layout.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "171a880484b55902346fff75182ca21e", "bcf4c0da41f43f270d73c74227e2e961");
        // The database file name comes from the configuration; the callback built above is what
        // lets the platform helper create, check and open the Room schema.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
        // The helper is not opened here, so no table is created until the first call that asks for
        // a readable or writable database.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Refuses to run on the main thread, then empties all three tables in one transaction. If
        // any DELETE throws, setTransactionSuccessful is skipped and endTransaction rolls every
        // table back. Table definitions and room_master_table are left in place.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `day_data`");
            _db.execSQL("DELETE FROM `week_data`");
            _db.execSQL("DELETE FROM `month_data`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    /**
     * The fast path reads the volatile field without locking; the re-check inside
     * synchronized(this) stops two threads that both saw null from each building a DAO.
     * monthDataDao and weekDataDao use the same pattern.
     */
    @Override
    public DayDataDao dayDataDao() {
        if (dayDataDao != null) {
            return dayDataDao;
        } else {
            synchronized(this) {
                if(dayDataDao == null) {
                    dayDataDao = new DayDataDaoImpl(this);
                }
                return dayDataDao;
            }
        }
    }

    @Override
    public MonthDataDao monthDataDao() {
        if (monthDataDao != null) {
            return monthDataDao;
        } else {
            synchronized(this) {
                // Second check under the lock, so only the first thread to get here builds the
                // MonthDataDaoImpl.
                if(monthDataDao == null) {
                    monthDataDao = new MonthDataDaoImpl(this);
                }
                return monthDataDao;
            }
        }
    }

    @Override
    public WeekDataDao weekDataDao() {
        if (weekDataDao != null) {
            return weekDataDao;
        } else {
            synchronized(this) {
                // Second check under the lock, so only the first thread to get here builds the
                // WeekDataDaoImpl.
                if(weekDataDao == null) {
                    weekDataDao = new WeekDataDaoImpl(this);
                }
                return weekDataDao;
            }
        }
    }
}
