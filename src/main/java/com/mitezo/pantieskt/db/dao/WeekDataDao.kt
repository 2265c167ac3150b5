/*
 * Room DAO whose suspend clear deletes every row of the week_data table.
 */
package com.mitezo.pantieskt.db.dao

import androidx.room.Dao
import androidx.room.Query

@Dao
interface WeekDataDao {

    @Query("DELETE FROM week_data")
    suspend fun clear()
}
