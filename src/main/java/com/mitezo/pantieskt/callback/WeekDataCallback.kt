package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.WeekOrMonthBodyData

interface WeekDataCallback {
    /**
     * weekData is null on failure; msg carries any message text.
     */
    fun onGetWeekDataCompleted(success: Boolean, weekData: WeekOrMonthBodyData?, msg: String? = null)
}
