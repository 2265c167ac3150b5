/*
 * Unwraps a BaseResp into its data and turns any code other than 200 into a BusinessException, so
 * callers handle every failure in one place.
 */
@file:JvmName("BaseRespKt")

package com.mitezo.pantieskt.beans

import android.text.TextUtils
import com.mitezo.pantieskt.BusinessException

/**
 * data成员异常处理(抛出BusinessException统一处理)
 */
fun <T> BaseResp<out T>.dataConvert(): T {
    return if (code == 200)
        data
    else {
        // A non-empty server message takes precedence. Only an empty one falls back to the text
        // for its code, so 401 gives the login-expired text and 418 the unknown-error text.
        if (TextUtils.isEmpty(message)) {
            val msg = when (code) {
                401 -> "暂未登录或token已经过期"
                403 -> "没有相关权限"
                404 -> "参数检验失败"
                500 -> "操作失败,服务器问题"
                502 -> "用户不存在"
                503 -> "账号或密码错误"
                else -> "未知错误"
            }
            throw BusinessException(msg)
        } else {
            throw BusinessException(message)
        }
    }
}
