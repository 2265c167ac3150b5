/*
 * Drives a two-step account cancellation: getVerifyCode asks the server to send a code, then
 * cancelAccount submits that code. Each request runs in a coroutine launched from the presenter
 * and logs any exception. The outcome is then reported to the attached view on the main thread.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.AccountCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CancelAccountPresenter: BasePresenter<AccountCallback>() {
    override fun initData() {}

    fun cancelAccount(verifyCode: String) {
        launch {
            try {
                val responseJson = NetManager.restApi.cancelAccount(verifyCode)
                // Success means both the request and this conversion returned without throwing;
                // the converted data is discarded.
                responseJson.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onCancelAccountCompleted(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException("CancelAccountPresenter", e)
                withContext(Dispatchers.Main) {
                    // e.message can be null, so the view may receive no error text.
                    view?.onCancelAccountCompleted(false, e.message)
                }
            }
        }
    }

    fun getVerifyCode() {
        launch {
            try {
                val responseJson = NetManager.restApi.sendCancelCode()
                responseJson.dataConvert()
                withContext(Dispatchers.Main) {
                    view?.onGetVerifyCodeCompleted(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException("CancelAccountPresenter", e)
                withContext(Dispatchers.Main) {
                    // Unlike cancelAccount, the view gets a fixed message here instead of the
                    // exception text.
                    view?.onGetVerifyCodeCompleted(false, "获取验证码失败")
                }
            }
        }
    }
}
