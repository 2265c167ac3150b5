package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.beans.ManyDayBodyWrapper
import java.util.Date

/**
 * Results arrive in ManyDayBodyWrapper lists; hasMore tells the caller whether another page can be
 * requested.
 */
interface DayDataCallback {
    fun onGetDataCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, msg: String? = null, hasMore: Boolean = false, scrollDate: Date)
    fun onGetMoreDateCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, msg: String? = null, hasMore: Boolean = false, scrollDate: Date?)
    /**
     * Unlike the list callbacks, a score change delivers a single day's UI data.
     */
    fun onChangeToScoreCompleted(success: Boolean, data: BodyDailyUIData?= null, msg: String? = null)
    /**
     * Here the timestamp is an optional epoch value, not the Date used by the paging callbacks.
     */
    fun onRefreshCompleted(success: Boolean, data: List<ManyDayBodyWrapper>? = null, timestamp: Long? = null, msg: String? = null)
}
