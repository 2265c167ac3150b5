/*
 * Manages one Bluetooth LE link to a device that exposes three notifying characteristics: realtime
 * readings, command responses and battery status. connect opens a GATT handle, and
 * GattConnectCallback then discovers services, records the characteristics and enables battery
 * notifications. Each notification is turned into reversed-byte hex and routed by characteristic
 * UUID to a parser, which reports results through the public listener properties. Listener calls
 * are launched on the main-thread MainScope. Commands such as the clear command enable command
 * notifications first and then write to the command characteristic, so replies arrive through the
 * same parser.
 */
package com.mitezo.pantieskt.manager

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.mitezo.pantieskt.util.SuperSenseLogger
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.whileSelect
import kotlinx.coroutines.withContext

/**
 * 蓝牙相关
 */
class BtMgr(val context: Context) : CoroutineScope {

    companion object {
        private val tag = "BtMgr"
        /**
         * Sent by clearDataWithListener; the device's reply is recognised as "BB03" in
         * parseCommandResponseData.
         */
        private val clearCommandBytes = byteArrayOf(0xAA.toByte(), 0x03, 0xAA.toByte())
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Must be initialised before gattCallback, because the callback's init block launches its
     * battery loop in this scope.
     */
    private val scope = MainScope()
    private val gattCallback = GattConnectCallback()

    /**
     * Current connection handle: set by connect and reset to null by closeGatt when that same
     * handle is closed.
     */
    private var gatt: BluetoothGatt? = null

    // 订阅数据uuid
    private var realtimeDescriptorUuid: UUID? = null
    /**
     * The descriptor UUID fields take the first descriptor of each matching characteristic, as
     * recorded by findService.
     */
    private var commandDescriptorUuid: UUID? = null
    private var batteryDescriptorUuid: UUID? = null

    // 数据订阅
    private var realtimeCharacteristic: BluetoothGattCharacteristic? = null
    private var commandCharacteristic: BluetoothGattCharacteristic? = null
    private var batteryCharacteristic: BluetoothGattCharacteristic? = null

    // 记录开始及结束时间
    private var lastRecordTime: Long? = null
    /**
     * Filled from "BB02…CC" chunks until the end marker arrives, then handed to recordEndListener
     * and cleared.
     */
    private val historyData = mutableListOf<String>()

    // ------ 各种事件监听 ------
    var connectionStateListener: ((gatt: BluetoothGatt, status: Int, newState: Int) -> Unit)? = null

    /**
     * Called after findService, so the characteristic fields are already filled for whatever the
     * device exposes.
     */
    var servicesDiscoveredListener: (() -> Unit)? = null

    var recordStartListener: ((connected: Boolean) -> Unit)? = null

    var recordEndListener: ((
            success: Boolean,
            historyData: MutableList<String>?,
            startTime: Long,
            endTime: Long,
            exception: Exception?
    ) -> Unit)? = null

    // 实时监听获取值
    var realtimeDataListener: ((data: Double) -> Unit)? = null

    // 电池电量
    var batteryListener: ((charging: Boolean, value: Int, errorMsg: String?) -> Unit)? = null

    // 监听清除数据完毕
    var clearCompleteListener: ((success: Boolean) -> Unit)? = null
        /**
         * Only clearDataWithListener assigns this, replacing any earlier listener; passing null
         * removes it.
         */
        private set

    /**
     * Called once connect gets a retry count above 3.
     */
    var connectFailedListener: (() -> Unit)? = null

    /**
     * Every bare launch in this class runs on the main thread, which is where all listeners get
     * called.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * One instance serves every connection. The retry count and device are written by connect and
     * read back when status 133 triggers a reconnect.
     */
    private inner class GattConnectCallback : BluetoothGattCallback() {

        // 当前重试次数
        var retryCount = 0

        // 需要重连的设备
        var device: BluetoothDevice? = null

        // 最近一次数据时间
        var lastDataTime = 0L

        // 电池电量数据解析超时时间 毫秒
        val timeoutMs = 30 * 1000

        /**
         * Conflated, so if battery notifications arrive faster than they are consumed, only the
         * newest value is kept.
         */
        private val dataChannel = Channel<String>(Channel.CONFLATED)

        /**
         * Runs for the life of the scope. The first value ever received is discarded, and later
         * values are parsed only if no battery reading has been parsed yet or 30 000 ms have
         * passed since the last one.
         */
        init {
            launch {
                // 第一条数据只接收，不解析
                var data = dataChannel.receive()

                // The clause always returns true, so the select loops until the scope is
                // cancelled.
                whileSelect {
                    dataChannel.onReceive {
                        data = it

                        // If neither branch matches, the value is dropped. A reading 10 s after
                        // the previous parse is ignored, and one at 30 s or later is parsed.
                        when {
                            // 首次接收数据 先返回
                            lastDataTime == 0L -> {
                                lastDataTime = System.currentTimeMillis()
                                parseBatteryData(data)
                            }
                            // 只有超过时间间隔才解析数据
                            System.currentTimeMillis() - lastDataTime >= timeoutMs -> {
                                lastDataTime = System.currentTimeMillis()
                                parseBatteryData(data)
                            }
                        }
                        true
                    }
                }
            }
        }

        /**
         * 找到对应的服务及特征通道
         */
        private fun findService(services: MutableList<BluetoothGattService>?) {

            if (services.isNullOrEmpty()) {
                return
            }

            for (gattService in services) {
                val serviceUUID = gattService.uuid.toString()

                SuperSenseLogger.debug(tag, "serviceUUID: $serviceUUID, target: 86530001-43e6-47b7-9cb0-5fc21d4ae340")

                // Compared case-insensitively. Other services are skipped.
                if ("86530001-43e6-47b7-9cb0-5fc21d4ae340".equals(serviceUUID, true)) {
                    SuperSenseLogger.debug(tag, "characteristics size: ${gattService.characteristics.size}")
                    for (bluetoothGattCharacteristic in gattService.characteristics) {
                        val characteristicUUID = bluetoothGattCharacteristic.uuid.toString()

                        SuperSenseLogger.debug(tag, "characteristicUUID: $characteristicUUID")

                        val descriptors = bluetoothGattCharacteristic.descriptors

                        // Lowercased so that the lowercase literals match however the UUID string
                        // is cased.
                        when (characteristicUUID.lowercase(Locale.getDefault())) {
                            "86530003-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                realtimeCharacteristic = bluetoothGattCharacteristic
                                if (descriptors.size > 0) {
                                    realtimeDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(tag, "realtime descriptor uuid: $realtimeDescriptorUuid")
                                }
                            }
                            "86530004-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                commandCharacteristic = bluetoothGattCharacteristic
                                if (descriptors.size > 0) {
                                    commandDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(tag, "start or write command descriptor uuid: $commandDescriptorUuid")
                                }
                            }
                            "86530005-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                batteryCharacteristic = bluetoothGattCharacteristic
                                if (descriptors.size > 0) {
                                    batteryDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(tag, "battery descriptor uuid: $batteryDescriptorUuid")
                                }
                            }
                        }
                    }
                }
            }

