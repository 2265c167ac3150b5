/*
 * Presenter for phone login: getAuthCode asks the server for a code for a phone number, and login
 * posts the phone and code, stores the returned tokens, unique code and sync flag, then reports to
 * the LoginCallback view. Each request runs in a coroutine launched from BasePresenter's scope,
 * and every outcome, success or exception, is delivered to the view on the main dispatcher.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.LoginResult
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.LoginCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginPresenter:BasePresenter<LoginCallback>() {

    override fun initData() {
    }

    fun getAuthCode(phone:String) {
        launch(Dispatchers.Main) {
            try {
                val baseResp = NetManager.restApi.getAuthCode(phone)
                // The converted value is discarded; success depends only on whether the call or
                // this conversion throws.
                baseResp.dataConvert<String?>()
                withContext(Dispatchers.Main){
                    // view is nullable, so with no attached view the result is silently dropped.
                    view?.onGetAuthCodeCompleted(true)
                }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG,"",e)
                withContext(Dispatchers.Main){
                    view?.onGetAuthCodeCompleted(false,e.message)
                }
            }
        }
    }

    // 请求登录接口
    fun login(telephone:String,authCode:String) {
        launch {
            try {
                val param = mutableMapOf(
                    "telephone" to telephone,
                    "authCode" to authCode)
                val body = param.toRequestBody()
                val baseResp = NetManager.restApi.login(body)
                val loginResult = baseResp.dataConvert<LoginResult>()
                loginResult.let {
                    // The tokens and unique code are stored before the view is notified, so they
                    // are already saved when onLoginCompleted runs.
                    NetManager.saveToken(it.token,it.refreshToken)
                    NetManager.setOnlyCode(it.onlyCode)

                    UserStore.setSyncEnabled(it.isNewUser)
                    withContext(Dispatchers.Main){
                        view?.onLoginCompleted(true,it.isNewUser)
                    }
                }
            }catch (e:Exception){
                SuperSenseLogger.recordErrorWithException(TAG,"",e)
                withContext(Dispatchers.Main){
                    // On failure isNewUser is reported as false, and the exception message, which
                    // may be null, is passed along.
                    view?.onLoginCompleted(false,false,e.message)
                }

            }
        }
    }

    companion object{
        val TAG = "LoginPresenter"
    }
}
