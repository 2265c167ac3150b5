/*
 * Immutable summary holding a total duration, a score, start and end times as strings, a count and
 * nullable per-date items.
 */
package com.mitezo.pantieskt.beans

data class BodyDataRang(
    val totalDuration:Long,
    val score: Float,
    val startTime: String?,
    val endTime:String?,
    val times: Int,
    val compareWithUser: Float,
    val bodyDataRangeList:List<BodyDataRangItem>?
)
