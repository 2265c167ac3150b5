package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * @param scoreLevel 评分等级
 */
data class WeekOrMonthBodyDataItem(
    val day: Date?,
    val duration: Long,
    val erectionDuration:Long,
    val status: Int,
    val scoreLevel:Int,
    val scoreLevelName:String? = "未监测"
)
