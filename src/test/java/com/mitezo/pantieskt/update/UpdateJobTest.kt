package com.mitezo.pantieskt.update

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.services.*
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.widget.*
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration
import java.util.Date

/** App and firmware updates against the stand-in server (it offers app 1.1.0 and firmware 1.20) and sensor. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = serve(File("stubs/server"))

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()

        fun serve(dir: File) {
            StubServer.start(dataDir = dir)
            System.setProperty("api.base_url", StubServer.baseUrl)
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val sensor = SensorPeripheral(mac = "C0:FF:EE:00:00:16", name = "Sensor-16")
    private lateinit var bt: BtManagerService

    @Before
    fun setUp() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        BtManager::class.java.getDeclaredField("lastBatteryUpdateTime").apply { isAccessible = true }.setLong(null, 0L)
        prefs.edit().putBoolean("hasShowGuide", true).commit()
        login()
        bt = Robolectric.buildService(BtManagerService::class.java).create().get()
        val download = Robolectric.buildService(DownloadService::class.java).create().get()
        for ((type, binder) in listOf(BtManagerService::class.java to bt.onBind(null), DownloadService::class.java to download.onBind(Intent())))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, type), ComponentName(app, type), binder)
    }

    @After
    fun tearDown() {
        BleManager.getInstance().destroy()
        idle(1)
    }

    private fun login() = runBlocking {
        NetManager.restApi.getAuthCode("13800000016")
        val r = NetManager.restApi.login(mutableMapOf<String, Any>("telephone" to "13800000016",
            "authCode" to StubServer.lastSmsCode("13800000016")!!).toRequestBody()).data!!
        NetManager.saveToken(r.token, r.refreshToken)
        UserStore.setUserInfo(null)
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun <T : Activity> open(type: Class<T>): T {
        val next = shadowOf(app).nextStartedActivity ?: throw AssertionError("nothing started")
        assertEquals(type.name, next.component!!.className)
        return Robolectric.buildActivity(type, next).setup().get()
    }

    private inline fun <reified D : DialogFragment> FragmentActivity.dialog() =
        supportFragmentManager.fragments.filterIsInstance<D>().lastOrNull { it.view != null }

    private fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
    private fun DialogFragment.click(id: Int) = assertTrue(requireView().findViewById<View>(id).performClick())
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun dfuStarted() = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == DFUService::class.java.name }

    /** Main's app check: the update dialog it shows, or null once it ended without one. */
    private fun appCheck(): AppUpdateDialog? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val checked = MainActivity::class.java.getDeclaredField("updateChecked").apply { isAccessible = true }
        var shown: AppUpdateDialog? = null
        waitFor("app check") { shown = main.dialog<AppUpdateDialog>(); shown != null || checked.getBoolean(main) }
        return shown
    }

    /** The update screen with the sensor connected; waits for both checks. */
    private fun updateScreen(battery: Int, firmware: Int): AppAndDeviceUpdateActivity {
        sensor.batteryLevel = battery
        sensor.firmwareVersion = 1 to firmware
        sensor.install()
        bt.connectDevice(sensor.mac, sensor.name, true)
        idle(3)
        val screen = Robolectric.buildActivity(AppAndDeviceUpdateActivity::class.java).setup().get()
        waitFor("both checks") {
            screen.text(R.id.appVersionName).startsWith("v1.0.0（") && screen.text(R.id.deviceVersionName).startsWith("v1.$firmware（")
        }
        return screen
    }

    @Test
    fun updateJob() {
        // Main offers the newer app; the download ends in the system's installer.
        val offer = appCheck()!!
        assertTrue(offer.text(R.id.messageTv).endsWith("v1.1.0"))
        offer.click(R.id.okBtnLayout)
        val update = open(AppUpdateActivity::class.java)
        waitFor("apk") { update.text(R.id.downloadTipsTv) == update.getString(R.string.app_download_completed) }
        assertEquals(100, update.findViewById<ProgressBar>(R.id.progressBar).progress)
        val apk = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-1.1.0.apk")
        assertArrayEquals(File("stubs/server/files/app-1.1.0.apk").readBytes(), apk.readBytes())
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        val pm = shadowOf(app.packageManager)
        pm.setCanRequestPackageInstalls(true)
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        pm.addActivityIfNotPresent(installer)
        pm.addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive")
            .apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(update).receiveResult(ask, Activity.RESULT_OK, null)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals(FileProvider.getUriForFile(app, "com.quadalio.sssupersense.fileprovider", apk), install.data)

        // The firmware: versions shown, the file downloaded, checked and handed to the DFU service.
        val screen = updateScreen(battery = 76, firmware = 10)
        assertEquals("v1.0.0（可升级至 v1.1.0）", screen.text(R.id.appVersionName))
        assertEquals("v1.10（可升级至 v1.20）", screen.text(R.id.deviceVersionName))
        assertTrue(screen.findViewById<View>(R.id.firmwareUpdateLayout).performClick())
        idle(0)
        screen.dialog<FirmwareUpdateDialog>()!!.click(R.id.okBtnLayout)
        val dfu = open(DFUActivity::class.java)
        idle(3)
        var started: Intent? = null
        waitFor("DFU service") { started = started ?: dfuStarted(); started != null }
        val zip = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "firmware-1.20.zip")
        assertEquals(zip.path, started!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))
        assertEquals(sensor.mac, started!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        assertEquals(dfu.getString(R.string.firmware_download_completed), dfu.text(R.id.downloadTipsTv))
    }

    @Test
    fun mainChecksTheAppOncePerDayUnlessForced() {
        val today = CommonUtil.formatDate(CommonUtil.parseToday())
        prefs.edit().putString("lastCheckUpdateTime", today).commit()
        assertNull(appCheck())
        prefs.edit().putString("lastCheckUpdateTime", CommonUtil.formatDate(Date(System.currentTimeMillis() - 86_400_000))).commit()
        assertNotNull(appCheck())
        waitFor("date stored") { prefs.getString("lastCheckUpdateTime", null) == today }
        // A forced update is shown again the same day, and can't be put off.
        val forced = File(System.getProperty("java.io.tmpdir"), "update-forced-${System.nanoTime()}")
        File("stubs/server").copyRecursively(forced)
        File(forced, "settings.json").run { writeText(readText().replaceFirst("\"isForced\": false", "\"isForced\": true")) }
        try {
            serve(forced)
            NetManager.init(app)
            login()
            val offer = appCheck()!!
            assertFalse(offer.isCancelable)
            assertEquals(View.GONE, offer.requireView().findViewById<View>(R.id.cancelBtnLayout).visibility)
        } finally {
            serve(File("stubs/server"))
            forced.deleteRecursively()
        }
    }

    @Test
    fun nothingIsOfferedWhenAppAndFirmwareAreLatest() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.1.0"
        assertNull(appCheck())
        sensor.firmwareVersion = 1 to 20
        sensor.install()
        bt.connectDevice(sensor.mac, sensor.name, true)
        idle(3)
        val screen = Robolectric.buildActivity(AppAndDeviceUpdateActivity::class.java).setup().get()
        waitFor("both checks") {
            screen.presenter.coroutineContext[Job]!!.children.none() &&
                screen.findViewById<TextView>(R.id.deviceVersionName).currentTextColor == 0xFFC9C9C9.toInt()
        }
        assertEquals("v1.1.0", screen.text(R.id.appVersionName))
        assertEquals("v1.20", screen.text(R.id.deviceVersionName))
        screen.findViewById<View>(R.id.appUpdateBtn).performClick()
        screen.findViewById<View>(R.id.firmwareUpdateLayout).performClick()
        idle(0)
        assertTrue(screen.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun firmwareIsRefusedBelow35PercentOrWithAWrongMd5() {
        val screen = updateScreen(battery = 34, firmware = 10)
        screen.findViewById<View>(R.id.firmwareUpdateLayout).performClick()
        idle(0)
        assertEquals("固件升级需要在电量超过35%的状态下进行", screen.dialog<MessageDialog>()!!.text(R.id.messageTv))
        assertNull(screen.dialog<FirmwareUpdateDialog>())
        screen.dialog<MessageDialog>()!!.click(R.id.okBtn)

        val url = StubServer.baseUrl + "files/firmware-1.20.zip"
        val dfu = Robolectric.buildActivity(DFUActivity::class.java,
            Intent(app, DFUActivity::class.java).putExtra("url", url).putExtra("md5", "0".repeat(32))).setup().get()
        idle(3)
        waitFor("md5 refused") { dfu.dialog<MessageDialog>()?.text(R.id.messageTv) == "校验固件包失败" }
        assertNull(dfuStarted())
    }
}
