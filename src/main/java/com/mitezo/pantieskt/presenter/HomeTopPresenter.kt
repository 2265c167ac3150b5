/*
 * Presenter that runs the home screen's sleep-recording REST calls and reports each outcome to the
 * attached UploadCallback view on the main dispatcher. The query, report and reset methods all
 * post to addStartReportDate with a different operationType and store the returned startTime and
 * startTimeId in UserStore. uploadData then reads that startTimeId, so one of the query or report
 * calls must have succeeded first. Errors are caught, logged, and passed to the view as a failure
 * with the exception message, except in the reset path.
 */
package com.mitezo.pantieskt.presenter

import com.google.gson.Gson
import com.mitezo.pantieskt.beans.CheckDateResult
import com.mitezo.pantieskt.beans.StartRecordResult
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.UploadCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A null view is tolerated everywhere through view?, so results that arrive after detaching are
 * silently dropped.
 */
class HomeTopPresenter : BasePresenter<UploadCallback>() {
    override fun initData() {

    }

    /**
     * 核对睡眠时间
     */
    fun checkSleepTime() {
        launch(Dispatchers.IO) {
            try {
                val response = NetManager.restApi.checkDate(
                    CommonUtil.formatTime(Date(System.currentTimeMillis()))
                )
                val result = response.dataConvert<CheckDateResult>()
                withContext(Dispatchers.Main) {
                    // The first argument only means the request succeeded; whether the current
                    // time is acceptable is carried separately by isValidRange.
                    view?.onCheckSleepTimeCompleted(true, result.isValidRange)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(tag, "", e)
                withContext(Dispatchers.Main) {
                    view?.onCheckSleepTimeCompleted(false, false, e.message)
                }
            }
        }
    }

    /**
     * 请求上次上报时间时间
     */
    fun queryLastRecordTime(mac: String?) {
        // A null mac fails immediately on the calling thread, without starting a coroutine.
        if (mac == null) {
            view?.onQueryLastRecordTimeCompleted(false, null, "状态错误")
            return
        }
        launch(Dispatchers.IO) {
            try {
                // Without a priority device this counts as success with a null date, and no
                // request is sent.
                if (UserStore.priorityDevice == null) {
                    withContext(Dispatchers.Main) {
                        view?.onQueryLastRecordTimeCompleted(true, null)
                    }
                    return@launch
                }
                val paramsMap: MutableMap<String, Any?> = mutableMapOf()
                paramsMap["macAddress"] = mac
                // operationType 2 is the value this query path sends; the report path sends 0 and
                // the reset path sends 3, all to the same endpoint.
                paramsMap["operationType"] = 2
                val response = NetManager.restApi.addStartReportDate(paramsMap.toRequestBody())
                val dataResult: StartRecordResult = response.dataConvert()
                // Both values are kept because uploadData later requires startTimeId to be
                // non-null.
                UserStore.lastDate = dataResult.startTime
                UserStore.startTimeId = dataResult.startTimeId
                withContext(Dispatchers.Main) {
                    view?.onQueryLastRecordTimeCompleted(true, UserStore.lastDate)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(tag, "", e)
                withContext(Dispatchers.Main) {
                    view?.onQueryLastRecordTimeCompleted(false, null, e.message)
                }
            }
        }
    }

    /**
     * 上传开始记录时间
     *
     * @param startTime 开始记录时间
     */
    fun reportStartRecordTime(startTime: String) {
        launch(Dispatchers.IO) {
            try {
                val params = mutableMapOf<String, Any?>()
                params["startTime"] = startTime
                // If no priority device is set, the !! throws inside the try, so the view receives
                // onUploadStartRecordResult(false, message).
                params["macAddress"] = UserStore.priorityDevice!!.macAddress
                params["operationType"] = 0
                SuperSenseLogger.debug(tag, "json data: ${Gson().toJson(params)}")
                val response = NetManager.restApi.addStartReportDate(params.toRequestBody())
                val dataResult: StartRecordResult = response.dataConvert()
                UserStore.lastDate = dataResult.startTime
                UserStore.startTimeId = dataResult.startTimeId
                withContext(Dispatchers.Main) {
                    view?.onUploadStartRecordResult(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(tag, "", e)
                withContext(Dispatchers.Main) {
                    view?.onUploadStartRecordResult(false, e.message)
                }
            }
        }
    }

    /**
     * 清除时间
     */
    fun resetStartRecordTime() {
        // Unlike the other calls, reset never notifies the view; on failure the error is only
        // logged and UserStore keeps its previous values.
        launch(Dispatchers.IO) {
            try {
                val params = mutableMapOf<String, Any?>()
                params["macAddress"] = UserStore.priorityDevice!!.macAddress
                params["operationType"] = 3
                SuperSenseLogger.debug(tag, "json data: ${Gson().toJson(params)}")

                val response = NetManager.restApi.addStartReportDate(params.toRequestBody())
                val dataResult: StartRecordResult = response.dataConvert()
                UserStore.lastDate = dataResult.startTime
                UserStore.startTimeId = dataResult.startTimeId
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(tag, "", e)

            }
        }
    }

    /**
     * 请求上传数据
     */
    fun uploadData(
        firmwareVersion: String?,
        hardwareVersion: String?,
        bodyDataStr: String,
        endTime: String
    ) {
        // This check runs synchronously before launching, so a missing startTimeId fails fast with
        // a fixed message.
        if (UserStore.startTimeId == null) {
            SuperSenseLogger.recordError(TAG, "startTimeId is empty")
            view?.onUploadCompleted(false, "程序状态异常")
            return
        }
        // No dispatcher is passed here, so the body runs in the presenter's own coroutine context
        // rather than Dispatchers.IO.
        launch {
            val paramsMap: MutableMap<String, Any?> = mutableMapOf()
            // Null versions are left out of the body entirely, not sent as JSON null.
            if (firmwareVersion != null) {
                paramsMap["firmwareVersion"] = firmwareVersion
            }
            if (hardwareVersion != null) {
                paramsMap["hardwareVersion"] = hardwareVersion
            }
            // startTimeId is read again when the coroutine runs; if it was cleared after the
            // guard, 0 is sent instead.
            paramsMap["startTimeId"] = UserStore.startTimeId ?: 0
            paramsMap["bodyDataStr"] = bodyDataStr
            paramsMap["endTime"] = endTime

            SuperSenseLogger.debug(tag, "json data: ${Gson().toJson(paramsMap)}")
            try {
                val response = NetManager.restApi.addReportData(paramsMap.toRequestBody())

                // The converted value is discarded; the call is made so that any exception it
                // raises goes to the failure callback.
                response.dataConvert<Any>()
                withContext(Dispatchers.Main) {
                    view?.onUploadCompleted(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(tag, "", e)
                withContext(Dispatchers.Main) {
                    view?.onUploadCompleted(false, e.message)
                }
            }
        }
    }

    companion object {
        private const val TAG = "HomeTopPresenter"

        /**
         * Exposes the private TAG so the instance methods can log under the same name.
         */
        val tag: String
            get() = TAG
    }
}
