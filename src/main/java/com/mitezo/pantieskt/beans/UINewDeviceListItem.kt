package com.mitezo.pantieskt.beans

/**
 * 用于UI上展示的设备信息实体
 */
data class UINewDeviceListItem(
        val deviceName: String?,
        val mac: String?,
        var isConnecting:Boolean = false,//正在连接中
        var isConnected:Boolean = false,//已连接
        var isAdded: Boolean = false,//已连接并且已绑定
        var isAlive: Boolean = false,//是否在广播中
        var isDefault: Boolean = false//设备是否为当前默认设备
)
