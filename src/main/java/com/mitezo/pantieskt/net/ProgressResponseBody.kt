/*
 * Passes a response body through unchanged while counting its bytes. source() hands out one
 * buffered wrapper around the original source. Each read on it adds to a running count and posts
 * the current count, content length and a done flag to the main thread.
 */
package com.mitezo.pantieskt.net

import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

class ProgressResponseBody(
    private val originalBody: ResponseBody,
    val listener: ((current: Long, total: Long, done: Boolean) -> Unit)?
) : ResponseBody() {

    /**
     * Built once, so every source() call shares the same wrapper and count.
     */
    private val bufferedSource: BufferedSource = wrapSource(originalBody.source()).buffer()

    private inner class ProgressSource(delegate: Source) : ForwardingSource(delegate) {
        var bytesRead = 0L
            private set

        override fun read(sink: Buffer, byteCount: Long): Long {
            val read = super.read(sink, byteCount)
            if (listener != null) {
                // End of stream (-1) adds nothing to the count and only marks done.
                bytesRead += if (read != -1L) read else 0
                // The callback runs later on the main thread and reads bytesRead at that time, so
                // it may see a larger count than this read produced. OkHttp reports total as -1
                // when the length is unknown.
                GlobalScope.launch(Dispatchers.Main) {
                    SuperSenseLogger.debug(TAG, "current: $bytesRead, total: ${contentLength()}")
                    if (read == -1L) {
                        SuperSenseLogger.debug(TAG, "done")
                    }
                    listener.invoke(bytesRead, contentLength(), read == -1L)
                }
            }
            return read
        }
    }

    private fun wrapSource(source: Source): Source {
        return ProgressSource(source)
    }

    override fun contentLength(): Long {
        return originalBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return originalBody.contentType()
    }

    override fun source(): BufferedSource {
        return bufferedSource
    }


    companion object {
        val TAG = "DownloadInterceptor"
    }
}
