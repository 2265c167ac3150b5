/*
 * Takes over the process's default uncaught-exception handler: install saves the previous default
 * handler and then registers this object. Each uncaught throwable is logged, wrapped in an
 * Exception first if it is not one. Because handleException returns false, the throwable is then
 * passed on to the saved handler. If there is no saved handler, nothing further happens here.
 */
package com.mitezo.pantieskt.util

import android.content.Context
import kotlin.system.exitProcess

object CrashHandler: Thread.UncaughtExceptionHandler {

    private var mDefaultHandler: Thread.UncaughtExceptionHandler? = null

    fun install(context: Context) {
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        if (!handleException(e)) {
            mDefaultHandler?.uncaughtException(t, e)
        } else {
            try {
                Thread.sleep(5000)
            } catch (e1: java.lang.Exception) {
                SuperSenseLogger.recordErrorWithException("CrashHandler", "", e1)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)
        }
    }

    private fun handleException(ex: Throwable): Boolean {
        SuperSenseLogger.recordException("", ex as? Exception ?: Exception(ex))
        return false
    }

}
