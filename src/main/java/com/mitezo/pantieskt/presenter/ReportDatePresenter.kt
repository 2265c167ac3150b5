/*
 * Works out a report end date from date and type, then fetches a report link on the IO dispatcher
 * and passes it to the attached view. requestLink reads date, type and taskId when it runs, so
 * callers set those fields first. Both success and failure reach the view through
 * onGetDataCompleted on the main dispatcher.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.TextDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.Date

class ReportDatePresenter : BasePresenter<TextDataCallback>() {

    companion object {
        val TAG = "ReportDatePresenter"
    }

    var date: Date? = null
    var type: Int = 0
    var taskId: Long? = null

    // Last day of the week containing the date, with weeks starting on Monday
    private fun calcWeekEnd(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.firstDayOfWeek = Calendar.MONDAY
        calendar.time = date
        // With Monday as the first day, this moves back to that week's Monday, and adding 6 then
        // gives Sunday; for example, a Wednesday becomes the following Sunday.
        calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
        calendar.add(Calendar.DATE, 6)
        return calendar.time
    }

    // Last day of the month containing the date
    private fun calcMonthEnd(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // The time of day is kept, and any day in February of a leap year becomes the 29th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
        return calendar.time
    }

    override fun initData() {

    }

    fun requestLink() {
        // Checked before launching, so a missing date is reported at once and no network call is
        // made.
        if (date == null) {
            SuperSenseLogger.recordError(TAG, "date is null")
            view?.onGetDataCompleted(false, null, "date is null")
            return
        }
        launch(Dispatchers.IO) {
            // Read again inside the coroutine because the field may change in the meantime; if it
            // was cleared, the coroutine ends without notifying the view.
            val currentDate = date ?: return@launch
            val nowDate: Date = when (type) {
                0 -> calcWeekEnd(currentDate)
                1 -> calcMonthEnd(currentDate)
                else -> currentDate
            }
            val paramMap = mutableMapOf<String, Any>()
            paramMap["nowDate"] = CommonUtil.formatDate(nowDate)
            paramMap["type"] = type
            paramMap["recently"] = 0
            // taskId is sent only when it is set.
            taskId?.let {
                paramMap["taskId"] = it
            }
            try {
                val requestBody = paramMap.toRequestBody()
                val rsp = NetManager.restApi.getReportUrl(requestBody)
                val reportData = rsp.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(true, reportData.reportUrl)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(false, null, e.message)
                }
            }
        }
    }
}
