/*
 * Fetches body data for a start and end date and hands it to a WeekDataCallback view. Empty dates
 * are rejected on the caller's thread before any coroutine starts. Otherwise the request runs on
 * Dispatchers.IO, and the data or the error message is delivered on the main thread. The job field
 * tracks the latest request so that cancelJob can stop it.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.WeekDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ViewByWeekPresenter: BasePresenter<WeekDataCallback>() {
    companion object { val TAG = "ViewByWeekPresenter" }
    private var job: Job? = null
    override fun initData() {

    }

    fun cancelJob() {
        job?.cancel()
    }

    fun getWeekData(startDate: String, endDate: String) {
        if (startDate.isEmpty()) {
            view?.onGetWeekDataCompleted(false, null,
                "起始时间有误：$startDate")
            return
        }
        if (endDate.isEmpty()) {
            view?.onGetWeekDataCompleted(false, null,
                "结束时间有误：$endDate")
            return
        }
        // A new call replaces job without cancelling the previous request, so an older request can
        // still finish and report.
        job = launch(Dispatchers.IO) {
            try {
                val response = NetManager.restApi
                    .getWeekBodyData("$startDate,$endDate")
                val bodyData = response.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onGetWeekDataCompleted(true, bodyData)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onGetWeekDataCompleted(false, null,
                        e.message)
                }
            }
            // Clears job only if it still points at this coroutine, so a newer request started
            // meanwhile stays cancellable.
            if (job == coroutineContext[Job]) job = null
        }
    }
}
