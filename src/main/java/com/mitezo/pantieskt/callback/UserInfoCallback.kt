/*
 * Delivers user info, which defaults to null, with a success flag and message.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.UserInfo

interface UserInfoCallback {
    /**
     * 获取到用户信息的回调
     */
    fun onGetUserInfoSuccess(success: Boolean, userInfo: UserInfo? = null, msg: String? = null)
}
