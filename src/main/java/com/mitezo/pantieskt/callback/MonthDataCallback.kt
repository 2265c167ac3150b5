package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.WeekOrMonthBodyData

interface MonthDataCallback {
    /**
     * monthData is null when success is false.
     */
    fun onGetMonthDataCompleted(success: Boolean, monthData: WeekOrMonthBodyData?, msg: String? = null)
}