            // If the battery characteristic or its descriptor was not found, enableNotification
            // returns at once. Realtime and command notifications are not enabled here.
            launch(Dispatchers.Default) {
                SuperSenseLogger.debug(tag, "notificationCharacteristic battery")
                enableNotification(batteryDescriptorUuid, batteryCharacteristic)
            }
        }

        /**
         * 解析电池电量数据
         */
        private fun parseBatteryData(s: String) {
            // Expects two bytes after reversal: a status byte, then a level byte. Example: raw
            // bytes 5A 20 arrive as "205A", giving status "20" (charging) and value 0x5A = 90.
            val data = s.replace(" ", "")

            // Wrong length is reported to the listener as a failure with value 0.
            if (data.length != 4) {
                launch {
                    batteryListener?.invoke(false, 0, "获取电池电量失败")
                }
                return
            }

            val batteryValue = data.substring(2).toInt(16)

            // Any status outside the four listed is silently ignored.
            when (data.substring(0, 2)) {
                // 放电中
                "10" -> {
                    launch {
                        batteryListener?.invoke(false, batteryValue, null)
                    }
                }
                // 充电中
                "20" -> {
                    launch {
                        batteryListener?.invoke(true, batteryValue, null)
                    }
                }
                // 充满电
                "30" -> {
                    launch {
                        batteryListener?.invoke(false, batteryValue, null)
                    }
                }
                // 获取电池电量错误
                "40" -> {
                    launch {
                        batteryListener?.invoke(false, 0, "获取电池电量失败")
                    }
                }
            }
        }

        /**
         * 解析返回命令
         */
        private fun parseCommandResponseData(s: String) {
            // 去掉空格
            val data = s.replace(" ", "")

            // Whole-string match after spaces are removed. Anything else falls to the
            // history-chunk check.
            when (data) {
                // 读取数据结束
                "BB02FFFFFFFFCC" -> {
                    SuperSenseLogger.debug(tag, "读取数据结束")
                    // Marks the end time that is passed to recordEndListener.
                    lastRecordTime = System.currentTimeMillis()
                    launch {
                        val startTime = getRecordStartTime()

                        // 0 is the default when "start_record_time" was never stored. That case
                        // clears the device data and reports a failure instead of history.
                        if (0L == startTime) {
                            SuperSenseLogger.recordError(tag, "init time is illegal, clear data")
                            clearDataWithListener(null)
                            recordEndListener?.invoke(false, null, 0L, 0L, IllegalStateException())
                            return@launch
                        }

                        SuperSenseLogger.debug(tag, "history data: $historyData")

                        launch {
                            // The listener receives the live historyData list, which is cleared
                            // right after it returns, so it must copy anything it keeps.
                            recordEndListener?.invoke(true, historyData, startTime, lastRecordTime!!, null)
                            historyData.clear()
                        }
                    }
                }

                // 开始记录数据
                "BB01" -> {
                    SuperSenseLogger.debug(tag, "开始记录数据")
                    launch {
                        recordStartListener?.invoke(true)
                    }
                }

                // 清除数据成功
                "BB03" -> {
                    SuperSenseLogger.debug(tag, "清除数据完成")
                    launch {
                        clearCompleteListener?.invoke(true)
                    }
                }

                else -> {
                    SuperSenseLogger.debug(tag, "接收数据: $s")

                    // 收集历史数据 BB02XXXXCC
                    if (s.startsWith("BB02", true) && s.endsWith("CC", true)) {
                        // Strips the four-character prefix and two-character suffix:
                        // "BB0212345678CC" gives "12345678". The check runs on the raw string, not
                        // the space-stripped one.
                        historyData += s.substring(4, s.length - 2)
                    } else {
                        SuperSenseLogger.debug(tag, "this data is illegal")
                    }
                }
            }
        }

        /**
         * 解析实时数据
         */
        private fun parseRealtimeData(s: String) {
            val data = s.replace(" ", "")

            if (data.length != 4) {
                return
            }

            // Example: "0100" is 256, giving 10*256/(3753.75-256) ≈ 0.732.
            val value = data.toInt(16)

            val doubleValue = 10 * value / (3753.7499999999995 - value)

            // Inputs above about 3753 make the denominator negative. Inputs close to it push the
            // result past 10000. Both cases are reported as 5000.0.
            val realtimeValue = when {
                doubleValue < 0 -> {
                    5000.0
                }
                doubleValue > 10000 -> {
                    5000.0
                }
                else -> {
                    doubleValue
                }
            }

            launch {
                realtimeDataListener?.invoke(realtimeValue)
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?) {
            super.onCharacteristicChanged(gatt, characteristic)

            // Null characteristics and empty payloads are ignored.
            characteristic ?: return

            val uuid = characteristic.uuid.toString()

            if (TextUtils.isEmpty(uuid)) {
                return
            }

            // 16进制数据
            var hex: String? = null

            // Each byte becomes two uppercase hex digits, so the string length is always even.
            characteristic.value?.let {
                if (it.isNotEmpty()) {
                    val sb = java.lang.StringBuilder(it.size)

                    for (b in it) {
                        sb.append(String.format("%02X", b))
                    }

                    hex = sb.toString()
                }
            }

            if ((hex?.length ?: 0) % 2 != 0 || hex.isNullOrEmpty()) {
                return
            }

            var newHex = ""

            // 将 11223344 改为 44332211
            for (i in 0 until hex!!.length) {
                if (i % 2 == 0) {
                    val value = hex!!.substring(i, (i + 2))
                    newHex = value + newHex
                }
            }

            // The battery data goes through the rate-limited channel. The command and realtime
            // data are parsed immediately on the callback thread.
            when (uuid.lowercase(Locale.getDefault())) {
                "86530005-43e6-47b7-9cb0-5fc21d4ae340" -> {
                    dataChannel.trySend(newHex)
                }
                "86530004-43e6-47b7-9cb0-5fc21d4ae340" -> {
                    parseCommandResponseData(newHex)
                }
                "86530003-43e6-47b7-9cb0-5fc21d4ae340" -> {
                    parseRealtimeData(newHex)
                }
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt?, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)

            SuperSenseLogger.debug(tag, "onConnectionStateChange old status: $status, new status: $newState")

            // With a null handle the method returns before the connection listener is called.
            gatt ?: return SuperSenseLogger.debug(tag, "gatt is null")

            if (status == BluetoothGatt.GATT_SUCCESS) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        // Resetting this lets the next battery value after a connect be parsed
                        // immediately.
                        gattCallback.lastDataTime = 0L

                        // Stores the device address under "last_connect_device" in the
                        // package-named preferences.
                        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
                        val edit = sp.edit()
                        edit.putString("last_connect_device", gatt.device.address)
                        edit.apply()

                        // Service discovery starts 200 ms after connecting and is called from the
                        // main thread.
                        launch(Dispatchers.Default) {
                            delay(200)

                            withContext(Dispatchers.Main) {
                                val result = gatt.discoverServices()
                                SuperSenseLogger.debug(tag, "start discover services result: $result")
                            }
                        }
                    }

                    BluetoothProfile.STATE_DISCONNECTED -> {
                        closeGatt(gatt)
                    }
                }
            } else if (status == 133) {
                // On status 133 the handle is closed, and if a device was recorded, connect is
                // retried after 1 s with the count raised by one.
                closeGatt(gatt)

                // With connect starting at 0, this allows the first attempt plus three retries,
                // because a count of 4 triggers connectFailedListener.
                SuperSenseLogger.debug(tag, "try to reconnect device(${retryCount + 1})")

                device?.let {
                    launch {
                        delay(1000)
                        connect(it, retryCount + 1)
                    }
                }
            }

            // Called for every state change with a non-null handle, including failures and
            // retries.
            launch { connectionStateListener?.invoke(gatt, status, newState) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
            super.onServicesDiscovered(gatt, status)
            SuperSenseLogger.debug(tag, "onServicesDiscovered")

            // On failure nothing is recorded and servicesDiscoveredListener is not called.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                SuperSenseLogger.debug(tag, "开始解析服务和特性")

                // 1. 记录这次监听的各种特性和uuid 以备使用
                findService(gatt?.services)

                launch { servicesDiscoveredListener?.invoke() }
            }
        }
    }

    /**
     * 订阅通道
     */
    private fun enableNotification(uuid: UUID?, characteristic: BluetoothGattCharacteristic?) {
        // Does nothing unless both the descriptor UUID and the characteristic are known.
        uuid ?: return
        characteristic ?: return

        launch {
            // Result is null when no handle is open.
            val success = gatt?.setCharacteristicNotification(characteristic, true)
            SuperSenseLogger.debug(tag, "$uuid enable notification: $success")

            // Waits 300 ms after enabling the notification locally before writing the descriptor
            // that enables it on the device.
            delay(300)

            val descriptor = characteristic.getDescriptor(uuid)
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt?.writeDescriptor(descriptor)
        }
    }

    /**
     * 发送命令
     */
    private fun writeCommand(commandBytes: ByteArray) {
        // Returns silently until findService has found the command characteristic.
        if (commandCharacteristic == null) {
            return
        }

        // Timing: after 1000 ms the notification is enabled, and its descriptor write follows
        // about 300 ms later in a separate coroutine. The command write comes at about 2000 ms.
        launch(Dispatchers.Default) {
            SuperSenseLogger.debug(tag, "notificationCharacteristic, command")

            delay(1000)
            enableNotification(commandDescriptorUuid, commandCharacteristic)
            delay(1000)

            commandCharacteristic?.value = commandBytes
            commandCharacteristic?.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT

            // Fields are checked again because the handle may have been closed during the waits.
            if (null != commandCharacteristic && null != gatt) {
                val writeSuccess = gatt?.writeCharacteristic(commandCharacteristic)
                SuperSenseLogger.debug(tag, "$commandDescriptorUuid write success: $writeSuccess")
            }
        }
    }

    /**
     * 关闭连接
     */
    private fun closeGatt(gatt: BluetoothGatt?) {
        // Close failures are logged, not thrown.
        gatt ?: return

        SuperSenseLogger.debug(tag, "disconnect device")

        try {
            gatt.close()
        } catch (e: Exception) {
            SuperSenseLogger.recordException(tag, e)
        }
        // A closed handle cannot connect again, so connect() must open a new one.
        if (this.gatt == gatt) this.gatt = null
    }

    /**
     * 获取开始记录数据的时间
     */
    fun getRecordStartTime(): Long {
        // Same preferences file as "last_connect_device". 0 means no start time was stored.
        val sp = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sp.getLong("start_record_time", 0)
    }

    /**
     * 清除数据
     */
    fun clearDataWithListener(listener: ((success: Boolean) -> Unit)? = null) {
        // Sets the listener before writing, so the "BB03" reply reaches it.
        clearCompleteListener = listener
        writeCommand(clearCommandBytes)
    }

    /**
     * 链接设备
     */
    suspend fun connect(device: BluetoothDevice, retry: Int? = 0, autoConnect: Boolean = false, retryFlag: Boolean = false) {
        // Must be called from a coroutine. The retry path launches it in this scope.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        // 是否GATT已连接
        val state = bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)

        SuperSenseLogger.debug(tag, "current state: $state")

        // 已通过GATT连接的设备
        val connected = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT)

        SuperSenseLogger.debug(tag, "connected: $connected")

        // A device already connected over GATT is closed first, with a 1 s pause before
        // reconnecting.
        if (bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            SuperSenseLogger.debug(tag, "already connected, disconnect now")
            gattCallback.lastDataTime = 0
            closeGatt(gatt)
            gatt = null
            delay(1000)
        }

        // A null retry skips the limit check and is stored as 0.
        if (null != retry) {
            // 如果重试次数超过3次，认为连接失败
            if (retry > 3) {
                launch {
                    connectFailedListener?.invoke()
                }

                SuperSenseLogger.debug(tag, "retry more than 3 times, return")
                return
            }
        }

        // Stored so that a status-133 failure can reconnect the same device with the next count.
        gattCallback.retryCount = retry ?: 0
        gattCallback.device = device

        // 判断是否是上次连接的设备
        if (gatt != null && gatt?.device?.address == device.address) {
            // Reuses the existing handle for the same address instead of opening a new one.
            SuperSenseLogger.debug(tag, "重新连接上次的设备")
            gatt?.connect()
            return
        }

        // API 23 and above request the LE transport. Older versions use the overload without a
        // transport argument.
        gatt = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                SuperSenseLogger.debug(tag, "Build.VERSION.SDK_INT >= Build.VERSION_CODES.M")
                device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }

            else -> {
                device.connectGatt(context, autoConnect, gattCallback)
            }
        }
    }
}
