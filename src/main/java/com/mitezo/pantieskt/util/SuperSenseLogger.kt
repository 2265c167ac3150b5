/*
 * Every public method funnels into the synchronized log, so Logcat lines and file appends from
 * different threads keep one order and never interleave. init must run before anything reaches a
 * file; until then logDir is null and only Logcat is written.
 */
package com.mitezo.pantieskt.util

import android.content.Context
import android.util.Log
import java.io.File
import java.util.Date

/**
 * App logger: writes to the Android log and, after setWriteToFile(true), appends to a daily file
 * under the app's files dir (files/log/yyyy-MM-dd.log). setEnabled(false) silences both.
 */
object SuperSenseLogger {

    private var enabled = true

    private var writeToFile = false

    private var logDir: File? = null

    fun init(context: Context) {
        // The result of mkdirs is ignored; a directory that already exists is fine.
        logDir = File(context.filesDir, "log").apply { mkdirs() }
    }

    fun setWriteToFile(write: Boolean) {
        writeToFile = write
    }

    fun setEnabled(enable: Boolean) {
        enabled = enable
    }

    fun debug(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    fun logD(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    fun info(tag: String, msg: String) = log(Log.INFO, tag, msg, null)

    fun error(tag: String, msg: String, e: Throwable) = log(Log.ERROR, tag, msg, e)

    fun recordError(tag: String, msg: String) = log(Log.ERROR, tag, msg, null)

    fun recordException(tag: String, e: Throwable) = log(Log.ERROR, tag, "", e)

    fun recordErrorWithException(tag: String, msg: String, e: Throwable) = log(Log.ERROR, tag, msg, e)

    @Synchronized
    private fun log(priority: Int, tag: String, msg: String, e: Throwable?) {
        if (!enabled) {
            return
        }
        // The stack trace follows the message on a new line. recordException passes an empty
        // message, so its text starts with that newline.
        val text = if (e == null) msg else msg + "\n" + Log.getStackTraceString(e)
        Log.println(priority, tag, text)
        val dir = logDir
        if (writeToFile && dir != null) {
            // A failure while writing the file is swallowed, so the caller continues; the Logcat
            // line has already gone out.
            try {
                val now = Date()
                FileUtil.appendToFile(File(dir, "${CommonUtil.formatDate(now)}.log"),
                    "${CommonUtil.formatDateTimeMillis(now)} ${"VDIWEA"[priority - Log.VERBOSE]}/$tag: $text\n")
            } catch (ignored: Exception) {
            }
        }
    }
}
