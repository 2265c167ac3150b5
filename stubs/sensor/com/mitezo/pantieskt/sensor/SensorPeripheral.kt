// Stand-in for the sensor: plays the wearable BLE peripheral through Robolectric's Bluetooth shadows, answering with the data it is given.
package com.mitezo.pantieskt.sensor

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner
import java.util.UUID

/**
 * The sensor as the app sees it over the air. It advertises [SERVICE] under [mac] and [name]; once connected it offers
 * the realtime (…0003), command (…0004) and battery (…0005) characteristics, each with a client configuration
 * descriptor.
 *
 * Everything it sends reaches the app in the sensor's byte order: the app reverses the bytes of each packet before
 * reading them as hex, so a reply the app reads as "BB01" goes out as 0x01, 0xBB.
 *
 * Commands written to …0004, answered there as notifications:
 * - AA04AA: "BB04" + hardware major, minor + firmware major, minor (one byte each).
 * - AA01AA: "BB01"; recording starts.
 * - AA02AA: the stored [records]. Firmware 1.10 sends one "BB02<record>CC" frame per record and ends with
 *   "BB02FFFFFFFFCC". Other firmware sends "BB02" + records + frame number + record count + "01EF" frames, up to
 *   [recordsPerFrame] records each, and ends with a frame of count 0 whose first field is the total.
 * - AA03AA: "BB03"; the stored records are erased.
 * Battery: on …0005 "SSLL" (status 10 idle, 20 charging, 30 full; level) when its notifications are switched on and on
 * [sendBattery]. Realtime: on …0003 each of [realtimeValues] when its notifications are switched on, and [sendRealtime].
 */
