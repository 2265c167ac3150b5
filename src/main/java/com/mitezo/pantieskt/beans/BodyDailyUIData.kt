/*
 * Holds one day's body-data summary for display, with defaults on every field except day, so a
 * placeholder for any date can be built from the date alone.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

/**
 * scoreStatus is the only var field, and the default list is created fresh for each instance, so
 * defaulted objects never share one list.
 */
data class BodyDailyUIData(
	val day: Date,
	val id: Long = -1L,
	val startTime: Date? = null,
	val endTime: Date? = null,
	val durationTotal: Long = 0L,
	val erectionTotal: Long = 0L,
	val weightingScore: Float = 0.0f,
	val compareWithUser: Float? = 0.0f,
	val order: Int = 0,
	val total: Int = 0,
	val showReport: Int = 0,
	var scoreStatus: Int = -1,
	val weightingScoreLevel: Int = 0,
	val weightingScoreLevelName: String? = "异常",
	val questionStatus: Int = 0,
	val bodyDataDailyList: MutableList<BodyDataDailyListItem> = mutableListOf()
)
