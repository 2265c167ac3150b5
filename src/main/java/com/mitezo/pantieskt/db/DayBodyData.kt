package com.mitezo.pantieskt.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of day_data: the day and its data list as JSON text.
 */
@Entity(tableName = "day_data")
data class DayBodyData(
    @PrimaryKey val day: Long,
    val bodyDataList: String
)
