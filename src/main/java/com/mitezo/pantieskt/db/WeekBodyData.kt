package com.mitezo.pantieskt.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of week_data; minDate is epoch millis, bodyDataDailyList is JSON text.
 */
@Entity(tableName = "week_data")
data class WeekBodyData(
    @PrimaryKey val id: Long,
    val minDate: Long,
    val erectionTotal: Long,
    val avgErectionDuration: Long,
    val score: Float,
    val compareWithUser: Float,
    val bodyDataDailyList: String
)
