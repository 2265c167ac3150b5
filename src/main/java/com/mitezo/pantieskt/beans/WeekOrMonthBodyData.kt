/*
 * Immutable summary of a week or month: duration totals, score fields, and an optional per-day
 * list of WeekOrMonthBodyDataItem entries.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * Callers may omit isCheck and showReport, which default to false and 0; minDate and the daily
 * list may be null.
 */
data class WeekOrMonthBodyData(
    val minDate: Date?,
    //勃起总时长
    val erectionTotal: Long,
    //平均勃起时长
    val avgErectionDuration:Long,
    //评分
    val score: Float,
    //评分等级
    val scoreLevel: Int,
    //评分名称
    val scoreLevelName:String?,
    //与其他用户比较
    val compareWithUser: Float,
    val isCheck: Boolean = false,
    val showReport: Int = 0,
    val bodyDataDailyList: List<WeekOrMonthBodyDataItem>?,
)
