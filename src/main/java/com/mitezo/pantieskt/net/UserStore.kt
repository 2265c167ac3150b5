package com.mitezo.pantieskt.net

import android.content.Context
import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.UserInfo
import com.umeng.analytics.MobclickAgent
import java.util.Date

/**
 * Process-wide in-memory state; nothing here is written to storage.
 */
object UserStore {
    /**
     * The backing list itself, so clear() also empties lists callers still hold.
     */
    val devices = mutableListOf<DeviceListItem>()
    private var userInfo: UserInfo? = null

    var lastDate: Date? = null

    var startTimeId: Long? = null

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

    fun getUserInfo(): UserInfo? = userInfo

    fun setSyncEnabled(enabled: Boolean) {
    }

    val startTimeIdValue get() = startTimeId

    /**
     * First device whose macAddress equals mac, or null when none matches.
     */
    fun findDeviceByMac(mac: String?): DeviceListItem? {
        return devices.find { it.macAddress == mac }
    }

    /**
     * First device flagged priority, or null when none is.
     */
    val priorityDevice: DeviceListItem?
        get() = devices.find { it.priority }

    /**
     * Records an analytics event (e.g. "app_start", "start_record").
     */
    fun recordEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }

    /**
     * Devices are cleared in place, not replaced; see devices.
     */
    fun clear() {
        userInfo = null
        devices.clear()
        lastDate = null
        startTimeId = null
    }

    val lastDateValue: Date? get() = lastDate
}
