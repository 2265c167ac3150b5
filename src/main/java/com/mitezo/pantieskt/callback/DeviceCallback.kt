package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.DeviceListItem

interface DeviceCallback {
    /**
     * List results default to null. Delete always passes the affected item, even when
     * success is false.
     */
    fun onGetBindDeviceListCompleted(
        success: Boolean,
        deviceList: List<DeviceListItem>? = null,
        msg: String? = null
    )

    fun onBindResult(success: Boolean, item: DeviceListItem?, msg: String? = null)

    fun onChangeDefaultDeviceResult(
        success: Boolean,
        list: List<DeviceListItem>? = null,
        msg: String? = null
    )

    fun onDelDeviceCompleted(success: Boolean, delItem: DeviceListItem, msg: String? = null)
}
