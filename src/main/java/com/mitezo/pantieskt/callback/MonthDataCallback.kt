package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.WeekOrMonthBodyData

interface MonthDataCallback {
    /**
     * weekData is null when success is false.
     */
    fun onGetMonthDataCompleted(success: Boolean, weekData: WeekOrMonthBodyData?, msg: String? = null)
}
