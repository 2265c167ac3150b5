/*
 * Watches for responses whose JSON code is 401 and then refreshes the token once across threads.
 * The first thread to take the lock calls refreshToken synchronously, stores the new tokens and
 * replays its request. Other threads block until the lock is free, then replay with whatever token
 * NetManager returns. A failed or impossible refresh logs out through CommonUtil and returns the
 * original response. Bodies are read from a cloned buffer, so the response passed on still has its
 * full content.
 */
package com.mitezo.pantieskt.net

import com.google.gson.Gson
import com.mitezo.pantieskt.beans.BaseResp
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import okhttp3.Interceptor
import okhttp3.Response
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

class TokenInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        val responseBody = response.body
        if (responseBody != null) {
            try {
                val source = responseBody.source()
                // Buffers the whole body, and cloning the buffer below leaves the bytes for the
                // caller to read.
                source.request(Long.MAX_VALUE)
                val buffer = source.buffer
                val contentType = responseBody.contentType()
                val charset = contentType?.charset(Charsets.UTF_8)
                if (contentType != null && charset == null) {
                    throw NullPointerException()
                }
                val bodyString = buffer.clone().readString((charset ?: Charsets.UTF_8))
                val resp = try {
                    // A body that does not parse as BaseResp JSON yields null and is returned
                    // unchanged.
                    Gson().fromJson(bodyString, BaseResp::class.java)
                } catch (e: Exception) {
                    null
                }
                if (resp != null) {
                    // A 401 on the refresh call itself (its thread holds the lock) is returned as is.
                    if (resp.code == 401 && !refreshLock.isHeldByCurrentThread) {  //token 过期
                        // tryLock picks a single refresher without waiting.
                        if (refreshLock.tryLock()) {
                            SuperSenseLogger.debug(TAG, "refresh token thread holds the lock")
                            try {
                                val refreshToken = NetManager.getRefreshToken()
                                if (refreshToken != null) {
                                    val tokenValue = LinkedHashMap<String, Any>()
                                    tokenValue["refreshToken"] = refreshToken
                                    // execute blocks this thread until the refresh finishes, while
                                    // other 401 callers wait on the lock.
                                    val refreshResp = NetManager.restApi.refreshToken(
                                        tokenValue.toRequestBody()
                                    ).execute().body()
                                    if (refreshResp != null && refreshResp.code == 200) {
                                        NetManager.saveToken(
                                            refreshResp.data.token,
                                            refreshResp.data.refreshToken
                                        )
                                        SuperSenseLogger.debug(TAG, "refresh token completed")
                                        val request = chain.request().newBuilder()
                                        request.header("Authorization", NetManager.getToken() ?: "")
                                        // The chain still holds the request built by
                                        // HeaderInterceptor, so only Authorization changes in the
                                        // replay.
                                        return chain.proceed(request.build())
                                    } else {
                                        SuperSenseLogger.debug(
                                            TAG,
                                            "refresh token fail, code: ${refreshResp?.code}"
                                        )
                                        CommonUtil.logout()
                                    }
                                } else {
                                    CommonUtil.logout()
                                }
                            } catch (e: Exception) {
                                SuperSenseLogger.recordException(TAG, e)
                                CommonUtil.logout()
                            } finally {
                                // The lock is released on every path, including the early return
                                // above, so waiting threads resume.
                                refreshLock.unlock()
                            }
                        } else {  //等待其他线程刷新token
                            // Blocks until the refreshing thread unlocks, then releases at once,
                            // using the lock only as a wait signal.
                            refreshLock.lock()
                            refreshLock.unlock()
                            SuperSenseLogger.debug(TAG, "token refreshed. retry request")
                            val request = chain.request().newBuilder()
                            val token = NetManager.getToken()
                            request.header("Authorization", token ?: "")
                            return chain.proceed(request.build())
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception here, including one from a replayed request in the waiting branch,
                // ends with the original response returned.
                SuperSenseLogger.recordErrorWithException("TokenInterceptor", "", e)
            }
        }
        return response
    }

    private val TAG = "TokenInterceptor"
    /**
     * The lock belongs to each instance, so a single refresh holds only among threads sharing this
     * interceptor, as NetManager's one client does.
     */
    private val refreshLock = ReentrantLock()
}
