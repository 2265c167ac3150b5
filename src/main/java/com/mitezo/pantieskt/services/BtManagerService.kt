/*
 * A bound Android service that wraps the BtManager singleton and turns its Bluetooth callbacks
 * into broadcasts scoped to this app's package. Clients register a client id, through onBind or
 * addClientId, and call methods on the instance returned by LocalBinder. Results of scans,
 * connects, battery updates, data reads, clears and record starts come back later as broadcasts,
 * with one copy per registered id. deviceQueue holds addresses with a pending connection:
 * connectDevice adds them and its callbacks remove them, while checkDevicesConnected, scanDevices
 * and stopScan read it. onCreate registers the adapter-state receiver and battery callback, and
 * onDestroy undoes both and cancels the coroutine scope.
 */
package com.mitezo.pantieskt.services

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.IBinder
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.util.SuperSenseLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import java.util.concurrent.ConcurrentLinkedDeque

class BtManagerService: Service(), CoroutineScope {

    companion object {
        const val ACTION_STATE_CHANGED = "mitezo.pantieskt.action.STATE_CHANGED"

        const val ACTION_BATTERY_CHANGED = "mitezo.pantieskt.action.BATTERY_CHANGED"

        const val ACTION_SCAN_RESULT = "mitezo.pantieskt.action.SCAN_RESULT"

        const val ACTION_START_RECORD = "mitezo.pantieskt.action.START_RECORD"

        const val ACTION_CLEAR_DATA = "mitezo.pantieskt.action.CLEAR_DATA"

        const val ACTION_GET_DATA = "mitezo.pantieskt.action.GET_DATA"

        const val ACTION_BT_STATE_CHANGE = "mitezo.pantieskt.action.BT_STATE_CHANGE"

        const val TAG = "BtManagerService"

        const val EXTRA_CLIENT_ID = "client_id"

        const val EXTRA_CONNECT_STATE = "connect_state"

        const val EXTRA_BATTERY_LEVEL = "battery_level"

        const val EXTRA_BATTERY_CHARGE = "battery_charge"

        const val EXTRA_SCAN_STATE = "scan_state"

        const val EXTRA_SCAN_RESULT_SIZE = "scan_result_size"

        const val EXTRA_BLUETOOTH_STATE = "bluetooth_state"

        const val EXTRA_SCAN_DEVICE_MAC = "scan_device_mac"

        const val EXTRA_SCAN_DEVICE_NAME = "scan_device_name"

        const val EXTRA_START_RECORD_RESULT = "start_record_result"

        const val EXTRA_CLEAR_RESULT = "clear_result"

        const val EXTRA_READ_STATE = "read_state"

        const val EXTRA_READ_DATA = "read_data"

        /**
         * Connection states are distinct bit values (1, 2, 4, 8, 16), but each broadcast carries
         * exactly one of them in EXTRA_CONNECT_STATE. STATE_CONNECTED is sent when services are
         * ready, and STATE_READY is sent later from onReady.
         */
        const val STATE_READY = 1

        const val STATE_CONNECTED = 1 shl 1

        const val STATE_DISCONNECTED = 1 shl 2

        const val STATE_ERROR = 1 shl 3

        const val STATE_TIMEOUT = 1 shl 4

        /**
         * Scan states are plain sequential codes, not flags, so receivers compare them for
         * equality.
         */
        const val SCAN_STATE_FOUND = 0

        const val SCAN_STATE_FAILED = 1

        const val SCAN_STATE_FINISHED = 2

        const val READ_STATE_SUCCESS = 1

        const val READ_STATE_FAILED = 2

    }

    /**
     * This holds the last address passed to connectDevice. It is set even when that call returns
     * early because the address is already queued.
     */
    private var macAddress: String? = null

    private var scanJob: Job? = null

    /**
     * Because the service implements CoroutineScope through this scope's context, the bare launch
     * and cancel() calls below act on this MainScope, and coroutines default to the main thread.
     */
    private val scope = MainScope()

    /**
     * Duplicate ids collapse into one entry. While the set is empty, broadcastIntent sends
     * nothing, so events that happen before any client registers are lost.
     */
    private val clientIds = mutableSetOf<String>()

    private lateinit var blueToothStatusReceiver: BluetoothStateReceiver

