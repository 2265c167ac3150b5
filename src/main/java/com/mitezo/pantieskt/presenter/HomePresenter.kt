/*
 * Runs two network requests in coroutines started by the base presenter and reports each outcome
 * to the view on the main thread. Each method sends its request and converts the response, then
 * calls the view's completion callback with true, or logs the exception and calls it with false
 * and the exception message; a null view drops the result.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.BodyDataCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import java.util.Date
import java.util.LinkedHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomePresenter : BasePresenter<BodyDataCallback>() {

    /**
     * Asks the server to show the score for the given task, sending taskId as a JSON-style body.
     */
    fun changeToScore(taskId:Long){
        launch {
            try {
                val params = LinkedHashMap<String, Any>()
                params["taskId"] = taskId
                var resp = NetManager.restApi.showScore(
                    body = params.toRequestBody()
                )
                // The converted value is unused, so success means only that the request and
                // conversion threw nothing.
                resp.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onChangeToScoreCompleted(true, taskId)
                }
            }catch (e:Exception){
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onChangeToScoreCompleted(false, msg = e.message)
                }
            }

        }
    }

    /**
     * 获取日常检测数据
     */
    fun getBodyData(){
        launch {
            // Uses today's date, formatted by CommonUtil, as the query date.
            val date = CommonUtil.formatDate(Date())
            try {
                val resp = NetManager.restApi.getDailyBodyData(
                    date = date
                )
                val data = resp.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onGetBodyDailyDataCompleted(true, list = data)
                }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onGetBodyDailyDataCompleted(false, null, e.message)
                }
            }

        }
    }

    /**
     * 伴随对象
     */
    companion object{
        /**
         * Log tag used by both error paths.
         */
        val TAG = "HomePresenter"
    }

    override fun initData() {
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
