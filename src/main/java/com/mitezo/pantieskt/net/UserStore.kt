package com.mitezo.pantieskt.net

import android.content.Context
import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.UserInfo
import java.util.Date

/**
 * Process-wide in-memory state; nothing here is written to storage.
 */
object UserStore {
    private var devices = mutableListOf<DeviceListItem>()
    private var userInfo: UserInfo? = null

    private var lastDate: Date? = null

    private var timestamp: Long? = null

    /**
     * 可以获取的最早报告的时间
     */
    val minDate get() = userInfo?.minDate

    /**
     * 是否无法获取最早日期
     */
    val isMinDateMissing get() = minDate == null


    fun setUserInfo(info: UserInfo?) {
        userInfo = info
    }

    val userInfoValue get() = userInfo

    fun setLastDate(date: Date?) {
        lastDate = date
    }

    fun setSyncEnabled(enabled: Boolean) {
    }

    fun setTimestamp(value: Long?) {
        timestamp = value
    }

    val timestampValue get() = timestamp

    /**
     * Returns the backing list itself, so clear() also empties lists callers still hold.
     */
    fun getDevices(): List<DeviceListItem> {
        return devices
    }

    /**
     * First device whose macAddress equals mac, or null when none matches.
     */
    fun findDeviceByMac(mac: String?): DeviceListItem? {
        return devices.find { it.macAddress == mac }
    }

    /**
     * First device flagged priority, or null when none is.
     */
    fun getPriorityDevice(): DeviceListItem? {
        return devices.find { it.priority }
    }

    fun setup(context: Context, telephone: String) {

    }

    /**
     * Devices are cleared in place, not replaced; see getDevices().
     */
    fun clear() {
        userInfo = null
        devices.clear()
        lastDate = null
        timestamp = null
    }

    val lastDateValue: Date? get() = lastDate
}