    override val coroutineContext get() = scope.coroutineContext

    /**
     * -1 means unknown. It is reset by connect errors and disconnects but not by timeouts.
     */
    private var batteryLevel = -1

    /**
     * A concurrent deque is used because the deferred scan coroutine polls it from
     * Dispatchers.Default while connect callbacks remove entries.
     */
    private val deviceQueue = ConcurrentLinkedDeque<DeviceListItem>()

    /**
     * One binder instance is created on first bind and returned to every client.
     */
    private val binder: LocalBinder by lazy {
        LocalBinder()
    }

    private fun registerBatteryCallback() {
        // The third callback argument is ignored. The lambda's batteryLevel parameter shadows the
        // field; dispatchBattery stores it.
        BtManager.setBatteryCallback { isCharge: Boolean, batteryLevel: Int, _ ->
            SuperSenseLogger.debug(TAG, "battery level: $batteryLevel")
            dispatchBattery(isCharge, batteryLevel)
        }
    }

    /**
     * The level is cached before broadcasting, so getBatteryLevel returns the value from the
     * latest battery broadcast.
     */
    private fun dispatchBattery(isCharge: Boolean, batteryLevel: Int) {
        this.batteryLevel = batteryLevel
        val intent = Intent()
        intent.action = ACTION_BATTERY_CHANGED
        intent.putExtra(EXTRA_BATTERY_LEVEL, batteryLevel)
        intent.putExtra(EXTRA_BATTERY_CHARGE, isCharge)
        broadcastIntent(intent)
    }

    private fun dispatchBtState(enabled: Boolean) {
        val intent = Intent()
        intent.action = ACTION_BT_STATE_CHANGE
        intent.putExtra(EXTRA_BLUETOOTH_STATE, enabled)
        broadcastIntent(intent)
    }

    private fun dispatchConnectError() {
        val intent = Intent()
        intent.action = ACTION_STATE_CHANGED
        intent.putExtra(EXTRA_CONNECT_STATE, STATE_ERROR)
        broadcastIntent(intent)
        batteryLevel = -1
    }

    private fun dispatchConnectTimeout() {
        val intent = Intent()
        intent.action = ACTION_STATE_CHANGED
        intent.putExtra(EXTRA_CONNECT_STATE, STATE_TIMEOUT)
        broadcastIntent(intent)
    }

    /**
     * If BtManager reports no connected device, the READY broadcast carries no name or MAC extras.
     */
    private fun dispatchConnected() {
        val intent = Intent()
        intent.action = ACTION_STATE_CHANGED
        intent.putExtra(EXTRA_CONNECT_STATE, STATE_READY)
        val device = BtManager.getConnectedDevice()
        if (device != null) {
            intent.putExtra(EXTRA_SCAN_DEVICE_NAME, device.name)
            intent.putExtra(EXTRA_SCAN_DEVICE_MAC, device.address)
        }
        broadcastIntent(intent)
    }

    private fun dispatchDeviceConnected(bluetoothDevice: BluetoothDevice) {
        val intent = Intent()
        intent.action = ACTION_STATE_CHANGED
        intent.putExtra(EXTRA_CONNECT_STATE, STATE_CONNECTED)
        intent.putExtra(EXTRA_SCAN_DEVICE_NAME, bluetoothDevice.name)
        intent.putExtra(EXTRA_SCAN_DEVICE_MAC, bluetoothDevice.address)
        broadcastIntent(intent)
    }

    /**
     * The gatt is null when disconnect() triggers this locally, and then the broadcast has no MAC
     * extra.
     */
    private fun dispatchDisconnected(bluetoothGatt: BluetoothGatt?) {
        val intent = Intent()
        intent.action = ACTION_STATE_CHANGED
        if (bluetoothGatt != null) {
            SuperSenseLogger.debug(TAG, "disconnected: ${bluetoothGatt.device.address}")
            intent.putExtra(EXTRA_SCAN_DEVICE_MAC, bluetoothGatt.device.address)
        }
        intent.putExtra(EXTRA_CONNECT_STATE, STATE_DISCONNECTED)
        broadcastIntent(intent)
        batteryLevel = -1
    }