class SensorPeripheral(
    val mac: String = "C0:FF:EE:00:00:01",
    val name: String = "Sensor"
) {

    companion object {
        val SERVICE: UUID = UUID.fromString("86530001-43e6-47b7-9cb0-5fc21d4ae340")
        val REALTIME: UUID = UUID.fromString("86530003-43e6-47b7-9cb0-5fc21d4ae340")
        val COMMAND: UUID = UUID.fromString("86530004-43e6-47b7-9cb0-5fc21d4ae340")
        val BATTERY: UUID = UUID.fromString("86530005-43e6-47b7-9cb0-5fc21d4ae340")
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }

    /** Hardware version as (major, minor) bytes: (1, 2) reads "1.02" in the app. */
    var hardwareVersion: Pair<Int, Int> = 1 to 2

    /** Firmware version as (major, minor) bytes: (1, 10) reads "1.10", (1, 20) reads "1.20". */
    var firmwareVersion: Pair<Int, Int> = 1 to 20

    /** The stored measurements, each 4 bytes written as 8 hex digits, oldest first. */
    var records: MutableList<String> = mutableListOf()

    var recordsPerFrame = 2

    var batteryLevel = 80
    var charging = false

    /** Realtime packets (hex, in the order the app reads them) sent when realtime notifications are switched on. */
    var realtimeValues: List<String> = emptyList()

    /** False: the sensor ignores connection attempts, so they time out. */
    var connectable = true

    /** True once AA01AA was received and until the data is erased. */
    var recording = false
        private set

    /** Every command written to …0004, as hex. */
    val commands = mutableListOf<String>()

    /**
     * Every notification and the connection report are posted to the main looper, so the app's
     * callback runs on the main thread. On a real device, Android delivers BluetoothGattCallback
     * calls on a binder thread unless a Handler was passed to connectGatt.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var gatt: BluetoothGatt? = null
    private var appCallback: BluetoothGattCallback? = null
    private var service: BluetoothGattService? = null
    private val enabled = mutableSetOf<UUID>()

    val device: BluetoothDevice
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)

    /** Starts advertising and answering connections. The Bluetooth adapter must be on. */
    fun install() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val shadowDevice = Shadow.extract<ShadowBluetoothDevice>(device)
        shadowDevice.setName(name)
        shadowDevice.setGattConnectionInterceptor { newGatt -> onNewGatt(newGatt) }
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        // The scan result carries a fixed RSSI of -60 and a zero timestamp. A real scan reports
        // each advertisement with its measured signal strength and an elapsed-realtime timestamp.
        scanner.addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, 0L))
    }

    /** The connection drops as if the sensor went out of range. */
    fun disconnect() {
        val current = gatt ?: return
        gatt = null
        Shadow.extract<ShadowBluetoothGatt>(current).notifyDisconnection(mac)
    }

    fun sendBattery(level: Int = batteryLevel, charging: Boolean = this.charging) {
        batteryLevel = level
        this.charging = charging
        val status = if (charging) 0x20 else if (level >= 100) 0x30 else 0x10
        notify(BATTERY, String.format("%02X%02X", status, level))
    }

    fun sendRealtime(hex: String) {
        notify(REALTIME, hex)
    }

    private fun advertisement(): ByteArray {
        val uuid = ByteArray(16)
        // 128-bit UUIDs are advertised least significant byte first.
        for (i in 0 until 8) {
            uuid[i] = (SERVICE.leastSignificantBits ushr (8 * i)).toByte()
            uuid[8 + i] = (SERVICE.mostSignificantBits ushr (8 * i)).toByte()
        }
        val nameBytes = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06) +
            byteArrayOf(17, 0x07) + uuid +
            byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes
    }

    private fun onNewGatt(newGatt: BluetoothGatt) {
        val shadowGatt = Shadow.extract<ShadowBluetoothGatt>(newGatt)
        val gattService = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for ((uuid, properties) in listOf(
            REALTIME to BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            COMMAND to (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            BATTERY to BluetoothGattCharacteristic.PROPERTY_NOTIFY
        )) {
            val characteristic = BluetoothGattCharacteristic(
                uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
            )
            characteristic.addDescriptor(
                BluetoothGattDescriptor(
                    CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
            )
            gattService.addCharacteristic(characteristic)
            shadowGatt.allowCharacteristicNotification(characteristic)
        }
        shadowGatt.addDiscoverableService(gattService)
        val callback = shadowGatt.gattCallback
        shadowGatt.setGattCallback(Air(callback))
        // When connectable is false, the attempt gets the services and the Air callback but is
        // never reported, so the app's callback hears nothing. Android itself reports a failed
        // connection state change once its own connect timeout runs out.
        if (!connectable) return
        gatt = newGatt
        appCallback = callback
        service = gattService
        enabled.clear()
        handler.post { if (gatt === newGatt) shadowGatt.notifyConnection(mac) }
    }

    /** Sends [hex] (as the app reads it) on [uuid] if the app switched its notifications on. */
    private fun notify(uuid: UUID, hex: String) {
        val current = gatt ?: return
        val callback = appCallback ?: return
        if (uuid !in enabled) return
        val characteristic = service?.getCharacteristic(uuid) ?: return
        val bytes = wire(hex)
        handler.post {
            if (gatt !== current) return@post
            @Suppress("DEPRECATION")
            characteristic.value = bytes
            callback.onCharacteristicChanged(current, characteristic, bytes)
        }
    }

    /** The bytes of [hex] in the order the sensor sends them: reversed. */
    private fun wire(hex: String): ByteArray =
        hex.chunked(2).map { it.toInt(16).toByte() }.reversed().toByteArray()

    private fun onCommand(command: String) {
        commands.add(command)
        when (command) {
            "AA04AA" -> notify(
                COMMAND,
                String.format(
                    "BB04%02X%02X%02X%02X",
                    hardwareVersion.first, hardwareVersion.second, firmwareVersion.first, firmwareVersion.second
                )
            )
            "AA01AA" -> {
                recording = true
                notify(COMMAND, "BB01")
            }
            "AA02AA" -> sendRecords()
            "AA03AA" -> {
                records.clear()
                recording = false
                notify(COMMAND, "BB03")
            }
        }
    }

    private fun sendRecords() {
        val stored = records.map { it.uppercase().padStart(8, '0') }
        if (firmwareVersion == (1 to 10)) {
            stored.forEach { notify(COMMAND, "BB02${it}CC") }
            notify(COMMAND, "BB02FFFFFFFFCC")
            return
        }
        // Within a frame the app takes the records from the end, so the oldest goes last.
        stored.chunked(recordsPerFrame).forEachIndexed { index, frame ->
            notify(COMMAND, "BB02" + frame.reversed().joinToString("") + String.format("%08X%08X", index + 1, frame.size) + "01EF")
        }
        notify(COMMAND, "BB02" + String.format("%08X%08X", stored.size, 0) + "01EF")
    }

    /** Sits between the phone's GATT client and the app's callback: sees what the app writes and answers it. */
    private inner class Air(private val app: BluetoothGattCallback) : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) =
            app.onConnectionStateChange(gatt, status, newState)

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(gatt, mtu, status)

        @Suppress("DEPRECATION")
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            app.onDescriptorWrite(gatt, descriptor, status)
            if (gatt !== this@SensorPeripheral.gatt || descriptor.uuid != CLIENT_CONFIG) return
            val uuid = descriptor.characteristic.uuid
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                enabled.add(uuid)
                when (uuid) {
                    BATTERY -> sendBattery()
                    REALTIME -> realtimeValues.forEach { sendRealtime(it) }
                }
            } else {
                enabled.remove(uuid)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            app.onCharacteristicWrite(gatt, characteristic, status)
            if (gatt !== this@SensorPeripheral.gatt || characteristic.uuid != COMMAND) return
            onCommand(characteristic.value.joinToString("") { String.format("%02X", it) })
        }
    }
}
