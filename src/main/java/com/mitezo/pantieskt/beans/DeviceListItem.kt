/*
 * Mutable device record with a nullable id, MAC address, nickname and creation date, plus status
 * and priority flags.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class DeviceListItem(
    var id: String?,   //id
    var macAddress: String?,   //mac地址
    var nickname: String?,   //名字
    var status: Boolean,
    var priority: Boolean,
    var creatDatetime: Date?
)
