/*
 * Connects a UserDataView to the cached user record and the server's user update. refreshUserInfo
 * answers from the UserStore cache alone. updateUserInfo sends birthday, weight and height in a
 * coroutine. It copies them into the cached UserInfo only once the request and response conversion
 * succeed, and reports to the view on the main dispatcher.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.UserDataView
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UserDataPresenter : BasePresenter<UserDataView>() {
    companion object {
        val TAG = "UserDataPresenter"
    }

    fun refreshUserInfo() {
        if (UserStore.getUserInfo() == null) {
            view?.onGetUserInfoSuccess(false, null, "初始化失败")
        } else {
            view?.onGetUserInfoSuccess(true, UserStore.getUserInfo())
        }
    }

    fun updateUserInfo(birthday: String, height: Int, weight: Float) {
        launch {
            val params = mutableMapOf<String, Any>()
            // Dots become hyphens, so "1990.05.12" is sent as "1990-05-12"; the cache gets the
            // same form.
            params["birthday"] = birthday.replace(".", "-")
            params["bodyWeight"] = weight
            params["userHeight"] = height
            try {
                val resp =
                    NetManager.restApi.updateUserInfo(
                        params.toRequestBody()
                    )
                // Any exception here or from the request skips the cache writes and goes to the
                // catch.
                resp.dataConvert()
                UserStore.getUserInfo()?.birthday = birthday.replace(".", "-")
                UserStore.getUserInfo()?.bodyWeight = weight
                // Int height is cached as Float: 170 becomes 170.0.
                UserStore.getUserInfo()?.userHeight = height.toFloat()
                withContext(Dispatchers.Main) {
                    view?.onUpdateCompleted(true)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordErrorWithException(TAG, "", e)
                withContext(Dispatchers.Main) {
                    view?.onUpdateCompleted(false, e.message)
                }
            }
        }
    }

    override fun initData() {

    }
}
