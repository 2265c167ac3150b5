/*
 * Wraps the FastBle BleManager singleton to scan for, connect to and exchange commands with one
 * device that exposes a fixed GATT service. InnerConnectCallback drives each connection: it hands
 * the GATT to the caller, records descriptor UUIDs, schedules the battery and realtime
 * notifications, reads the version and then calls onReady. The version, record, read and clear
 * flows each enable notifications on NOTIFY_UUID. Each sends its three-byte command to that
 * characteristic only once notifications are on, and stops them after its final reply. Battery
 * readings pass through a conflated channel that a main-scope coroutine throttles.
 */
package com.mitezo.pantieskt.services

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.os.SystemClock
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.CommonUtil.compareVersion
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleScanAndConnectCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.exception.OtherException
import com.clj.fastble.exception.TimeoutException
import com.clj.fastble.scan.BleScanRuleConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.whileSelect
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * Its coroutine scope is a MainScope, so every bare launch here, including those made from
 * InnerConnectCallback, starts on the main thread unless it is given another dispatcher.
 */
object BtManager : CoroutineScope {

    /**
     * Delegates to coroutineScope on each access. coroutineScope is declared above the init block,
     * so the consumer launched there already finds it initialised.
     */
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private var TAG = "BtManager"
    /**
     * Nothing in this object cancels this scope, so the battery consumer loop and any pending
     * delays stay alive as long as the object does.
     */
    private val coroutineScope = MainScope()

    /**
     * 固件版本
     */
    private var firmwareVersion: String? = null

    /**
     * 硬件版本
     */
    private var hardwareVersion: String? = null

    /**
     * 电池相关
     */
    private var realtimeEnabled: Boolean = false
    /**
     * Uptime in ms of the last battery value passed to parseBatteryData. A value of 0 marks that
     * none has been parsed yet, so the first reading is always parsed at once.
     */
    private var lastBatteryUpdateTime: Long = 0
    /**
     * Minimum gap in ms between parsed battery values. Readings that arrive sooner are taken off
     * the channel and discarded, not queued.
     */
    private var updateIntervalMs = 10000

    /**
     * Used as the scan filter and as the service for every notify and write in this object.
     */
    private const val SERVICE_UUID = "86530001-43e6-47b7-9cb0-5fc21d4ae340"

    /**
     * This one characteristic carries the command replies as notifications and also receives the
     * command bytes as writes, for the version, record, read and clear flows alike.
     */
    private const val NOTIFY_UUID = "86530004-43e6-47b7-9cb0-5fc21d4ae340"

    /**
     * 实时数据
     */
    private var realtimeDescriptorUuid: UUID? = null

    /**
     * 命令相关
     */
    private var commandDescriptorUuid: UUID? = null

    /**
     * Set by discoverServices to the first descriptor of the battery characteristic; it stays null
     * until such a descriptor has been found.
     */
    private var batteryDescriptorUuid: UUID? = null

    /**
     * 命令相关
     */
    private val startRecordCommand = byteArrayOf(
        0xAA.toByte(),
        0x01.toByte(),
        0xAA.toByte()
    )

    /**
     * Receives (charging, level, error message) from parseBatteryData; while it is null, parsed
     * readings go nowhere. Level is 0 whenever an error message is passed.
     */
    private var batteryCallback: ((Boolean, Int, String?) -> Unit)? = null

    /**
     * 读取数据
     */
    private val readDataCommand = byteArrayOf(
        0xAA.toByte(),
        0x02.toByte(),
        0xAA.toByte()
    )

    /**
     * 清除数据
     */
    private val startClearCommand = byteArrayOf(
        0xAA.toByte(),
        0x03.toByte(),
        0xAA.toByte()
    )

    /**
     * get app version
     */
    private val getVersionCommand = byteArrayOf(
        0xAA.toByte(),
        0x04.toByte(),
        0xAA.toByte()
    )

    /**
     * CONFLATED keeps only the newest unread value, so offer from the notification callback never
     * suspends and a burst of readings collapses to the last one.
     */
    private val batteryChannel = Channel<String>(Channel.CONFLATED)

    // 消费者协程
    init {
        // Consumer on the main scope. whileSelect repeats while its clause returns true, so this
        // loop runs for the scope's lifetime. It must stay below the coroutineScope and
        // batteryChannel declarations, because object properties are initialised in order before
        // this block runs.
        this.launch {
            whileSelect {
                batteryChannel.onReceive { value ->
                    if (lastBatteryUpdateTime == 0L) {
                        // With readings at uptime t, t+4 s and t+11 s, the first is parsed because
                        // the stored time is still 0. The t+4 s reading is dropped as under 10000
                        // ms, and the t+11 s reading is parsed and becomes the new reference.
                        lastBatteryUpdateTime = SystemClock.uptimeMillis()
                        // 只在第一次叫一次
                        parseBatteryData(value)
                    } else if (SystemClock.uptimeMillis() - lastBatteryUpdateTime >= updateIntervalMs) {
                        lastBatteryUpdateTime = SystemClock.uptimeMillis()
                        // 再次刷新数据
                        parseBatteryData(value)
                    }
                    // Returning true keeps whileSelect looping; returning false would end the
                    // consumer for good.
                    true
                }
            }
        }
    }

