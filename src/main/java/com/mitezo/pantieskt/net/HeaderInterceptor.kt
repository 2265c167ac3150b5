/*
 * Adds client headers to every outgoing request before it proceeds. These are the version name,
 * the current token from NetManager as Authorization, a user agent, the platform, and a channel
 * that is read once from CommonUtil.
 */
package com.mitezo.pantieskt.net

import android.content.Context
import android.os.Build
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import okhttp3.Interceptor
import okhttp3.Response

class HeaderInterceptor(private val appContext: Context) : Interceptor {

    private val channel by lazy { CommonUtil.getChannel(appContext) }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
        val versionName = CommonUtil.getVersionName(appContext)
        if (versionName != null) {
            newRequest.header("VersionCode", versionName)
        }
        val token = NetManager.getToken()
        // Authorization is always sent, with an empty string when no token is stored.
        newRequest.header("Authorization", token ?: "")
        // The parts are joined by "||". With release 13 and model M the value is android 13||M,
        // and ||code is appended when NetManager has a code.
        var userAgent = "android ${Build.VERSION.RELEASE}||${Build.MODEL}"
        val onlyCode = NetManager.getOnlyCode()
        if (onlyCode != null) {
            userAgent += "||${onlyCode}"
        }
        newRequest.header("Ua", userAgent)
        newRequest.header("Platform", "android")
        newRequest.header("Channel", channel)

        val finalRequest = newRequest.build()
        SuperSenseLogger.debug("HeaderInterceptor", finalRequest.url.toUrl().toString())
        return chain.proceed(finalRequest)
    }
}
