/*
 * Groups app-wide helpers: date formatting and parsing, millisecond-based day and second
 * differences, channel and version lookup, image-to-Base64 encoding, location-provider checks, a
 * two-segment version comparison, and logout. Each formatter builds a new SimpleDateFormat per
 * call, so the default locale and time zone apply. Lookup, encoding and comparison failures are
 * caught and turned into a fallback of null, "undefined" or -1, while parseDate lets its exception
 * reach the caller.
 */
package com.mitezo.pantieskt.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.text.TextUtils
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date

object CommonUtil {

fun formatMonth(date: Date): String {
    return SimpleDateFormat("yyyy-MM").format(date)
}

/**
 * Clears the stored code, token, user info and device list first, then starts LoginActivity from
 * the current top activity, and only after that calls clearNonTopActivities.
 */
fun logout() {
    com.mitezo.pantieskt.net.NetManager.clearOnlyCode()
    com.mitezo.pantieskt.net.NetManager.clearToken()
    com.mitezo.pantieskt.net.UserStore.setUserInfo(null)
    com.mitezo.pantieskt.net.UserStore.devices.clear()
    val top = com.mitezo.pantieskt.manager.ActivityCollector.getTopActivity()
    top.startActivity(Intent(top, com.mitezo.pantieskt.ui.activities.LoginActivity::class.java))
    com.mitezo.pantieskt.manager.ActivityCollector.clearNonTopActivities()
}

fun formatMonthDay(date: Date): String {
    return SimpleDateFormat("M月d日").format(date)
}

fun formatDate(date: Date): String {
    return SimpleDateFormat("yyyy-MM-dd").format(date)
}

fun formatHourMinute(date: Date): String {
    return SimpleDateFormat("HH:mm").format(date)
}

fun parseDate(date: String): Date {
    return SimpleDateFormat("yyyy-MM-dd").parse(date)
}

fun parseToday(): Date {
    // Formats now as yyyy-MM-dd and parses it back, which drops the time of day and gives today's
    // midnight in the default time zone.
    return parseDate(formatDate(Date()))
}

fun getCurrentDate(): Date {
    return Date()
}

fun formatTime(date: Date): String {
    return SimpleDateFormat("HH:mm:ss").format(date)
}

fun formatDateTime(date: Date): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date)
}

fun formatDateTimeMillis(date: Date): String {
    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(date)
}

/**
 * @param settleTime 结算的时间 13位
 * @param nowTime 当前时间 13位
 */
fun daysBetween(settleTime: Long, nowTime: Long): Long {
    // Divides the millisecond gap by one day and rounds up, so a partial day counts as a whole
    // one: 1 hour gives 1, exactly 48 hours gives 2, and a gap of minus 36 hours gives -1.
    return Math.ceil(((nowTime - settleTime).toDouble() / (24 * 60 * 60 * 1000).toFloat()).toDouble()).toLong()
}


fun secondsBetween(createTime: Long, now: Long) : Long {
    // Rounds up in the same way per second: a 1500 ms gap gives 2, and a zero gap gives 0.
    return Math.ceil(((now - createTime).toDouble() / 1000.toFloat()).toDouble()).toLong()
}


fun getChannel(context: Context): String {
    var channel = "undefined"
    try {
        // Reads the UMENG_CHANNEL meta-data value. A missing package manager, application info,
        // meta-data bundle or key makes the result "undefined".
        channel = context.packageManager?.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA)?.metaData?.let {
            it.get("UMENG_CHANNEL")?.toString()
        } ?: "undefined"
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return if (!TextUtils.isEmpty(channel)) channel else "undefined"
}

fun getVersionName(context: Context): String? {
    val packageManager: PackageManager = context.packageManager
    try {
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)
        return packageInfo.versionName
    } catch (e: java.lang.Exception) {
        SuperSenseLogger.recordErrorWithException("CommonUtil", "", e)
    }
    return null
}

fun imageToBase64(imageUri: Uri?): String? {
    var imageBase64: String? = null;
    var ins: FileInputStream? = null
    try {
        //1.根据图片地址打开文件流
        val file = File(URI(imageUri.toString()))
        ins = FileInputStream(file)

        //2.图片 二进制-> 字节数组
        val data = ByteArray(ins.available())
        ins.read(data)

        //3.字节数组 -> base64编码
        imageBase64 = Base64.encodeToString(data, Base64.DEFAULT)

    } catch (e: Exception) {
        SuperSenseLogger.recordException("imageToBase64", e)
    } finally {
        ins?.apply {
            try {
                close()
            } catch (e: IOException) {
                SuperSenseLogger.recordException("imageToBase64", e)
            }
        }
    }
    return imageBase64
}

fun isLocationEnabled(context: Context): Boolean {
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
    val network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    return gps_enabled || network_enabled
}

/**
 * 比较相对简单的版本号比较，只比较前两段
 */
fun compareVersion(version1: String, version2: String): Int {
    try {
        val v1 = version1.split(".")
        // Only the first two dot-separated parts count: "1.10" vs "1.9" gives 1, and "2.3.1" vs
        // "2.3.9" gives 0.
        val numbers1 = intArrayOf(v1[0].toInt(), v1[1].toInt())

        val v2 = version2.split(".")
        val numbers2 = intArrayOf(v2[0].toInt(), v2[1].toInt())
        SuperSenseLogger.debug("commonUtil", "version1: $v1")
        return when {
            numbers1[0] > numbers2[0] -> {
                1
            }
            numbers1[0] < numbers2[0] -> {
                -1
            }
            else -> {
                when {
                    numbers1[1] > numbers2[1] -> 1
                    numbers1[1] < numbers2[1] -> -1
                    else -> 0
                }
            }
        }
    } catch (e: Exception) {
        SuperSenseLogger.recordException("commonUtil", e)
        // A version with fewer than two parts or a non-numeric part ends up here, and -1 is
        // returned as if version1 were lower.
        return -1
    }
}
}
