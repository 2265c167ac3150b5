/*
 * Fetches a weekly report link in the background and hands it to the attached view on the main
 * thread. getLink sends a request dated at the end of the current Monday-based week. It converts
 * the response and reports success with the URL, or failure with the exception message after
 * logging it.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.LoadDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportViewByWeekPresenter: BasePresenter<LoadDataCallback>() {
  companion object {
    val tag get() = TAG
    private const val TAG = "ReportViewByWeekPresenter"
  }

  fun getLink() {
    launch(Dispatchers.IO) {
      try {
        val params = linkedMapOf<String, Any>()
        // The date sent is the Sunday that closes the current week, not today, and it keeps the
        // current time of day.
        params["nowDate"] = CommonUtil.formatDate(CommonUtil.getCurrentDate().calcWeekEnd)
        params["type"] = 0
        params["recently"] = 1

        val info = NetManager.restApi.getReportUrl(params.toRequestBody()).dataConvert()
        withContext(Dispatchers.Main) {
          view?.onGetDataCompleted(true, info.reportUrl)
        }
      } catch (e: Exception) {
        SuperSenseLogger.recordException(tag, e)
        withContext(Dispatchers.Main) {
          view?.onGetDataCompleted(false, null, e.message)
        }
      }
    }
  }

  // Last day of the week containing this date, with weeks starting on Monday
  private val Date.calcWeekEnd: Date get() {
    val calendar = Calendar.getInstance()
    calendar.firstDayOfWeek = Calendar.MONDAY
    calendar.time = this
    // Moves back to the Monday of the same week: for Wednesday the 10th this gives Monday the 8th,
    // and adding 6 days then reaches Sunday the 14th.
    calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
    calendar.add(Calendar.DAY_OF_MONTH, 6)
    return calendar.time
  }

  override fun initData() {
  }
}
