/*
 * Declares the Room database over the day, week and month data tables at schema version 1, without
 * exporting the schema, and exposes one clearing DAO per table.
 */
package com.mitezo.pantieskt.db

import androidx.room.Database
import androidx.room.RoomDatabase
import com.mitezo.pantieskt.db.dao.DayDataDao
import com.mitezo.pantieskt.db.dao.MonthDataDao
import com.mitezo.pantieskt.db.dao.WeekDataDao

@Database(entities = [DayBodyData::class, WeekBodyData::class, MonthBodyData::class], version = 1, exportSchema = false)
abstract class AppDataBase : RoomDatabase() {

    abstract fun dayDataDao(): DayDataDao
    abstract fun weekDataDao(): WeekDataDao
    abstract fun monthDataDao(): MonthDataDao
}
