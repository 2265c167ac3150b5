/*
 * Sets up app-wide services when the application starts, doing the full setup only in the main
 * process. The processName getter finds the current process by matching its pid against the
 * running processes, and onCreate compares that name with the package name. In the main process it
 * configures the logger, Bluetooth, crash reporting, networking, the database and the identifier
 * library. Umeng setup and push registration run in every process.
 */
package com.mitezo.pantieskt

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import androidx.appcompat.app.AppCompatDelegate
import com.bun.miitmdid.core.JLibrary
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.db.AppDataBaseHelper
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.CrashHandler
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.UmengInitializer
import com.tencent.bugly.crashreport.CrashReport

class PantiesApplication : Application() {

    companion object {
        private const val TAG = "PantiesApplication"
    }

    // Name of the current process, empty if it is not among the running processes
    @get:JvmName("currentProcessName")
    private val processName: String
        get() {
            val pid = Process.myPid()
            val am = applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var processName = ""
            // If more than one entry matched the pid, the last one would win, since the loop does
            // not stop on the first match.
            for (process in am.runningAppProcesses) {

                if (process.pid == pid) {
                    processName = process.processName
                }
            }
            return processName
        }

    override fun onCreate() {
        super.onCreate()
        // Only a process named exactly like the package counts as the main one, so any extra
        // process of the app skips this setup and only logs its name.
        if (processName == packageName) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            SuperSenseLogger.init(this)
            SuperSenseLogger.setWriteToFile(true)
            SuperSenseLogger.setEnabled(false)

            // The manager is initialised with the application first, and the settings below are
            // applied afterwards to the same singleton.
            BleManager.getInstance().init(this)
            val instance = BleManager.getInstance()
            instance.enableLog(true)
            // This allows one connection, up to 3 reconnects 5000 ms apart, writes split into
            // 20-byte chunks, a 15000 ms connect timeout and a 5000 ms operation timeout.
            instance.setMaxConnectCount(1)
            instance.setReConnectCount(3, 5000L)
            instance.setSplitWriteNum(20)
            instance.setConnectOverTime(15000L)
            instance.setOperateTimeout(5000)

            // 初始化崩溃工具类
            CrashHandler.install(applicationContext)

            SuperSenseLogger.debug(TAG, "-------------- APP 启动 -------------------")
            SuperSenseLogger.debug(TAG, "手机型号:" + Build.MODEL)
            SuperSenseLogger.debug(TAG, "手机厂商: " + Build.BRAND)
            SuperSenseLogger.debug(TAG, "系统版本: " + Build.VERSION.RELEASE)
            SuperSenseLogger.debug(TAG, "软件版本:" + CommonUtil.getVersionName(this))

            // 初始化 Bugly
            CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", false)

            NetManager.init(applicationContext)
            AppDataBaseHelper.init(applicationContext)

            // If the library fails to initialise, the exception is logged and startup goes on
            // instead of crashing.
            try {
                JLibrary.InitEntry(this)
            } catch (e: Exception) {
                SuperSenseLogger.error(TAG, "", e)
            }
        } else {
            SuperSenseLogger.debug(TAG, "子进程启动: $processName")
        }
        // These calls sit outside the main-process check, so they run in child processes as well.
        UmengInitializer.init(this)
        UmengInitializer.registerPush(this)
    }
}
