/*
 * Wraps each response body in a ProgressResponseBody that reports read progress to a replaceable
 * listener, and returns a response that has no body untouched.
 */
package com.mitezo.pantieskt.net

import com.mitezo.pantieskt.util.SuperSenseLogger
import okhttp3.Interceptor
import okhttp3.Response

class DownloadInterceptor(
    private var listener: ((current: Long, total: Long, done: Boolean) -> Unit)? = null
) : Interceptor {

    companion object {
        private const val TAG = "DownloadInterceptor"
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val body = response.body
        if (body == null) {
            SuperSenseLogger.debug(TAG, "body is null")
            return response
        }
        SuperSenseLogger.debug(TAG, "body is not null")
        // The listener is read once here, so a later setListener call leaves bodies that are
        // already wrapped unchanged.
        return response.newBuilder().body(
            ProgressResponseBody(body, listener)
        ).build()
    }

    fun setListener(listener: ((current: Long, total: Long, done: Boolean) -> Unit)?) {
        this.listener = listener
    }
}