    /**
     * Expects four hex digits once spaces are removed: two for a state code and two for the level.
     * Each callback runs in its own main-scope coroutine. Example: notification bytes 0x4B, 0x20
     * arrive here as "204B" after byte reversal, so state "20" reports charging with level 0x4B =
     * 75. A state code not listed below invokes nothing.
     */
    private fun parseBatteryData(s: String) {
        val value = s.replace(" ", "")
        if (value.length != 4) {
            // 电池电量失败
            launch {
                batteryCallback?.invoke(false, 0, "获取电池电量失败")
            }
            return
        }
        // The level is parsed before the state is checked, so a "40" reply still computes it but
        // then reports 0 with the error text.
        val electricity = value.substring(2).toInt(16)
        when (value.substring(0, 2)) {
            "10" -> {
                // 未充电
                launch {
                    batteryCallback?.invoke(false, electricity, null)
                }
            }
            "20" -> {
                // 充电中
                launch {
                    batteryCallback?.invoke(true, electricity, null)
                }
            }
            "30" -> {
                // 满充电
                launch {
                    // The "30" code reports its level with the charging flag false, the same as
                    // "10".
                    batteryCallback?.invoke(false, electricity, null)
                }
            }
            "40" -> {
                launch {
                    batteryCallback?.invoke(false, 0, "获取电池电量失败")
                }
            }
        }
    }

    /**
     * 扫描，连接相关代码
     */
    abstract class ConnectCallback : BleGattCallback() {

        /**
         * Given an empty body so subclasses need not override it; InnerConnectCallback forwards
         * its own onStartConnect here.
         */
        override fun onStartConnect() {

        }

        /**
         * 连接异常，可能的情况：
         *    设备超时
         */
        abstract fun onConnectFail()

        /**
         * Called right after onConnectSuccess with the same gatt. This happens before
         * discoverServices records descriptors and before any notification is scheduled.
         */
        abstract fun onServicesReady(gatt: BluetoothGatt?)

        /**
         * Called when the version step ends, whether it succeeded, failed or found no connected
         * device. If the reply had at least 8 usable hex digits, firmwareVersion and
         * hardwareVersion already hold the parsed values.
         */
        abstract fun onReady()
    }

