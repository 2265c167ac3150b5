package com.mitezo.pantieskt.beans

import java.io.Serializable

/**
 * app更新信息实体类
 */
data class UpdateAppInfo(
    var id: Long?,
    var versionName:String?,
    var appVersion: String?,
    var md5: String?,
    var fileUrl: String?,
    var details: String?,
    var isForced: Boolean?=false
):Serializable
