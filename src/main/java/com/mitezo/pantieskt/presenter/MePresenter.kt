/*
 * Presenter that fetches the current user's profile, caches it in UserStore, and reports the
 * outcome to its UserInfoCallback view on the main dispatcher.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.UserInfoCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MePresenter:BasePresenter<UserInfoCallback>()  {
    override fun initData() {

    }

    fun getUserInfo() {
        launch {
            try {
                val baseResp = NetManager.restApi.getUserInfo()
                val userInfo = baseResp.dataConvert<UserInfo>()
                userInfo.let {
                    // The profile is cached before the view is called, so code reading UserStore
                    // from the callback sees the new data.
                    UserStore.setUserInfo(it)
                    withContext(Dispatchers.Main){
                        view?.onGetUserInfoSuccess(true,it)
                    }
                }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG,"",e)
                withContext(Dispatchers.Main){
                    // Failures pass a null user and the exception message, after the exception is
                    // logged with an empty message.
                    view?.onGetUserInfoSuccess(false,null,e.message)
                }

            }
        }
    }

    companion object{
        val TAG = "MePresenter"
    }
}
