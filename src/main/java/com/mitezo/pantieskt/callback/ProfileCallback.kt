/*
 * Reports whether updating the nickname and the avatar succeeded, each with an optional message.
 */
package com.mitezo.pantieskt.callback

interface ProfileCallback {

    /**
     * 更新昵称的回调
     */
    fun onUpdateUserNameCompleted(success: Boolean, msg: String? = null)

    /**
     * 更新头像的回调
     */
    fun onUpdateAvatarCompleted(success: Boolean, msg: String? = null)

}
