/*
 * Reports a start-record upload, an upload, whether a sleep record exists (haveRecord defaults to
 * false), and the last upload time as an optional Date.
 */
package com.mitezo.pantieskt.callback

import java.util.Date

interface UploadCallback {
    fun onUploadStartRecordResult(success: Boolean, msg: String? = null)

    fun onUploadCompleted(success: Boolean, msg: String? = null)

    fun onCheckSleepTimeCompleted(
        success: Boolean,
        haveRecord: Boolean = false,
        msg: String? = null,
    )

    /**
     * 获取上次上传的时间
     */
    fun onQueryLastRecordTimeCompleted(
        success: Boolean,
        date: Date? = null,
        msg: String? = null,
    )
}
