/*
 * Exercises BtManagerService in Robolectric, with a SensorPeripheral installed as the Bluetooth
 * device. Results are read only from the broadcasts the service sends to one registered client id.
 * setUp enables the shadowed adapter and the BLE feature, configures BleManager, resets
 * BtManager's static battery timestamp, installs the sensor, then creates the service and
 * registers the client. tearDown undoes these steps so that no connection carries into the next
 * test. Time moves by idling the main looper for fixed spans, which runs the service's delayed
 * steps and the library's timeouts.
 */
package com.mitezo.pantieskt.services

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.sensor.SensorPeripheral
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * BtManagerService drives BtManager and the BLE library against the stand-in sensor, through Robolectric's Bluetooth
 * shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BtManagerServiceTest {

    /**
     * broadcasts() keeps only the intents that carry this id.
     */
    private val client = "test-client"
    private lateinit var app: Application
    private lateinit var sensor: SensorPeripheral
    private lateinit var service: BtManagerService

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // As PantiesApplication configures it.
        BleManager.getInstance().init(app)
        // Sets one connection at a time, 3 reconnect attempts 5 s apart, 20-byte write chunks, a
        // 15 s connect timeout and a 5 s operation timeout.
        BleManager.getInstance().setMaxConnectCount(1).setReConnectCount(3, 5000L).setSplitWriteNum(20)
            .setConnectOverTime(15000L).setOperateTimeout(5000)
        // BtManager lives for the whole process: let the battery throttle start afresh.
        BtManager::class.java.getDeclaredField("lastBatteryUpdateTime").apply { isAccessible = true }.setLong(null, 0L)
        sensor = SensorPeripheral(mac = "C0:FF:EE:00:00:01", name = "Sensor-01")
        // These are the frames the sensor returns on a read. The mixed case is checked later, when
        // the joined result comes out upper-case.
        sensor.records = mutableListOf("0000a1b2", "0000C3D4", "12345678")
        sensor.batteryLevel = 76
        // Installs the sensor into the Bluetooth shadows before the service is created.
        sensor.install()
        // Only create() runs, so the test calls onDestroy itself in tearDown.
        service = Robolectric.buildService(BtManagerService::class.java).create().get()
        service.addClientId(client)
    }

    @After
    fun tearDown() {
        BleManager.getInstance().cancelScan()
        BleManager.getInstance().destroy()
        service.onDestroy()
        sensor.disconnect()
        // Runs callbacks queued by the teardown steps.
        idle(1)
    }

    /**
     * idleFor advances the looper clock, so delayed posts within that span run without waiting in
     * real time.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * broadcastIntents lists every broadcast the app sent, in order.
     */
    private fun broadcasts(action: String): List<Intent> = shadowOf(app).broadcastIntents.filter {
        it.action == action && it.getStringExtra(BtManagerService.EXTRA_CLIENT_ID) == client
    }

    /**
     * A state broadcast without the extra yields -1 and fails the comparisons.
     */
    private fun states() = broadcasts(BtManagerService.ACTION_STATE_CHANGED)
        .map { it.getIntExtra(BtManagerService.EXTRA_CONNECT_STATE, -1) }

    /**
     * The client must see exactly CONNECTED then READY within 3 s of looper time, and no other
     * state.
     */
    private fun connect() {
        service.connectDevice(sensor.mac, sensor.name, true)
        idle(3)
        assertEquals(listOf(BtManagerService.STATE_CONNECTED, BtManagerService.STATE_READY), states())
    }

    @Test
    fun scanFindsTheSensor() {
        service.scanDevices()
        // 11 s covers the whole scan and its closing report.
        idle(11)
        val scans = broadcasts(BtManagerService.ACTION_SCAN_RESULT)
        // Expects one FOUND report for the sensor and one FINISHED report counting one device.
        assertEquals(2, scans.size)
        assertEquals(BtManagerService.SCAN_STATE_FOUND, scans[0].getIntExtra(BtManagerService.EXTRA_SCAN_STATE, -1))
        assertEquals(sensor.mac, scans[0].getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC))
        assertEquals(sensor.name, scans[0].getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_NAME))
        assertEquals(BtManagerService.SCAN_STATE_FINISHED, scans[1].getIntExtra(BtManagerService.EXTRA_SCAN_STATE, -1))
        assertEquals(1, scans[1].getIntExtra(BtManagerService.EXTRA_SCAN_RESULT_SIZE, -1))
    }

    @Test
    fun connectsThenIsReadyWithTheVersions() {
        // Versions are major-to-minor pairs, and the minor part is shown with two digits: 1 to 20
        // reads "1.20" and 1 to 2 reads "1.02".
        sensor.hardwareVersion = 1 to 2
        sensor.firmwareVersion = 1 to 20
        connect()
        val ready = broadcasts(BtManagerService.ACTION_STATE_CHANGED).last()
        assertEquals(sensor.mac, ready.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC))
        assertEquals(sensor.name, ready.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_NAME))
        assertEquals("1.20", service.getFirmwareVersion())
        assertEquals("1.02", service.getHardwareVersion())
        assertEquals(sensor.mac, service.getCurrentMac())
        assertTrue(service.isBluetoothEnabled())
        // One state is returned per queried mac; 2 is the connected state.
        assertEquals(listOf(2), service.checkDevicesConnected(listOf(sensor.mac)))

        // Battery notifications are switched on a second after the services are up.
        val battery = broadcasts(BtManagerService.ACTION_BATTERY_CHANGED)
        // Exactly one battery broadcast is expected, which the throttle reset in setUp allows
        // through.
        assertEquals(1, battery.size)
        assertEquals(76, battery[0].getIntExtra(BtManagerService.EXTRA_BATTERY_LEVEL, -1))
        // The default of true makes a missing charge extra fail.
        assertFalse(battery[0].getBooleanExtra(BtManagerService.EXTRA_BATTERY_CHARGE, true))
        assertEquals(76, service.getBatteryLevel())
    }

    @Test
    fun startRecordIsConfirmed() {
        connect()
        service.startRecord()
        idle(1)
        val results = broadcasts(BtManagerService.ACTION_START_RECORD)
        assertEquals(1, results.size)
        assertTrue(results[0].getBooleanExtra(BtManagerService.EXTRA_START_RECORD_RESULT, false))
        assertTrue(sensor.recording)
    }

    @Test
    fun readDataJoinsTheFrames() {
        connect()
        service.fetchData()
        idle(2)
        val results = broadcasts(BtManagerService.ACTION_GET_DATA)
        assertEquals(1, results.size)
        assertEquals(BtManagerService.READ_STATE_SUCCESS, results[0].getIntExtra(BtManagerService.EXTRA_READ_STATE, -1))
        // The three frames are joined in order and upper-cased, so "0000a1b2" becomes "0000A1B2".
        assertEquals("0000A1B20000C3D412345678", results[0].getStringExtra(BtManagerService.EXTRA_READ_DATA))
    }

    @Test
    fun readDataFromFirmware110() {
        // A sensor reporting 1.10 must give the same joined result.
        sensor.firmwareVersion = 1 to 10
        sensor.records = mutableListOf("01020304", "0A0B0C0D")
        connect()
        assertEquals("1.10", service.getFirmwareVersion())
        service.fetchData()
        idle(2)
        val results = broadcasts(BtManagerService.ACTION_GET_DATA)
        assertEquals(1, results.size)
        assertEquals("010203040A0B0C0D", results[0].getStringExtra(BtManagerService.EXTRA_READ_DATA))
    }

    @Test
    fun clearIsReportedOnce() {
        connect()
        service.clearData()
        idle(1)
        val results = broadcasts(BtManagerService.ACTION_CLEAR_DATA)
        assertEquals(1, results.size)
        assertTrue(results[0].getBooleanExtra(BtManagerService.EXTRA_CLEAR_RESULT, false))
        // After the clear the sensor's record list is empty.
        assertTrue(sensor.records.isEmpty())
    }

    @Test
    fun aPendingConnectionKeepsItsPlaceWhenAnotherIsReadyFirst() {
        // No installed sensor answers this mac, so its connection never completes.
        val away = "C0:FF:EE:00:00:99"
        service.connectDevice(away, "Sensor-99")
        // The pending connection must not broadcast any state, because connect() expects exactly
        // CONNECTED and READY.
        connect()
        // the sensor is connected (2), the other one still connecting (1)
        assertEquals(listOf(1, 2), service.checkDevicesConnected(listOf(away, sensor.mac)))
    }

    @Test
    fun connectTimesOut() {
        // The sensor ignores connects. Within 10 s of looper time the only state broadcast is
        // TIMEOUT, and no current mac remains.
        sensor.connectable = false
        service.connectDevice(sensor.mac, sensor.name)
        idle(10)
        assertEquals(listOf(BtManagerService.STATE_TIMEOUT), states())
        assertEquals(null, service.getCurrentMac())
    }

    @Test
    fun sensorGoingAwayIsReported() {
        connect()
        // The link is dropped from the sensor's side, not by the service.
        sensor.disconnect()
        idle(1)
        assertEquals(BtManagerService.STATE_DISCONNECTED, states().last())
        assertEquals(null, service.getCurrentMac())
    }
}