    /**
     * Each call starts a fresh BtManager scan that uses this callback. The callback's trailing
     * String argument is ignored.
     */
    private fun registerScanCallback() {
        BtManager.startScan {
                // On success, a set isComplete flag reports the scan as finished and sends
                // count as the result size. Otherwise the callback reports one found device, and
                // its MAC and name may be null.
                success: Boolean, isComplete: Boolean, device: BluetoothDevice?, count: Int, _:String? ->
            val intent = Intent(ACTION_SCAN_RESULT)
            if (success) {
                if (isComplete) {
                    intent.putExtra(EXTRA_SCAN_STATE, SCAN_STATE_FINISHED)
                    intent.putExtra(EXTRA_SCAN_RESULT_SIZE, count)
                } else {
                    intent.putExtra(EXTRA_SCAN_STATE, SCAN_STATE_FOUND)
                    intent.putExtra(EXTRA_SCAN_DEVICE_MAC, device?.address)
                    intent.putExtra(EXTRA_SCAN_DEVICE_NAME, device?.name)
                }
            } else {
                intent.putExtra(EXTRA_SCAN_STATE, SCAN_STATE_FAILED)
            }
            broadcastIntent(intent)
        }
    }

    /**
     * setPackage keeps delivery inside this app. The same Intent is reused and its client id is
     * overwritten on each pass, so ids {"a","b"} produce two broadcasts tagged "a" and then "b".
     * Receivers must filter on EXTRA_CLIENT_ID to avoid handling every copy.
     */
    private fun broadcastIntent(intent: Intent) {
        intent.setPackage(packageName)
        clientIds.forEach { id: String ->
            intent.putExtra(EXTRA_CLIENT_ID, id)
            sendBroadcast(intent)
        }
    }

    fun addClientId(clientId: String) {
        clientIds.add(clientId)
    }

    fun clearData() {
        BtManager.clearData {
            val intent = Intent(ACTION_CLEAR_DATA)
            intent.putExtra(EXTRA_CLEAR_RESULT, it)
            broadcastIntent(intent)
        }
    }

    /**
     * The DISCONNECTED broadcast goes out right after asking BtManager to disconnect. It has no
     * MAC extra and resets batteryLevel to -1.
     */
    fun disconnect() {
        BtManager.disconnect()
        dispatchDisconnected(null)
    }

    fun closeBluetooth() {
        BtManager.disableBluetooth()
    }

    fun getCurrentMac(): String? {
        val device = BtManager.getConnectedDevice()
        return device?.address
    }

    /**
     * This returns the live deque, not a copy. It is the same object that getDeviceQueue returns,
     * so callers that mutate it change connect and scan behaviour.
     */
    fun getConnectingQueue(): ConcurrentLinkedDeque<DeviceListItem> {
        return deviceQueue
    }

    fun getDeviceQueue(): ConcurrentLinkedDeque<DeviceListItem> {
        return deviceQueue
    }

    fun getBatteryLevel(): Int {
        return batteryLevel
    }


    fun getHardwareVersion(): String? {
        return BtManager.getHardwareVersion()
    }

    fun getFirmwareVersion(): String? {
        return BtManager.getFirmwareVersion()
    }

    fun isRealtimeDataReceived(): Boolean {
        return BtManager.isRealtimeEnabled()
    }

    fun isBluetoothEnabled(): Boolean {
        return BtManager.isBluetoothEnabled()
    }

    fun isBleSupported(): Boolean {
        return BtManager.isBleSupported()
    }

    /**
     * The returned list is indexed in parallel with addresses. Any address that is still in
     * deviceQueue has its entry forced to 1, whatever queryDeviceList reported for it.
     */
    fun checkDevicesConnected(addresses: List<String>): MutableList<Int> {
        SuperSenseLogger.debug(TAG, "query device: $addresses")
        // queryDeviceList must return a list at least as long as addresses, because entries are
        // overwritten by index. For example, with addresses [A, B], a result of [0, 2] and A
        // queued, the method returns [1, 2].
        val list = BtManager.queryDeviceList(addresses)
        if (!deviceQueue.isEmpty()) {
            addresses.forEachIndexed { index, address ->
                // devices still waiting in the connecting queue count as connecting
                if (deviceQueue.any { it.macAddress == address }) {
                    list[index] = BluetoothProfile.STATE_CONNECTING
                }
            }
        }
        return list
    }

