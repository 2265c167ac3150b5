/*
 * Room DAO whose suspend clear deletes every row of the month_data table.
 */
package com.mitezo.pantieskt.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MonthDataDao {

    @Query("DELETE FROM month_data")
    suspend fun clear()
}