    /**
     * Adapts the library's scan-and-connect callback to ConnectCallback and runs the post-connect
     * setup. The no-argument onConnectFail() covers two cases: timeouts with retries exhausted or
     * disabled, and a scan that finds no device. Every other error goes to the library's
     * two-argument onConnectFail with the device and exception.
     */
    class InnerConnectCallback(
        private val connectCallback: ConnectCallback, // 传入外部提供的回调
        private val autoReconnect: Boolean = false, // 控制是否重连
        private val retryCount: Int = 0 // 重试次数捕获
    ) : BleScanAndConnectCallback() {

        /**
         * Returns the wrapped callback; the version callback in onConnectSuccess reaches onReady
         * through it.
         */
        fun getCallback(): ConnectCallback {
            return connectCallback
        }

        override fun onScanning(result: BleDevice?) {

        }

        /**
         * When the scan cannot start, the failure is routed through onConnectFail(null,
         * OtherException), so the caller sees it as a connect failure with no device.
         */
        override fun onScanStarted(isActive: Boolean) {
            if (!isActive) {
                SuperSenseLogger.debug(getTag(), "扫描异常，无法进行连接操作")
                connectCallback.onConnectFail(
                    null,
                    OtherException("连接失败")
                )
            }
        }

        override fun onConnectFail(bleDevice: BleDevice?, exception: BleException?) {
            SuperSenseLogger.debug(getTag(), exception?.toString() ?: "连接异常")
            if (exception is TimeoutException) {
                // Only a TimeoutException is retried. With retryCount 0, 1 and 2 a new
                // attempt starts, so there are at most 4 attempts before onConnectFail.
                if (autoReconnect && retryCount < 3) {
                    SuperSenseLogger.debug(getTag(), "连接超时，正在尝试重新连接, 当前重试次数：$retryCount")
                    // Each retry builds a fresh callback with autoReconnect true and the count one
                    // higher. It uses whatever scan rule and connect timeout were last set on the
                    // BleManager instance.
                    BleManager.getInstance().scanAndConnect(InnerConnectCallback(connectCallback, true, retryCount + 1))
                } else connectCallback.onConnectFail()
            } else {
                // Non-timeout failures, including a null exception, are never retried and reach
                // the caller with the original device and exception.
                connectCallback.onConnectFail(bleDevice, exception)
            }
        }

        override fun onConnectSuccess(
            bleDevice: BleDevice?,
            bluetoothGatt: BluetoothGatt?,
            status: Int
        ) {
            // The caller learns of the connection and receives the GATT before discoverServices
            // runs. discoverServices then schedules the battery notification at 1 s and the
            // realtime notification at 2 s.
            connectCallback.onConnectSuccess(bleDevice, bluetoothGatt, status)
            connectCallback.onServicesReady(bluetoothGatt)

            SuperSenseLogger.debug(getTag(), "开始解析服务和特性")
            discoverServices(bluetoothGatt)

            // getVersionInfo waits only 300 ms, so the version request on NOTIFY_UUID starts
            // before the battery and realtime subscriptions. onReady is called from inside this
            // callback.
            getVersionInfo { isSuccess, version ->
                if (isSuccess) {
                    SuperSenseLogger.debug(getTag(), "version: $version")
                    // Reads four hex pairs: hardware major, hardware minor, firmware major and
                    // firmware minor. Minors below 10 get a leading zero. Example: "010A0114"
                    // gives hardware 1.10 and firmware 1.20, while "01050203" gives 1.05 and 2.03.
                    // Digits after the eighth are ignored, and a shorter string leaves both stored
                    // versions unchanged.
                    version?.takeIf { it.length >= 8 }?.let {
                        val hardwareMajorHex = it.substring(0, 2)
                        val hardwareMinorHex = it.substring(2, 4)
                        val hardwareMajor = hardwareMajorHex.toInt(16)
                        val hardwareMinor = if (hardwareMinorHex.toInt(16) < 10) {
                            "0${hardwareMinorHex.toInt(16)}"
                        } else hardwareMinorHex.toInt(16).toString()
                        val hardwareVersion = "$hardwareMajor.$hardwareMinor"
                        val firmwareMajorHex = it.substring(4, 6)
                        val firmwareMinorHex = it.substring(6, 8)
                        val firmwareMajor = firmwareMajorHex.toInt(16)
                        val firmwareMinor = if(firmwareMinorHex.toInt(16) < 10) {
                            "0${firmwareMinorHex.toInt(16)}"
                        } else {
                            firmwareMinorHex.toInt(16).toString()
                        }
                        val firmwareVersion = "$firmwareMajor.$firmwareMinor"

                        setFirmwareVersion(firmwareVersion)
                        setHardwareVersion(hardwareVersion)

                        SuperSenseLogger.debug(
                            getTag(),
                            "固件版本：$firmwareVersion, 硬件版本: $hardwareVersion"
                        )
                    }
                } else {
                    SuperSenseLogger.debug(getTag(), "get version info error")
                }

                // Runs on both branches, so callers get onReady even when the version could not be
                // read.
                getCallback().onReady()
            }
        }

        override fun onDisConnected(
            isActiveDisConnected: Boolean,
            device: BleDevice?,
            gatt: BluetoothGatt?,
            status: Int
        ) {
            connectCallback.onDisConnected(isActiveDisConnected, device, gatt, status)
        }

        override fun onStartConnect() {
            connectCallback.onStartConnect()
        }

        override fun onLeScan(device: BleDevice?) {
            super.onLeScan(device)
        }

        /**
         * A null device, or a device whose getDevice() is null, ends the attempt through onConnectFail.
         */
        override fun onScanFinished(device: BleDevice?) {
            // A found device is only logged here; the connection itself goes on through the
            // library's scan-and-connect.
            if (device != null && device.device != null) {
                SuperSenseLogger.debug(getTag(), "扫描到目标，准备连接")
            } else {
                SuperSenseLogger.recordError(getTag(), "扫描不到目标设备")
                connectCallback.onConnectFail()
            }
        }

        /**
         * Looks only at the service matching SERVICE_UUID, case-insensitively, and stores the
         * first descriptor UUID of each of the three known characteristics. The fields are not
         * cleared first, so a characteristic that is missing or has no descriptors keeps the UUID
         * from an earlier connection.
         */
        private fun discoverServices(gatt: BluetoothGatt?) {
            val bluetoothGattServices = gatt?.services
            // With no gatt or an empty service list it returns before the battery and realtime
            // notifications are scheduled, so both stay off for this connection.
            if (gatt == null || bluetoothGattServices == null || bluetoothGattServices.isEmpty()) return

            for (service in bluetoothGattServices) {
                val serviceUUID = service.uuid.toString()
                SuperSenseLogger.debug(
                    getTag(),
                    "serviceUUID: $serviceUUID, target: $SERVICE_UUID"
                )
                if (serviceUUID.equals(SERVICE_UUID, ignoreCase = true)) {
                    val characteristics = service.characteristics
                    SuperSenseLogger.debug(
                        getTag(),
                        "characteristics size: ${characteristics.size}"
                    )
                    for (characteristic in characteristics) {
                        val characteristicUUID = characteristic.uuid.toString()
                        SuperSenseLogger.debug(
                            getTag(),
                            "characteristicUUID: $characteristicUUID"
                        )
                        val descriptors = characteristic.descriptors
                        // Lower-casing makes the match independent of how the platform cases the
                        // UUID string.
                        when (characteristicUUID.toLowerCase()) {
                            "86530005-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                if (descriptors.size > 0) {
                                    batteryDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(getTag(), "battery descriptor uuid: $batteryDescriptorUuid")
                                }
                            }

                            "86530004-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                if (descriptors.size > 0) {
                                    commandDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(getTag(), "start or write command descriptor uuid: $commandDescriptorUuid")
                                }
                            }

                            "86530003-43e6-47b7-9cb0-5fc21d4ae340" -> {
                                if (descriptors.size > 0) {
                                    realtimeDescriptorUuid = descriptors[0].uuid
                                    SuperSenseLogger.debug(getTag(), "realtime descriptor uuid: $realtimeDescriptorUuid")
                                }
                            }
                        }
                    }
                }
            }
            // 获取电池数据
            openBatteryNotification(gatt)
            enableRealTimeData(gatt)
        }

        /**
         * Waits 1 s, then subscribes to the battery characteristic on the main thread. Each
         * non-empty reading goes into batteryChannel rather than straight to parseBatteryData, so
         * the init consumer decides which readings get parsed. stopNotify only touches
         * NOTIFY_UUID, so this subscription stays open.
         */
        private fun openBatteryNotification(gatt: BluetoothGatt) {
            launch {
                delay(1000L)
                withContext(Dispatchers.Main) {
                    SuperSenseLogger.debug(getTag(), "notificationCharacteristic battery")
                    // The BleDevice is built from the gatt's own device, not taken from
                    // allConnectedDevice.
                    val device = BleDevice(gatt.device)
                    BleManager.getInstance().notify(device, SERVICE_UUID, "86530005-43e6-47b7-9cb0-5fc21d4ae340", object: BleNotifyCallback() {
                        override fun onCharacteristicChanged(data: ByteArray?) {
                            if (data == null) return

                            val value = bytesToHex(data)
                            // bytesToHex returns an empty string only for an empty array, so empty
                            // notifications never reach the channel.
                            if (value.isEmpty()) return

                            // offer on a conflated channel replaces any unread value instead of
                            // suspending the notification callback.
                            batteryChannel.offer(value)
                        }

                        override fun onNotifyFailure(exception: BleException?) {
                            SuperSenseLogger.recordError(getTag(),"battery notification open fail")
                            SuperSenseLogger.recordError(getTag(),exception.toString())
                        }

                        override fun onNotifySuccess() {
                            SuperSenseLogger.debug(getTag(),"battery notification open success")
                        }
                    })
                }
            }
        }
    }

    fun isBleSupported(): Boolean = BleManager.getInstance().isSupportBle()

    /**
     * onResult gets (true, false, device, 0, null) for each device seen. When the 10 s scan ends
     * it gets (true, true, null, count, null), and if scanning cannot start it gets (false, false,
     * null, 0, message). The rule is stored on the shared BleManager, so it replaces any rule
     * connectTo set, and a later connectTo replaces it in turn.
     */
    fun startScan(onResult: ((success: Boolean, isComplete: Boolean, device: BluetoothDevice?, count: Int, msg: String?) -> Unit)?) {
        val builder = BleScanRuleConfig.Builder()
        builder.setServiceUuids(arrayOf(UUID.fromString(SERVICE_UUID)))
        builder.setAutoConnect(false)
        builder.setScanTimeOut(10000L)
        BleManager.getInstance().initScanRule(builder.build())

        BleManager.getInstance().scan(object : BleScanCallback() {
            override fun onScanning(bleDevice: BleDevice?) {
                bleDevice?.let {
                    onResult?.invoke(true, false, it.device, 0, null)
                }
            }

            override fun onScanStarted(isActive: Boolean) {
                if (!isActive) {
                    onResult?.invoke(false, false, null, 0, "扫描失败")
                }
            }

            override fun onScanFinished(results: MutableList<BleDevice>?) {
                onResult?.invoke(true, true, null, results?.size ?: 0, null)
            }
        })
    }

    fun stopScan() {
        // Cancels only when the library reports an active scan, so calling it while idle does
        // nothing.
        if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
            SuperSenseLogger.debug(getTag(), "stop scan")
            BleManager.getInstance().cancelScan()
        }
    }

    /**
     * Returns only the first connected device; every command flow here also works on devices[0].
     */
    fun getConnectedDevice(): BluetoothDevice? {
        val connectedDevices = BleManager.getInstance().allConnectedDevice
        return if (connectedDevices.size == 0) {
            null
        } else {
            connectedDevices[0].device
        }
    }

    fun isBluetoothEnabled(): Boolean {
        return BleManager.getInstance().isBlueEnable()
    }

    fun disableBluetooth() {
        BleManager.getInstance().disableBluetooth()
    }

    fun disconnect() {
        BleManager.getInstance().disconnectAllDevice()
    }

    /**
     * Disconnects every device before destroying the manager, so no connection is left behind the
     * destroyed instance.
     */
    fun releaseBle() {
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
    }

    /**
     * Returns one connection state per address, in input order, as given by getConnectState.
     * getRemoteDevice throws IllegalArgumentException for a string that is not a valid Bluetooth
     * address, which aborts the whole query.
     */
    fun queryDeviceList(deviceIDList: List<String>): MutableList<Int> {
        SuperSenseLogger.debug(getTag(), "query device list: $deviceIDList")
        val list = mutableListOf<Int>()
        for (deviceID in deviceIDList) {
            val bluetoothDevice = BleManager.getInstance().bluetoothAdapter.getRemoteDevice(deviceID)
            val device = BleDevice(bluetoothDevice)
            val state = BleManager.getInstance().getConnectState(device)
            list.add(state)
        }

        return list
    }

    /**
     * Runs on the main thread. Any existing connection is dropped first, then a 500 ms pause
     * follows. With scan true it scans up to 10 s for this address under SERVICE_UUID, connects
     * with a 6 s timeout and retries timeouts, since autoReconnect takes the value of scan. With
     * scan false it connects directly with the same timeout and no retries.
     */
    fun connectTo(address: String, scan: Boolean, callback: ConnectCallback) {
        SuperSenseLogger.debug(getTag(), "connect to $address")
        launch(Dispatchers.Main) {
            val devices = BleManager.getInstance().allConnectedDevice
            if (devices.isNotEmpty()) {
                // close all devices
                BleManager.getInstance().disconnectAllDevice()
                delay(500L)
            }
            if (scan) {
                SuperSenseLogger.debug(getTag(),"scan and connect")
                val builder = BleScanRuleConfig.Builder()
                builder.setServiceUuids(arrayOf(UUID.fromString(SERVICE_UUID)))
                builder.setDeviceMac(address)
                builder.setAutoConnect(false)
                builder.setScanTimeOut(10000L)

                // 超时时间6s
                BleManager.getInstance().setConnectOverTime(6000L)

                BleManager.getInstance().initScanRule(builder.build())

                // 传入外部提供的回调
                BleManager.getInstance().scanAndConnect(InnerConnectCallback(callback, scan))
            } else {
                BleManager.getInstance().setConnectOverTime(6000L)
                SuperSenseLogger.debug(getTag(),"connect directly")
                BleManager.getInstance().connect(address, InnerConnectCallback(callback))
            }
        }
    }

    fun getTag() = TAG

    // 获取设备版本信息
    private fun getVersionInfo(callback: ((Boolean, String?) -> Unit)?) {
        // Uses the first connected device. After 300 ms it enables NOTIFY_UUID, sends
        // getVersionCommand once that succeeds, and passes the first reply, minus its first 4
        // reversed hex digits, to callback. A failed notify or write reports (false, null). With
        // no device it reports at once, without launching anything.
        val devices = BleManager.getInstance().allConnectedDevice
        if (devices.size == 0) {
            callback?.invoke(false, null)
            return
        }

        // The delay runs in a main-scope coroutine, so this method returns immediately and
        // callback fires later.
        this.launch {
            delay(300L)
            // get version info
            BleManager.getInstance().notify(devices[0], SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
                override fun onCharacteristicChanged(data: ByteArray?) {
                    if (data == null) return

                    val value = bytesToHex(data)

                    // Drops the first 4 hex digits of the reversed reply. A reply shorter than 4
                    // digits still reports success with a null version, which the length check in
                    // onConnectSuccess() then skips.
                    var version: String? = null
                    value?.let {
                        if (it.length >= 4) {
                            // Example: a reversed reply "ABCD010A0114" yields the version
                            // "010A0114".
                            version = it.substring(4)
                        }
                    }
                    callback?.invoke(true, version)
                    // Closes the session after the first reply, whatever that reply contains.
                    stopNotify(devices[0])
                }

                override fun onNotifyFailure(exception: BleException?) {
                    SuperSenseLogger.recordError(getTag(), exception.toString())
                    callback?.invoke(false, null)
                    stopNotify(devices[0])
                }

                // The version command goes out only from onNotifySuccess(), so every reply handled in
                // onCharacteristicChanged() follows it. startRecording, readData and clearData use the same order.
                override fun onNotifySuccess() {
                    SuperSenseLogger.debug(getTag(), "get version notification open enable")

                    // send version command
                    invokeSendGetAppVersion(devices[0], callback)
                }
            })
        }
    }

    /**
     * Formats each byte as two uppercase hex digits, then rebuilds the string with the byte order
     * reversed. Example: bytes 0x01, 0x02, 0x03 give "010203" and return "030201"; an empty array
     * returns "". Because of the reversal, prefixes checked elsewhere, such as "bb02", come from
     * the last bytes of the raw notification.
     */
    private fun bytesToHex(bytes: ByteArray): String {
        val hex = StringBuilder(bytes.size)
        for (byte in bytes) {
            // %02X formats a negative Byte as its unsigned value, so 0xBB becomes "BB" and every
            // byte adds exactly two characters.
            hex.append(String.format("%02X", byte))
        }
        val string = hex.toString()
        val length = string.length
        var reversed = ""
        if (length % 2 != 0) return reversed
        if (length == 0) return reversed

        // 按字节倒序拼接
        for (i in string.indices) {
            // Only even indexes start a pair, and each pair is prepended, so the last byte ends up
            // first.
            if (i % 2 == 0) {
                val byteHex = string.substring(i, i + 2)
                reversed = byteHex + reversed
            }
        }

        return reversed
    }

    /**
     * With no connected device it reports false at once. Otherwise the command is sent from
     * onNotifySuccess, and the first reply decides the result: only "BB01", compared
     * case-insensitively, counts as success. The session closes on that reply or when notify
     * fails.
     */
    fun startRecording(callback: ((Boolean) -> Unit)?) {
        val devices = BleManager.getInstance().allConnectedDevice
        SuperSenseLogger.debug(getTag(), "connected device size: ${devices.size}")
        if (devices.size == 0) {
            callback?.invoke(false)
            return
        }
        BleManager.getInstance().notify(devices[0], SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
            override fun onCharacteristicChanged(data: ByteArray?) {
                if (data == null) return

                val value = bytesToHex(data)
                SuperSenseLogger.debug(getTag(), "start record result: $value")
                // Reply bytes 0x01, 0xBB reverse to "BB01" and count as success.
                callback?.invoke(value.equals("bb01", ignoreCase = true))

                stopNotify(devices[0])
            }

            override fun onNotifyFailure(exception: BleException?) {
                SuperSenseLogger.recordError(getTag(), exception.toString())
                callback?.invoke(false)

                stopNotify(devices[0])
            }

            override fun onNotifySuccess() {
                SuperSenseLogger.debug(getTag(), "start record notification open success")
                invokeStartRecord(devices[0], callback)
            }
        })
    }

    /**
     * Writes startRecordCommand to NOTIFY_UUID. Only a failed write calls back from here; success
     * is decided by the notification handled in startRecording.
     */
    private fun invokeStartRecord(device: BleDevice, callback: ((Boolean) -> Unit)?) {
        BleManager.getInstance().write(device, SERVICE_UUID, NOTIFY_UUID, startRecordCommand,
            object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {
                    SuperSenseLogger.debug(getTag(), "send start record command fail")
                    SuperSenseLogger.recordError(getTag(), exception.toString())
                    callback?.invoke(false)
                }

                override fun onWriteSuccess(current: Int, total: Int, data: ByteArray?) {
                    SuperSenseLogger.debug(getTag(), "send start record command success")
                }

            }
        )
    }

    /**
     * Writes readDataCommand. A failed write reports false with an Exception built from the error
     * text; the records themselves arrive through the notify callback in readData.
     */
    private fun invokeReadCommand(device: BleDevice, callback: ((Boolean, MutableList<String>?, Exception?) -> Unit)?) {
        BleManager.getInstance().write(device,
            SERVICE_UUID,
            NOTIFY_UUID,
            readDataCommand,
            object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {
                    SuperSenseLogger.debug(getTag(), "send read command fail")
                    SuperSenseLogger.recordError(getTag(), exception.toString())
                    callback?.invoke(false, null, Exception(exception.toString()))
                }

                override fun onWriteSuccess(current: Int, total: Int, data: ByteArray?) {
                    SuperSenseLogger.debug(getTag(), "send read command success")
                }
            }
        )
    }

    /**
     * Collects records from a stream of notifications until an end frame arrives, then reports
     * (true, list, null). Parsing depends on firmwareVersion from the connect step: exactly "1.10"
     * uses BB02…CC frames, anything else, including null, uses bb02…01EF frames. Frames that fit
     * neither shape are skipped and the session stays open.
     */
    fun readData(callback: ((Boolean, MutableList<String>?, Exception?) -> Unit)?) {
        val devices = BleManager.getInstance().allConnectedDevice
        if (devices.size == 0) {
            callback?.invoke(false, null, Exception("设备未连接"))
            return
        }

        // Shared by every notification of this call and handed over whole at the end, so frames
        // keep their arrival order in the list.
        val readData = mutableListOf<String>()

        // The 30 s operate timeout is set on the shared BleManager instance, and nothing here
        // resets it after the read.
        BleManager.getInstance().setOperateTimeout(30000)

        BleManager.getInstance().notify(devices[0], SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
            override fun onCharacteristicChanged(data: ByteArray?) {
                if (data == null) return

                val value = bytesToHex(data)

                // This matches only the string built in InnerConnectCallback.onConnectSuccess, where major 1 and
                // minor 0x0A give "1.10". Frames from this firmware are "BB02<payload>CC", and the
                // read ends with "BB02FFFFFFFFCC".
                if ("1.10".equals(firmwareVersion, ignoreCase = true)) {
                    // 固件版本是1.10的，读取数据看数据的头两位是否是 bb02，并且将数据都存在数组里面，
                    // 直到读到FFFFFFFFFF为止，结果返回 true
                    if (value.isEmpty()) return
                    // In this branch, frames not starting with bb02 are ignored and the session
                    // stays open.
                    if (value.startsWith("bb02", ignoreCase = true)) {
                        val valuePre = value.replace(" ", "")
                        // Exact comparison works because bytesToHex emits uppercase digits.
                        if (valuePre == "BB02FFFFFFFFCC") {
                            SuperSenseLogger.debug(getTag(), "读取数据结束")
                            // read data finished
                            stopNotify(devices[0])
                            callback?.invoke(true, readData, null)
                        } else {
                            SuperSenseLogger.debug(getTag(), "接收数据: $valuePre")
                            if (valuePre.startsWith("BB02", ignoreCase = true) && valuePre.endsWith("CC", ignoreCase = true)) {
                                // Keeps only the payload: "BB0212345678CC" stores "12345678".
                                // Frames that start with BB02 but do not end with CC are logged
                                // and dropped.
                                readData.add(valuePre.substring(4, valuePre.length - 2))
                            } else {
                                SuperSenseLogger.debug(getTag(), "this data is illegal")
                            }
                        }
                    }

                    // This return keeps 1.10 frames out of the general parsing below.
                    return
                }

                if (value.isEmpty()) return
                // receive data head: bb02 ***** 01ef

                // 判断接受数据时是否以bb02开头，并且是否以01EF 结尾
                if (value.isNotEmpty() && value.startsWith("bb02", ignoreCase = true) && value.endsWith("01EF", ignoreCase = true)) {
                    // Past this check, a reversed frame reads as "bb02", record blocks, two
                    // 8-digit fields, then "01EF". The last 8-digit field is the record count for
                    // this frame.
                    val pureValue = value.replace(" ", "")
                    SuperSenseLogger.debug(getTag(), "receive data: $pureValue")
                    SuperSenseLogger.debug(getTag(), "receive data length: ${pureValue.length}")

                    // 去掉前4和后4位长度的标记字符
                    val markValue = pureValue.substring(4)
                    // Strips the 4-digit head and the 4-digit tail; frames left with under 8
                    // digits are logged and dropped.
                    val dataValue = markValue.substring(0, markValue.length - 4)
                    if (dataValue.length < 8) {
                        SuperSenseLogger.debug(getTag(), "this data is illegal")
                        return
                    }
                    // The count is read as an unsigned hex Long; a count of zero marks the final
                    // frame.
                    val dataCountStr = dataValue.substring(dataValue.length - 8, dataValue.length)
                    // 数据条数
                    val dataCount = dataCountStr.toLong(16)
                    SuperSenseLogger.debug(getTag(), "data count: $dataCount")
                    // 判断数据是否读取完成
                    if (dataCount == 0L) {
                        // 已经到底了
                        SuperSenseLogger.debug(getTag(), "读取数据结束")

                        val safeFirmwareVersion = firmwareVersion
                        // When compareVersion ranks the firmware above "1.14", the first 8 digits
                        // of the final frame are read as a total that is only logged.
                        if (safeFirmwareVersion != null && compareVersion(safeFirmwareVersion, "1.14") > 0) {
                            val countHex = dataValue.substring(0, 8)
                            val totalCount = countHex.toLong(16)

                            SuperSenseLogger.debug(getTag(), "从数据段解析到的数据总数：$totalCount")
                        }

                        // Notifications stop before the callback runs, so the callback can start
                        // another NOTIFY_UUID flow on a closed session.
                        stopNotify(devices[0])

                        SuperSenseLogger.debug(getTag(), "解析汇总的有效数据总数：${readData.size}")

                        // 一切正常
                        callback?.invoke(true, readData, null)
                    } else {
                        // 继续读
                        var recordsHex = dataValue.substring(0, dataValue.length - 8)
                        if (recordsHex.length < 8) {
                            SuperSenseLogger.debug(getTag(), "this data is illegal")
                            return
                        }
                        val count = recordsHex.substring(recordsHex.length - 8, recordsHex.length).toLong(16)
                        // 去掉后面的数据长度和编号
                        recordsHex = recordsHex.substring(0, recordsHex.length - 8)
                        // 从后面开始解析数据，每次取4个字节的长度(8位)

                        var i = 0L
                        // Takes 8-digit records from the right end, at most dataCount of them, and
                        // stops early if fewer remain. Example: data
                        // "11111111222222220000000500000002" gives count 2 and drops "00000005".
                        // It then adds "22222222" and then "11111111", so records within a frame
                        // are stored right to left, and digits beyond the counted records are
                        // ignored.
                        while (i < dataCount && recordsHex.length >= 8) {
                            val record = recordsHex.substring(recordsHex.length - 8)
                            SuperSenseLogger.debug(getTag(), "接收数据段: $record")

                            readData.add(record)

                            recordsHex = recordsHex.substring(0, recordsHex.length - 8)

                            i ++
                        }
                    }
                }
            }

            // Only the error text is passed on; records gathered before the failure are not handed
            // to the callback.
            override fun onNotifyFailure(exception: BleException?) {
                SuperSenseLogger.recordError(getTag(), exception.toString())
                callback?.invoke(false, null, Exception(exception.toString()))

                stopNotify(devices[0])
            }

            // The read command goes out only after notifications are on, so the first data frame
            // cannot arrive unheard.
            override fun onNotifySuccess() {
                SuperSenseLogger.debug(getTag(), "read data notification open success")
                invokeReadCommand(devices[0], callback)
            }
        })
    }

    /**
     * With no device it reports false at once. Otherwise the first reply decides: "BB03", compared
     * case-insensitively, is success and anything else is failure, and the session closes after
     * that reply.
     */
    fun clearData(callback: ((Boolean) -> Unit)?) {
        val devices = BleManager.getInstance().allConnectedDevice
        if (devices.size == 0) {
            callback?.invoke(false)
            return
        }

        BleManager.getInstance().notify(devices[0], SERVICE_UUID, NOTIFY_UUID, object : BleNotifyCallback() {
            override fun onCharacteristicChanged(data: ByteArray?) {
                if (data == null) return

                val value = bytesToHex(data)

                // Reply bytes 0x03, 0xBB reverse to "BB03" and count as success.
                if (value.equals("bb03", ignoreCase = true)) {
                    SuperSenseLogger.debug(getTag(), "clear data success")
                    callback?.invoke(true)
                }else {
                    // 失败
                    SuperSenseLogger.debug(getTag(), "clear data fail")
                    callback?.invoke(false)
                }

                stopNotify(devices[0])
            }

            override fun onNotifyFailure(exception: BleException?) {
                SuperSenseLogger.recordError(getTag(), "clear data notification open fail: $exception")
                callback?.invoke(false)
                stopNotify(devices[0])
            }

            override fun onNotifySuccess() {
                SuperSenseLogger.debug(getTag(), "clear data notification open enable")
                invokeStartClear(devices[0], callback)
            }
        })
    }

    // 清除数据
    private fun invokeStartClear(device: BleDevice, callback: ((Boolean) -> Unit)?) {
        // Writes startClearCommand; only a failed write calls back from here, and success waits
        // for the reply in clearData.
        BleManager.getInstance().write(device, SERVICE_UUID, NOTIFY_UUID, startClearCommand,
            object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {
                    SuperSenseLogger.debug(getTag(), "send start clear command fail")
                    SuperSenseLogger.recordError(getTag(), exception.toString())
                    callback?.invoke(false)
                }

                override fun onWriteSuccess(current: Int, total: Int, data: ByteArray?) {
                    SuperSenseLogger.debug(getTag(), "send start clear command success")
                }

            }
        )
    }

    private fun invokeSendGetAppVersion(
        device: BleDevice,
        callback: ((Boolean, String?) -> Unit)?
    ) {
        // Writes getVersionCommand. A failed write reports (false, null); the version itself
        // arrives through the notify callback in getVersionInfo.
        BleManager.getInstance().write(device, SERVICE_UUID, NOTIFY_UUID, getVersionCommand,
            object : BleWriteCallback() {
                override fun onWriteFailure(exception: BleException?) {
                    SuperSenseLogger.debug(getTag(), "send get app version command fail")
                    SuperSenseLogger.recordError(getTag(), exception.toString())
                    callback?.invoke(false, null)
                }

                override fun onWriteSuccess(current: Int, total: Int, data: ByteArray?) {
                    SuperSenseLogger.debug(getTag(), "send get app version command success")
                }

            }
        )
    }

    fun getFirmwareVersion(): String? {
        return firmwareVersion
    }

    fun getHardwareVersion(): String? {
        return hardwareVersion
    }

    fun isRealtimeEnabled(): Boolean {
        return realtimeEnabled
    }

    fun getBatteryCallback(): ((Boolean, Int, String?) -> Unit)? {
        return batteryCallback
    }

    /**
     * Also set in onConnectSuccess. readData branches on this value, so setting it by hand changes
     * how read frames are parsed.
     */
    fun setFirmwareVersion(firmwareVersion: String?) {
        this.firmwareVersion = firmwareVersion
    }

    fun setHardwareVersion(hardwareVersion: String?) {
        this.hardwareVersion = hardwareVersion
    }

    /**
     * Apart from this setter, realtimeEnabled is only ever set to true, by a non-empty realtime
     * notification; this setter is the only way it returns to false.
     */
    fun setRealtimeEnabled(enabled: Boolean) {
        this.realtimeEnabled = enabled
    }

    /**
     * Each battery delivery reads this field inside its own coroutine, so a callback set before
     * that coroutine runs is the one that receives the reading.
     */
    fun setBatteryCallback(batteryCallback: ((Boolean, Int, String?) -> Unit)?) {
        this.batteryCallback = batteryCallback
    }

    /**
     * After 2 s, subscribes on the main thread to the realtime characteristic. The payload is not
     * kept: any non-empty notification just sets realtimeEnabled to true. discoverServices calls
     * this right after scheduling the battery subscription, so the two start one second apart.
     */
    fun enableRealTimeData(gatt: BluetoothGatt) {
        launch {
            delay(2000L)
            withContext(Dispatchers.Main) {
                SuperSenseLogger.debug(getTag(), "notificationCharacteristic battery")
                val device = BleDevice(gatt.device)
                BleManager.getInstance().notify(device, SERVICE_UUID, "86530003-43e6-47b7-9cb0-5fc21d4ae340", object: BleNotifyCallback() {
                    override fun onCharacteristicChanged(data: ByteArray?) {
                        if (data == null) return

                        val value = bytesToHex(data)
                        if (value.isEmpty()) return

                        realtimeEnabled = true
                    }

                    override fun onNotifyFailure(exception: BleException?) {
                        SuperSenseLogger.recordError(getTag(),"realtime notification open fail")
                        SuperSenseLogger.recordError(getTag(),exception.toString())
                    }

                    override fun onNotifySuccess() {
                        SuperSenseLogger.debug(getTag(),"realtime notification open success")
                    }
                })
            }
        }
    }

    /**
     * Turns off NOTIFY_UUID notifications and removes their callback for the device. Every command
     * flow ends here on the same characteristic, so if a second flow starts before the first
     * finishes, either one's stopNotify ends the other's session.
     */
    private fun stopNotify(device: BleDevice) {
        BleManager.getInstance().stopNotify(device, SERVICE_UUID, NOTIFY_UUID)
        BleManager.getInstance().removeNotifyCallback(device, NOTIFY_UUID)
    }
}
