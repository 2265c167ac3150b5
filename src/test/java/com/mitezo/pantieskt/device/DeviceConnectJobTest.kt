package com.mitezo.pantieskt.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.view.View
import android.widget.TextView
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.fragments.HomeTopFragment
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

/** The sensor on DeviceConnectActivity and the home tab, with the stand-in sensor and server. */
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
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

    private fun Activity.grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
    }

    private fun Activity.pressOk() {
        idle(0)
        val dialog = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<MessageDialog>().last()
        dialog.requireView().findViewById<AppCompatTextView>(R.id.okBtn).performClick()
        idle(0)
    }

    private fun Activity.dialogs() = (this as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
        .filterIsInstance<MessageDialog>().map {
            MessageDialog::class.java.getDeclaredField("message").apply { isAccessible = true }.get(it).toString()
        }

    @Test
    fun scanFindingNothingAsksOnceToSwitchTheSensorOn() {
        shadowOf(app.getSystemService(android.location.LocationManager::class.java))
            .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        val activity = open()
        activity.grantLocation()
        idle(11)
        assertEquals(listOf(app.getString(R.string.text_device_not_open)), activity.dialogs())
        // OK rescans 5 s later; the next empty scan keeps scanning without asking again.
        activity.pressOk()
        idle(17)
        assertEquals(emptyList<String>(), activity.dialogs())
    }

    /** Starts the app's main screen with the sensor bound on the server as the default, and returns its home tab. */
    private fun startHome(autoConnect: Boolean): HomeTopFragment {
        runBlocking {
            NetManager.restApi.addBindDevice(
                mutableMapOf<String, Any>("macAddress" to sensor.mac, "nickname" to sensor.name, "priority" to true).toRequestBody()
            )
        }
        UserStore.setUserInfo(null)
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
            .putBoolean("hasShowGuide", true).putBoolean("auto_connect", autoConnect).commit()
        val service = Robolectric.buildService(BtManagerService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BtManagerService::class.java), service.onBind(null)
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var home: HomeTopFragment? = null
        waitFor("the home tab") {
            home = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<HomeTopFragment>().firstOrNull()
            home?.view != null
        }
        idle(1)
        return home!!
    }

    @Test
    fun homeTabConnectsTheDefaultSensorOnStartAndShowsItsBattery() {
        sensor.batteryLevel = 76
        sensor.install()
        val home = startHome(autoConnect = true)
        home.onRequestPermissionsResult(100, arrayOf<String?>(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        idle(3)
        waitFor("the connected home tab") {
            home.requireView().findViewById<TextView>(R.id.connectStatusTv).text == app.getString(R.string.no_sync_data)
        }
        idle(2)
        assertEquals("76%", home.requireView().findViewById<TextView>(R.id.batteryLevelTv).text.toString())
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.batteryIv).visibility)
        assertEquals(sensor.mac, BleManager.getInstance().allConnectedDevice.single().mac)
    }
}
