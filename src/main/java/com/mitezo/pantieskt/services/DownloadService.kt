/*
 * Bound service that downloads one file over HTTP on an IO coroutine and saves it into the app's
 * external downloads folder. Callers bind, get the service through DownloadBinder, then call
 * download with a DownloadListener. Errors and completion are delivered on the main thread. A
 * ProgressAdapter is registered with NetManager before the request starts, and it is removed when
 * the body is done or the download is cancelled. cancelDownload cancels both the OkHttp call and
 * the job. The closed-socket exception this causes is swallowed, so the listener hears nothing.
 */
package com.mitezo.pantieskt.services

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Environment
import android.os.IBinder
import android.text.TextUtils
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.AppAndDeviceUpdateActivity
import com.mitezo.pantieskt.util.FileUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import okhttp3.Call
import okhttp3.Request
import java.io.File
import java.net.SocketException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : Service(), CoroutineScope {
    inner class DownloadBinder : Binder() {
        fun getService(): DownloadService {
            return this@DownloadService
        }
    }

    /**
     * The binder is created on first bind, and the same instance is returned to every client.
     */
    private val binderLazy = lazy { DownloadBinder() }
    private val binder: DownloadBinder
        get() = binderLazy.value
    private var job: Job? = null
    private val scope = MainScope()
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * This is set inside the IO coroutine, so cancelDownload can only cancel it once the request
     * has been created.
     */
    private var call: Call? = null

    /**
     * Cancelling the call makes a blocking execute or body read fail with a closed socket, which
     * download treats as a silent cancel.
     */
    fun cancelDownload() {
        call?.cancel()
        call = null
        job?.cancel()
        job = null
        NetManager.removeDownloadListener()
    }

    fun download(
        url: String,
        listener: DownloadListener
    ) {
        // An empty url is reported right away, before any listener is registered or any coroutine
        // is launched.
        if (TextUtils.isEmpty(url)) {
            listener.onError(IllegalArgumentException("url is empty"))
            return
        }
        NetManager.setDownloadListener(ProgressAdapter(listener))
        job = launch(Dispatchers.IO) {
            // The name is everything after the last slash, so .../fw/app.zip gives app.zip. With
            // no slash, lastIndexOf returns -1 and the whole url is used.
            val fileName = url.substring(url.lastIndexOf("/") + 1)
            SuperSenseLogger.debug("DownloadService", "download file: $fileName")
            try {
                val request = Request.Builder().url(url).build()
                call = NetManager.getClient()?.newCall(request)
                val response = call?.execute()
                val body = response?.body
                // A null client, a failed call or a non-2xx status all end up here.
                if (body == null || response?.isSuccessful != true) {
                    SuperSenseLogger.recordError("DownloadService", "文件下载失败")
                    withContext(Dispatchers.Main) {
                        listener.onError(Exception("文件下载失败"))
                    }
                } else {
                    val folder = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    val file = File("$folder/$fileName")
                    if (file.exists()) {
                        SuperSenseLogger.debug(AppAndDeviceUpdateActivity.TAG, "存在旧文件，删除后重新保存")
                        file.delete()
                    } else {
                        SuperSenseLogger.debug(AppAndDeviceUpdateActivity.TAG, "不存在旧文件")
                    }
                    FileUtil.writeStream(file.absolutePath, body.byteStream())
                    // The job is cleared once the body is written, before onComplete runs.
                    job = null
                    withContext(Dispatchers.Main) {
                        listener.onComplete(file)
                    }
                }
            } catch (e: Exception) {
                // Cancelling the call closes the socket; that is not reported as a failure
                if (e is SocketException && e.message == "Socket closed") {
                    SuperSenseLogger.debug("DownloadService", "download cancel")
                    return@launch
                } else {
                    SuperSenseLogger.recordErrorWithException("DownloadService", "", e)
                }
                withContext(Dispatchers.Main) {
                    listener.onError(Exception("文件下载失败"))
                }
            }
        }
    }

    private class ProgressAdapter(private val listener: DownloadListener) :
        (Long, Long, Boolean) -> Unit {
        /**
         * When done is true, the adapter unregisters itself and sends no progress for that call.
         * Completion reaches the caller through onComplete instead.
         */
        override fun invoke(size: Long, totalSize: Long, done: Boolean) {
            // Percentage of bytes received so far: 512 of 2048 gives 25; an unknown total gives 0.
            val percent = if (totalSize > 0) (size * 100 / totalSize).toInt() else 0
            if (done) {
                NetManager.removeDownloadListener()
            } else {
                listener.onProgress(percent)
            }
        }
    }

    /**
     * onError and onComplete arrive on the main thread from the coroutine. onError is also called
     * directly for an empty url.
     */
    interface DownloadListener {
        fun onProgress(progress: Int)
        fun onError(t: Exception)
        fun onComplete(file: File)
    }
}
