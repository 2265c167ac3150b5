/*
 * Receives UserDataPresenter's user info lookup and the outcome of its profile update.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.UserInfo

interface UserDataView {
    fun onGetUserInfoSuccess(success: Boolean, userInfo: UserInfo? = null, msg: String? = null)
    fun onUpdateCompleted(success: Boolean,  msg: String? = null)
}
