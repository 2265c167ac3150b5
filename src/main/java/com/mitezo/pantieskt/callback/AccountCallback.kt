/*
 * Reports whether a verification-code request and an account cancellation succeeded.
 */
package com.mitezo.pantieskt.callback

interface AccountCallback {


    fun onGetVerifyCodeCompleted(success: Boolean, msg: String? = null)

    /**
     * 注销状态返回
     */
    fun onCancelAccountCompleted(success: Boolean, msg: String? = null)



}
