/*
 * Holds one process-wide AppDataBase that Room builds under the file name day_data. init must run
 * before use: it builds the helper from the application context, and each call replaces the stored
 * instance with one over a newly built database. getInstance returns the stored instance, or null
 * if init has not run. Each suspend clear method empties one table through its DAO.
 */
package com.mitezo.pantieskt.db

import android.content.Context
import androidx.room.Room

class AppDataBaseHelper(context: Context) {

    private val database : AppDataBase

    companion object {

        @Volatile
        private var instance : AppDataBaseHelper? = null

        private val dbName = "day_data"

        fun getInstance() : AppDataBaseHelper? {
            val helper = instance
            if (helper != null) {
                return helper
            }
            return instance
        }

        /**
         * Creates the database helper once, at app start.
         */
        fun init(context: Context) {
            instance = AppDataBaseHelper(context.applicationContext)
        }
    }

    init {
        database = Room.databaseBuilder(
            context,
            AppDataBase::class.java,
            dbName
        ).build()!!
    }

    suspend fun clearDayData() {
        database.dayDataDao().clear()
    }

    suspend fun clearWeekData() {
        database.weekDataDao().clear()
    }

    suspend fun clearMonthData() {
        database.monthDataDao().clear()
    }
}
