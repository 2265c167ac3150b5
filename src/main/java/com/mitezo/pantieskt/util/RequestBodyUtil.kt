/*
 * Serialises with a new Gson on each call; Gson's defaults leave out map entries whose value is
 * null.
 */
package com.mitezo.pantieskt.util

import com.google.gson.Gson
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 将参数Map转为JSON请求体
 */
fun Map<String, *>.toRequestBody(): RequestBody {
    return Gson().toJson(this).toRequestBody("application/json; charset=utf-8".toMediaType())
}
