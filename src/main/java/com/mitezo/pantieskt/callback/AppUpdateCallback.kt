/*
 * Reports app initialization, app update checks and firmware update checks; both update checks
 * pass an optional UpdateAppInfo and message, which default to null.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.UpdateAppInfo

interface AppUpdateCallback {
    /**
     * app初始化后的回调
     */
    fun onInitCompleted(success: Boolean, msg: String? = null)

    /**
     * 检测app是否需要升级回调
     */
    fun onCheckAppUpdateCompleted(success: Boolean, updateInfo: UpdateAppInfo? = null, msg: String? = null)
    fun onCheckFirmwareUpdateCompleted(success: Boolean, updateInfo: UpdateAppInfo? = null, msg: String? = null)
}
