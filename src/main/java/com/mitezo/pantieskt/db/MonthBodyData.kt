package com.mitezo.pantieskt.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One row of month_data; minDate is epoch millis, bodyDataDailyList is JSON text.
 */
@Entity(tableName = "month_data")
data class MonthBodyData(
    @PrimaryKey val id: Long,
    val minDate: Long,
    val erectionTotal: Long,
    val avgErectionDuration: Long,
    val score: Float,
    val compareWithUser: Float,
    val bodyDataDailyList: String
)
