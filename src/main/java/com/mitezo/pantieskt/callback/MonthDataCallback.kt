package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.WeekOrMonthBodyData

interface MonthDataCallback {
    /**
     * weekData is non-null even when success is false, so implementers always receive an object.
     */
    fun onGetMonthDataCompleted(success: Boolean, weekData: WeekOrMonthBodyData, msg: String? = null)
}
