/*
 * Fetches a report URL keyed to the last day of the current month and passes it to the attached
 * view. getLink moves today's date to month end with getLastDayOfMonth and sends the request with
 * type 1 instead of the daily presenter's 2. It reports success or failure to the view on the main
 * dispatcher, logging any Exception first. initData does nothing.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.ReportData
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.FetchDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportViewByMonthPresenter : BasePresenter<FetchDataCallback>() {
    companion object {
        val tag = "ReportViewByMonthPresenter"
    }

    /**
     * Only the day field changes, so the year, month and time of day stay as given.
     * getActualMaximum accounts for month length and leap years: a February date in a leap year
     * becomes the 29th, and an April date becomes the 30th.
     */
    private fun getLastDayOfMonth(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        return calendar.time
    }

    fun getLink() {
        launch(Dispatchers.IO) {
            try {
                val map = mutableMapOf<String, Any>()
                val date = getLastDayOfMonth(CommonUtil.parseToday())

                map["nowDate"] = CommonUtil.formatDate(date)
                map["type"] = 1
                map["recently"] = 1
                val response = NetManager.restApi.getReportUrl(map.toRequestBody())
                val data = response.dataConvert<ReportData>()
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(true, data.reportUrl)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(tag, e)
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(false, null, e.message)
                }
            }

        }
    }
    override fun initData() {

    }

}
