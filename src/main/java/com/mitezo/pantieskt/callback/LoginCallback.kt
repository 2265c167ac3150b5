/*
 * Reports the auth code request and the login result; isFirstLogin defaults to false.
 */
package com.mitezo.pantieskt.callback

interface LoginCallback {
    /**
     * 获取验证码完成的回调
     */
    fun onGetAuthCodeCompleted(success: Boolean, msg: String? = null)
    fun onLoginCompleted(success: Boolean, isFirstLogin: Boolean = false, msg: String? = null)

}
