/*
 * Callback contract through which day-data loading reports back. Each method pairs a success flag
 * with optional data and an optional message, and the defaults let a failure be reported with
 * little more than success = false.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.beans.ManyDayBodyWrapper
import java.util.Date

/**
 * Results arrive in ManyDayBodyWrapper lists; isRefresh hands back the flag the request was made
 * with.
 */
interface DayDataCallback {
    /**
     * scrollDate has no default and is non-null here, unlike the load-more path, so every first
     * load must name a date to scroll to.
     */
    fun onGetDataCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, msg: String? = null, isRefresh: Boolean = false, scrollDate: Date)
    fun onGetMoreDataCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, msg: String? = null, isRefresh: Boolean = false, scrollDate: Date?)
    /**
     * Unlike the list callbacks, a score change delivers a single day's UI data.
     */
    fun onChangeToScoreCompleted(success: Boolean, data: BodyDailyUIData?= null, msg: String? = null)
    /**
     * Here the refreshed session's task id comes back, not the Date of the paging callbacks.
     */
    fun onRefreshCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, taskId: Long? = null, msg: String? = null)
}
