/*
 * Immutable data class for one list entry, holding its dates, totals, scores, levels, flags and an
 * optional nested list of daily items.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * scoreStatus defaults to -1 and bodyDataDailyList to an empty list, but callers may still pass
 * null for the list.
 */
data class BodyDataListItem(
    val id:Long,
    val startTime: Date?,
    val endTime: Date?,
   val durationTotal:Long,
   val erectionTotal:Long,
   val score:Float,
   val weightingScore:Float,
   val compareWithUser:Float,
   val scoreLevel:Int,
   val scoreLevelName:String?,
   val scoreStatus:Int = -1,
   val weightingScoreLevel:Int,
   val weightingScoreLevelName:String?,
   val questionStatus:Int,
   val showReport:Int,
   val bodyDataDailyList:List<BodyDataDailyListItem>?= ArrayList()
)
