/*
 * Drives the sensor job on the device-connect screen and the home tab, against SensorPeripheral
 * objects installed into Bluetooth and the server. setUp logs in a fixed user, turns Bluetooth on
 * and clears local devices; tearDown shuts BleManager down so scans and connections do not leak
 * into the next test. bindService() must run before an activity starts, so that the screen's bind
 * to BtManagerService gets a live binder. Timeouts in the app are reached by advancing the main
 * looper's clock with idle(seconds), not by waiting in real time. The helpers read private fields
 * and view trees to find rows, dialogs and their messages.
 */
package com.mitezo.pantieskt.device

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.*
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import android.view.*
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.net.*
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.services.*
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.adapters.DeviceConnectAdapter
import com.mitezo.pantieskt.ui.fragments.HomeTopFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowContextImpl
import stubs.server.StubServer
import java.time.Duration

/** The sensor job, with the stand-in sensor and server. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceConnectJobTest.SendsCopies::class])
class DeviceConnectJobTest : WithStubServer() {

    /** Each receiver gets its own copy, as on Android (Robolectric passes on the sender's). */
    @Implements(className = "android.app.ContextImpl")
    class SendsCopies : ShadowContextImpl() {
        @Implementation override fun sendBroadcast(intent: Intent) = super.sendBroadcast(Intent(intent))
    }


    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use shadows whatever the default adapter currently is.
     */
    private val bt get() = shadowOf(BluetoothAdapter.getDefaultAdapter())
    /**
     * Tests change this sensor's fields (connectable, batteryLevel) before installing it.
     */
    private val sensor = SensorPeripheral("C0:FF:EE:00:00:02", "Sensor-02")
    private val location = Manifest.permission.ACCESS_FINE_LOCATION

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // The field is static (it is read with a null receiver) and lives as long as the process,
        // so it is zeroed before every test to keep earlier tests' timing out.
        BtManager::class.java.getDeclaredField("lastBatteryUpdateTime").apply { isAccessible = true }.setLong(null, 0L)
        bt.setEnabled(true)
        runBlocking {
            val api = NetManager.restApi
            val phone = "13800000002"
            api.getAuthCode(phone)
            val login = api.login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()).data!!
            NetManager.saveToken(login.token, login.refreshToken)
            // Stores the server's user info locally, as after a real login.
            UserStore.setUserInfo(api.getUserInfo().data)
        }
        // Starts each test with no locally known devices.
        UserStore.devices.clear()
    }

    @After
    fun tearDown() = BleManager.getInstance().run { cancelScan(); destroy(); idle(1) }

    /**
     * Advances the main looper's clock by the given seconds, running everything due in that span.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * Reads a private field declared on the object's own class; fields inherited from a superclass
     * are not found.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    /**
     * Each retry first asserts that the 15 real seconds have not passed, so a timeout fails with
     * "waiting for" and the thing awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    private fun serverDevices() = runBlocking { NetManager.restApi.getDeviceList() }.data!!

    /**
     * Any bindService for BtManagerService's component then receives the binder from onBind of a
     * freshly created service.
     */
    private fun bindService() = shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app,
        BtManagerService::class.java), create(BtManagerService::class.java).onBind(null))

    /**
     * One simulated second after launch lets the screen finish starting up.
     */
    private fun open() = bindService().let { launch(DeviceConnectActivity::class.java) }
        .also { idle(1) }

    private fun DeviceConnectActivity.grantLocation() {
        shadowOf(app).grantPermissions(location)
        // Request code 100 with a result of 0, which is PackageManager.PERMISSION_GRANTED.
        onRequestPermissionsResult(100, arrayOf(location), intArrayOf(0))
    }

    private fun DeviceConnectActivity.pressOk() {
        // Runs pending tasks first so a dialog that was just shown is attached before it is looked
        // up.
        idle(0)
        (supportFragmentManager.fragments.last { it is MessageDialog }.view as ViewGroup).tap(R.id.okBtn)
    }

    /**
     * The message of every MessageDialog, read from its private message field.
     */
    private fun DeviceConnectActivity.dialogs() =
        supportFragmentManager.fragments.filterIsInstance<MessageDialog>().map { it.field("message").toString() }

    // The screen's own adapter (SwipeRecyclerView wraps it).
    private fun DeviceConnectActivity.rows() = (field("adapter") as DeviceConnectAdapter).devices

    /**
     * Waits until the row for mac is bound and the child view shown is visible. An unknown mac
     * gives index -1, which has no view holder, so the wait goes on.
     */
    private fun DeviceConnectActivity.row(mac: String, shown: Int): ViewGroup {
        var row: ViewGroup? = null
        waitFor("$mac showing $shown") {
            row = findViewById<RecyclerView>(R.id.scanResultListRv)
                .findViewHolderForAdapterPosition(rows().indexOfFirst { it.mac == mac })?.itemView as ViewGroup?
            row?.findViewById<View>(shown)?.isShown == true
        }
        return row!!
    }

    /**
     * Asserts the view is shown before clicking, so a hidden button makes the test fail instead of
     * being clicked.
     */
    private fun ViewGroup.tap(id: Int) = findViewById<View>(id).run { assertTrue(isShown); performClick() }
    private fun ViewGroup.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun scanFindingNothingAsksOnceToSwitchTheSensorOn() {
        // With the location provider on, the scan can start once location permission is granted.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = open()
        activity.grantLocation()
        // No sensor is installed, so eleven simulated seconds let the scan end empty and its
        // dialog appear.
        idle(11)
        // Exactly one dialog, asking the user to switch the sensor on.
        assertEquals(listOf(app.getString(R.string.text_device_not_open)), activity.dialogs())
        // OK rescans; the next empty scan asks no more.
        activity.pressOk()
        // Seventeen simulated seconds cover the rescan that OK starts, which must end without a
        // second dialog.
        idle(17)
        assertTrue(activity.dialogs().isEmpty())
    }

    @Test
    fun connectToASilentSensorTimesOut() {
        // This sensor never accepts a connection.
        install(sensor.apply { connectable = false })
        val activity = open()
        activity.grantLocation()
        activity.row(sensor.mac, R.id.connectBtn).tap(R.id.connectBtn)
        // Seven simulated seconds let the connection attempt time out.
        idle(7)
        assertEquals(listOf("连接失败，请确认设备是否进入匹配模式并开启了手机系统位置服务"), activity.dialogs())
        // Once it fails, no row may still show a connection in progress.
        assertTrue(activity.rows().none { it.isConnecting })
    }

    /** The main screen's home tab, with the sensor bound on the server as the default. */
    private fun startHome(autoConnect: Boolean): HomeTopFragment {
        // priority true binds the sensor on the server as the default device.
        runBlocking { NetManager.restApi.addBindDevice(mapOf("macAddress" to sensor.mac,
            "nickname" to sensor.name, "priority" to true).toRequestBody()) }
        // Clears the user info that setUp stored.
        UserStore.setUserInfo(null)
        // commit writes synchronously, so both flags are in place before MainActivity starts.
        // auto_connect decides whether home connects on its own.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit()
            .putBoolean("hasShowGuide", true).putBoolean("auto_connect", autoConnect).commit()
        bindService()
        val main = launch(MainActivity::class.java)
        var home: HomeTopFragment? = null
        waitFor("home") {
            // HomeTopFragment sits one level down, among the children of the activity's fragments.
            home = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<HomeTopFragment>().firstOrNull()
            home?.view != null
        }
        return home!!.also { idle(1) }
    }

    @Test
    fun homeTabConnectsTheDefaultSensorOnStartAndShowsItsBattery() {
        install(sensor.apply { batteryLevel = 76 })
        val home = startHome(autoConnect = true)
        // Grants location to the home fragment with request code 100 and result 0 (granted).
        home.onRequestPermissionsResult(100, arrayOf<String?>(location), intArrayOf(0))
        val view = home.requireView() as ViewGroup
        // Connected once the status shows the no_sync_data text.
        waitFor("connected home") { view.text(R.id.connectStatusTv) == app.getString(R.string.no_sync_data) }
        idle(2)
        assertEquals("76%", view.text(R.id.batteryLevelTv))
        assertTrue(view.findViewById<View>(R.id.batteryIv).isShown)
    }

    @Test
    fun findsConnectsBindsSwitchesAndUnbindsSensorsFromTheHomeTab() {
        val home = startHome(autoConnect = false).requireView() as ViewGroup
        assertEquals("未连接设备", home.text(R.id.connectStatusTv))
        // Bluetooth is off, so the connect screen has to ask for it.
        bt.setEnabled(false)
        home.tap(R.id.startConnectBtn)
        // Drains every started activity and launches the connect screen from the last one.
        val screen = launch(DeviceConnectActivity::class.java,
            generateSequence { shadowOf(app).nextStartedActivity }.last())
        idle(1)
        // The switch asks the system to turn Bluetooth on.
        screen.findViewById<View>(R.id.openBtBtn).apply { isPressed = true; performClick() }
        val request = shadowOf(screen).nextStartedActivityForResult
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
        bt.setEnabled(true)
        // Firmware (2, 5) is expected to read back as "2.05" further down.
        val new = SensorPeripheral("C0:FF:EE:00:00:03", "Sensor-03").apply { firmwareVersion = 2 to 5 }.also { install(it) }
        install(sensor)
        // The adapter is enabled before the OK result is delivered, so the screen finds Bluetooth
        // on.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null)
        screen.grantLocation()
        // A new sensor shows by name; a tap connects and binds it as the default.
        val row = screen.row(new.mac, R.id.connectBtn)
        assertEquals(new.name, row.text(R.id.deviceNameTv))
        row.tap(R.id.connectBtn)
        // The server lists the new sensor first, with priority set.
        waitFor("new default") { serverDevices().first().run { macAddress == new.mac && priority } }
        // Its row now shows the default checkbox.
        screen.row(new.mac, R.id.defaultCb)
        assertEquals("2.05" to "1.02", BtManager.getFirmwareVersion() to BtManager.getHardwareVersion())
        // A tap on the other bound sensor makes it the default once connected.
        screen.row(sensor.mac, R.id.connectBtn).tap(R.id.connectBtn)
        // Switching the default asks for confirmation first.
        screen.pressOk()
        waitFor("switched default") { serverDevices().first().run { macAddress == sensor.mac && priority } }
        screen.row(sensor.mac, R.id.defaultCb)
        // The swipe menu unbinds the new sensor.
        (screen.row(new.mac, R.id.deviceNameTv).getChildAt(2) as ViewGroup).getChildAt(0).performClick()
        // Confirms the unbind started from the row's swipe menu.
        screen.pressOk()
        waitFor("unbound") { serverDevices().none { it.macAddress == new.mac } }
        // Home ends up connected, to the sensor that remained the default.
        waitFor("connected home") { home.text(R.id.connectStatusTv) == app.getString(R.string.no_sync_data) }
    }
}