    /**
     * The parameter defaults are "UNKNOWN" for the name and no pairing. The name is only stored in
     * the queue entry.
     */
    fun connectDevice(address: String, deviceName: String = "UNKNOWN", isPair: Boolean = false) {
        macAddress = address
        if (deviceQueue.any { it.macAddress == address }) {
            return
        }
        // This entry marks a connection as pending. Each terminal callback below (error,
        // disconnect, fail, onReady) removes this address's entry from the queue. While
        // an address is queued, repeated calls for it return early, though macAddress is still
        // updated.
        deviceQueue.offer(DeviceListItem("", address, deviceName, true, false, Date()))
        // Connection progress arrives through this anonymous callback. Each branch captures
        // address, so it removes only this call's queue entry, and concurrent connects to other
        // addresses keep theirs.
        BtManager.connectTo(
            address,
            isPair,
            object : BtManager.ConnectCallback() {

                // A failure with an exception is reported as STATE_ERROR and clears the cached
                // battery level.
                override fun onConnectFail(
                    device: BleDevice?,
                    exception: BleException?
                ) {
                    SuperSenseLogger.recordError(TAG, exception.toString())
                    deviceQueue.removeAll { it.macAddress == address }
                    dispatchConnectError()
                }

                // Success does nothing here, so the queue entry stays until onReady or one of the
                // failure callbacks runs.
                override fun onConnectSuccess(
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    stateCode: Int
                ) { }

                override fun onDisConnected(
                    isActive: Boolean,
                    device: BleDevice?,
                    gatt: BluetoothGatt?,
                    status: Int
                ) {
                    SuperSenseLogger.info(BtManagerService.TAG, "蓝牙连接已断开")
                    deviceQueue.removeAll { it.macAddress == address }
                    dispatchDisconnected(gatt)
                }

                // With a null gatt, nothing is broadcast and the address stays queued until
                // another terminal callback arrives.
                override fun onServicesReady(gatt: BluetoothGatt?) {
                    SuperSenseLogger.info(BtManagerService.TAG, "连接设备成功，正在做准备工作......")
                    if (gatt == null) {
                        return
                    }

                    dispatchDeviceConnected(gatt.device)
                }

                // This no-argument overload is treated as a timeout. It broadcasts STATE_TIMEOUT
                // and leaves batteryLevel as it was.
                override fun onConnectFail() {
                    SuperSenseLogger.recordError(BtManagerService.TAG, "连接超时")
                    deviceQueue.removeAll { it.macAddress == address }
                    dispatchConnectTimeout()
                }

                // This removes its queue entry and broadcasts STATE_READY, including the connected
                // device's name and MAC when available.
                override fun onReady() {
                    SuperSenseLogger.info(BtManagerService.TAG, "连接设备成功，准备完成")
                    deviceQueue.removeAll { it.macAddress == address }
                    dispatchConnected()
                }

            }
        )
    }

    fun releaseBle() {
        BtManager.releaseBle()
    }

    /**
     * Chunks are concatenated with no separator, so ["ab", "cd"] becomes "abcd". Null or empty
     * data still counts as success and sends "". A failed read sends READ_STATE_FAILED with no
     * data extra.
     */
    fun fetchData() {
        BtManager.readData { success: Boolean, data: List<String>?, ex: Exception? ->
            val intent = Intent(ACTION_GET_DATA)
            val line = StringBuilder()
            if (success) {
                if (data == null || data.size == 0) {
                    SuperSenseLogger.debug(TAG, "data is empty")
                    intent.putExtra(EXTRA_READ_STATE, READ_STATE_SUCCESS)
                    intent.putExtra(EXTRA_READ_DATA, "")
                } else {
                    SuperSenseLogger.debug(TAG, "data: $data")
                    data.forEach { line.append(it) }
                    intent.putExtra(EXTRA_READ_STATE, READ_STATE_SUCCESS)
                    intent.putExtra(EXTRA_READ_DATA, line.toString())
                }
            } else {
                if (ex != null) {
                    SuperSenseLogger.recordErrorWithException(TAG, "", ex)
                }
                intent.putExtra(EXTRA_READ_STATE, READ_STATE_FAILED)
            }
            broadcastIntent(intent)
        }
    }

