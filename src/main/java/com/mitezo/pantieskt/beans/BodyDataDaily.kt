/*
 * Holds one day's body-data record together with its per-entry list of timed items, with fields
 * matching BodyDailyUIData.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * dayStr and bodyDataDailyList come after defaulted fields and have no defaults, so callers must
 * use named arguments to skip those defaults.
 */
data class BodyDataDaily(
	val id: Long,
	val totalDuration: Long,
	val startTime: Date?,
	val endTime: Date?,
	val durationTotal: Long,
	val erectionTotal: Long,
	val times: Int,
	var showScore: Boolean,
	var showReport: Int,
	val compareWithUser: Float,
	var scoreStatus: Int = -1,
	val weightingScore: Float = 0f,
	val weightingScoreLevel: Int = 2,
	val weightingScoreLevelName: String? = "良好",
	val questionStatus: Int = 0,
	val dayStr: String?,
	val bodyDataDailyList: MutableList<BodyDataDailyListItem>
)
