/*
 * Loads one month of body data for a date string on an IO coroutine. The result goes to the view
 * on the main thread, or failure with the exception message. The latest request's Job is kept so
 * the caller can cancel it.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.WeekOrMonthBodyData
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.MonthDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewByMonthPresenter : BasePresenter<MonthDataCallback>() {
    companion object {
        val TAG = "ViewByMonthPresenter"
    }

    /**
     * Only the most recently launched request is held here, so an earlier one still running is not
     * cancelled when replaced.
     */
    private var job: Job? = null

    fun cancelJob() {
        job?.cancel()
    }

    fun getMonthData(date: String) {
        // An empty date skips the network and reports failure at once, on the caller's thread,
        // with the date in the message.
        if (date.isEmpty()) {
            view?.onGetMonthDataCompleted(false, null, "时间有误：${date}")
        } else {
            job = launch(Dispatchers.IO) {
                try {
                    val resp = NetManager.restApi.getMonthBodyData(date)
                    val data = resp.dataConvert<WeekOrMonthBodyData>()
                    withContext(Dispatchers.Main) {
                        view?.onGetMonthDataCompleted(true, data)
                    }
                } catch (e: Exception) {
                    SuperSenseLogger.recordErrorWithException(TAG, "", e)
                    withContext(Dispatchers.Main) {
                        view?.onGetMonthDataCompleted(false, null, e.message)
                    }
                }
                // Clears the handle once the request and its callback have finished, unless a newer
                // request has taken it.
                if (job == coroutineContext[Job]) job = null
            }
        }
    }

    override fun initData() {
    }
}
