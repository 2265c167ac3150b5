/*
 * Logs the user out. UserStore is cleared at once, then the server logout call runs in a
 * coroutine, and the view's onFinish runs on the main thread whether that call succeeds or fails.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.FinishCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MoreSettingPresenter: BasePresenter<FinishCallback>() {
    companion object {
        private val TAG = "MoreSettingPresenter"
    }

    fun logout() {
        // Cleared before the request starts, so the local logout stands even if the request fails.
        UserStore.clear()

        launch {
            try {
                NetManager.restApi.logout().dataConvert<Any?>()
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG,"", e)
            } finally {
                // This sits in finally so the view is always told to finish; errors are only
                // logged.
                withContext(Dispatchers.Main) {
                    view?.onFinish()
                }
            }
        }
    }

    override fun initData() {

    }
}
