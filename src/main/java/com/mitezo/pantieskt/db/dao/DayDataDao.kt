/*
 * Room DAO whose suspend clear deletes every row of the day_data table.
 */
package com.mitezo.pantieskt.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface DayDataDao {

    @Query("DELETE FROM day_data")
    suspend fun clear()
}
