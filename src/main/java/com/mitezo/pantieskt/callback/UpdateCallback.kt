/*
 * Reports app update data and a firmware check, each with an optional UpdateAppInfo and message.
 */
package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.UpdateAppInfo

interface UpdateCallback {
    fun onGetDataCompleted(success: Boolean, info: UpdateAppInfo? = null, msg: String? = null)

    fun onCheckFirmwareCompleted(success: Boolean, info: UpdateAppInfo? = null, msg: String? = null)
}
