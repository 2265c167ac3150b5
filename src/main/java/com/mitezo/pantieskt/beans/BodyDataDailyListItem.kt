/*
 * One timed entry in a day's list; scoreLevel defaults to 0.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class BodyDataDailyListItem(
	val startTime: Date?,
	val score: Float,
	val duration: Long,
	val erectionStatus: Int,
	val scoreLevel: Int = 0
)
