/*
 * Fetches app update details and firmware update details from the server, each on an IO coroutine
 * in the presenter's scope. Each response goes through dataConvert into UpdateAppInfo and reaches
 * the attached view on the main thread. Success passes true with the info; any failure is logged
 * and passes false with the exception message. Results go to whichever view is set when they
 * arrive, and none is delivered if it was cleared.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.UpdateCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdatePresenter : BasePresenter<UpdateCallback>() {
    companion object {
        val TAG = "AppUpdatePresenter"
    }

    override fun initData() {
        // A failed request and a failed conversion both land in the catch below, so the view still
        // hears back.
        launch(Dispatchers.IO) {
            try {
                val resp = NetManager.restApi.getAppUpgradeInfo()
                val updateAppInfo = resp.dataConvert<UpdateAppInfo>()
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(true, updateAppInfo)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(false, msg = e.message)
                }
            }
        }
    }

    fun checkFirmwareUpdate(firmwareVersion: String, hardwareVersion: String) {
        launch(Dispatchers.IO) {
            try {
                // linkedMapOf iterates in insertion order, firmwareVersion then hardwareVersion,
                // as toRequestBody builds the request body from it.
                val params = linkedMapOf(
                    Pair("firmwareVersion", firmwareVersion),
                    Pair("hardwareVersion", hardwareVersion)
                )

                val requestBody = params.toRequestBody()
                val resp = NetManager.restApi.getAppFirmwareInfo(requestBody)
                val updateAppInfo = resp.dataConvert<UpdateAppInfo>()
                withContext(Dispatchers.Main) {
                    view?.onCheckFirmwareCompleted(true, updateAppInfo)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onCheckFirmwareCompleted(false, msg = e.message)
                }
            }
        }
    }
}