    fun removeClientId(clientId: String) {
        clientIds.remove(clientId)
    }

    /**
     * When a connection is pending, the scan is deferred. The coroutine rechecks the queue every 5
     * s and stops waiting after five delays, at most about 25 s, then scans even if a device is
     * still queued. scanJob is only set in this deferred branch.
     */
    fun scanDevices() {
        if (!deviceQueue.isEmpty()) {
            scanJob = launch(Dispatchers.Default) {
                var waitCount = 0
                while (true) {
                    if (deviceQueue.isEmpty() || waitCount >= 5) {
                        break
                    }
                    SuperSenseLogger.debug(TAG, "设备正在连接，尝试等待5s后再检查")
                    delay(5000)
                    ++waitCount
                }
                SuperSenseLogger.debug(TAG, "没有正在连接的设备，此时可以直接扫描")
                // registerScanCallback is switched back to the main thread because the wait loop
                // runs on Dispatchers.Default.
                withContext(Dispatchers.Main) {
                    registerScanCallback()
                }
            }
        } else {
            SuperSenseLogger.debug(TAG, "没有正在连接的设备，直接扫描")
            registerScanCallback()
        }
    }

    fun startRecord() {
        SuperSenseLogger.debug(TAG, "是否接收到了实时数据: ${isRealtimeDataReceived()}")
        BtManager.startRecording {
            val intent = Intent(ACTION_START_RECORD)
            intent.putExtra(EXTRA_START_RECORD_RESULT, it)
            broadcastIntent(intent)
        }
    }

    /**
     * Cancelling scanJob first drops any deferred scan that has not started. While a connection is
     * pending, BtManager's scan is left running.
     */
    fun stopScan() {
        SuperSenseLogger.debug(TAG, "stop scan")
        scanJob?.cancel()
        scanJob = null
        if (!deviceQueue.isEmpty()) {
            SuperSenseLogger.debug(TAG, "设备正在扫描并连接，此时不需要停止扫描")
            return
        }
        BtManager.stopScan()
    }

    /**
     * Intent extras are not part of intent matching, so the system may hand out the first binder
     * without calling this again. Other clients can register their ids with addClientId.
     */
    override fun onBind(intent: Intent?): IBinder {
        intent?.getStringExtra(EXTRA_CLIENT_ID)?.let {
            clientIds.add(it)
        }
        return binder
    }

    /**
     * The receiver must exist before onDestroy runs, because onDestroy unregisters it without a
     * check.
     */
    override fun onCreate() {
        super.onCreate()
        blueToothStatusReceiver = BluetoothStateReceiver()
        registerReceiver(
            blueToothStatusReceiver,
            IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        )
        registerBatteryCallback()
    }

    override fun onDestroy() {
        super.onDestroy()
        SuperSenseLogger.debug(TAG, "onDestroy")
        // Bluetooth is switched off before the Bluetooth state receiver is unregistered; a deferred
        // scan still waiting ends with the service.
        BtManager.disableBluetooth()
        unregisterReceiver(blueToothStatusReceiver)
        // This cancels the MainScope, which stops a deferred scan that is still waiting.
        cancel()
    }

    /**
     * Returning the superclass result does not ask for onRebind, so clients that bind again are
     * not re-added here.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        intent?.getStringExtra(EXTRA_CLIENT_ID)?.let {
            clientIds.remove(it)
        }
        return super.onUnbind(intent)
    }

    inner class BluetoothStateReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent?.action) {
                // A missing state extra defaults to -1 and falls to the no-op branch. When
                // Bluetooth turns off, clients get the adapter-state broadcast before BtManager is
                // told to disconnect.
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)) {
                    BluetoothAdapter.STATE_OFF -> {
                        SuperSenseLogger.info(TAG, "蓝牙关闭")
                        dispatchBtState(false)
                        BtManager.disconnect()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        SuperSenseLogger.info(TAG, "蓝牙开启")
                        dispatchBtState(true)
                    }
                    else -> {
                        // do nothing
                    }
                }

            }
        }

    }


    /**
     * Clients in the same process get the service instance itself from this binder and call its
     * public methods directly.
     */
    inner class LocalBinder: Binder() {

        fun getService() = this@BtManagerService

    }

}
