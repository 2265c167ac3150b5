/*
 * Fetches a report URL for today's date on a coroutine using Dispatchers.IO and passes it to the
 * attached view on the main dispatcher. getLink builds a request map, sends it through
 * NetManager.restApi.getReportUrl, converts the response to ReportData and reports success with
 * its reportUrl. Any Exception along the way is logged and reported to the view as a failure with
 * its message. initData does nothing.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.ReportData
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.ReadDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReportViewByDayPresenter : BasePresenter<ReadDataCallback>() {
    companion object {
        val tag = "ReportViewByDayPresenter"
    }

    fun getLink() {
        launch(Dispatchers.IO) {
            try {
                val map = mutableMapOf<String, Any>()
                map["nowDate"] = CommonUtil.formatDate(CommonUtil.parseToday())
                map["type"] = 2
                map["recently"] = 1
                val response = NetManager.restApi.getReportUrl(map.toRequestBody())
                val data = response.dataConvert<ReportData>()
                withContext(Dispatchers.Main) {
                    // view is nullable, so if no view is attached the result is dropped without
                    // any callback.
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
