package com.mitezo.pantieskt.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.services.BtManager
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.ui.activities.DeviceConnectActivity
import com.mitezo.pantieskt.ui.adapters.DeviceConnectAdapter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Duration

/** Finding, connecting, binding and unbinding the stand-in sensor on DeviceConnectActivity, with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DeviceConnectJobTest {

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            StubServer.start()
            System.setProperty("api.base_url", StubServer.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var sensor: SensorPeripheral

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        BtManager::class.java.getDeclaredField("lastBatteryUpdateTime").apply { isAccessible = true }.setLong(null, 0L)
        sensor = SensorPeripheral(mac = "C0:FF:EE:00:00:02", name = "Sensor-02")
        sensor.firmwareVersion = 1 to 20
        sensor.install()
        // Logged in as the login screen leaves it: token stored, user info held.
        runBlocking {
            NetManager.restApi.getAuthCode("13800000002")
            val login = NetManager.restApi.login(
                mutableMapOf<String, Any>("telephone" to "13800000002", "authCode" to StubServer.lastSmsCode("13800000002")!!)
                    .toRequestBody()
            ).data!!
            NetManager.saveToken(login.token, login.refreshToken)
            UserStore.setUserInfo(NetManager.restApi.getUserInfo().data)
        }
        UserStore.devices.clear()
    }

    @After
    fun tearDown() {
        BleManager.getInstance().cancelScan()
        BleManager.getInstance().destroy()
        idle(1)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Opens the screen with BtManagerService bound as bindService binds it. */
    private fun open(): Activity {
        val service = Robolectric.buildService(BtManagerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BtManagerService::class.java), service.onBind(null)
        )
        val activity = Robolectric.buildActivity(DeviceConnectActivity::class.java).setup().get()
        idle(1)
        return activity
    }

    private fun Activity.adapter() = findViewById<RecyclerView>(R.id.scanResultListRv).adapter as DeviceConnectAdapter

    private fun Activity.grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
    }

    private fun Activity.clickRow(position: Int) {
        val rv = findViewById<RecyclerView>(R.id.scanResultListRv)
        rv.measure(0, 0); rv.layout(0, 0, 1080, 1920)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun Activity.pressOk() {
        val dialog = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<MessageDialog>().last()
        dialog.requireView().findViewById<AppCompatTextView>(R.id.okBtn).performClick()
        idle(0)
    }

    @Test
    fun switchOnScanConnectBindAndUnbind() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val activity = open()
        val switch = activity.findViewById<SwitchCompat>(R.id.openBtBtn)
        assertEquals(false, switch.isChecked)

        // The switch asks the system to turn Bluetooth on.
        switch.isPressed = true
        switch.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        activity.grantLocation()
        idle(11)
        val adapter = activity.adapter()
        assertEquals(listOf("Sensor-02"), adapter.devices.map { it.deviceName })

        // Tapping the new sensor connects it; once ready it is bound on the server as the default device.
        activity.clickRow(0)
        idle(3)
        waitFor("the bind") { UserStore.devices.isNotEmpty() && adapter.devices[0].isDefault }
        val row = adapter.devices.single()
        assertTrue(row.isAdded && row.isConnected)
        assertEquals(sensor.mac, UserStore.priorityDevice!!.macAddress)
        assertEquals(sensor.mac, UserStore.getUserInfo()!!.device!!.macAddress)
        assertEquals(sensor.mac, runBlocking { NetManager.restApi.getDeviceList().data!!.single().macAddress })

        // Unbinding (the swipe menu's 删除, then OK) deletes it on the server and disconnects it.
        DeviceConnectActivity::class.java.getDeclaredMethod("showUnbindDialog", Int::class.java)
            .apply { isAccessible = true }.invoke(activity, 0)
        activity.pressOk()
        waitFor("the unbind") { adapter.devices.isEmpty() }
        idle(1)
        assertTrue(runBlocking { NetManager.restApi.getDeviceList().data!!.isEmpty() })
        assertEquals(null, BleManager.getInstance().allConnectedDevice.firstOrNull())
    }
}
