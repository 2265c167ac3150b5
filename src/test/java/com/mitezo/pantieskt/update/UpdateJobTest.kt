/*
 * Exercises app and firmware update flows under Robolectric against StubServer. setUp enables
 * Bluetooth LE, resets a static timestamp on BtManager, marks the guide as shown and logs in. It
 * also registers the BtManagerService and DownloadService binders, so activities binding to those
 * services get these in-process instances. A SensorPeripheral with a fixed MAC is installed and
 * connected, and its battery level and firmware version drive the firmware checks. A
 * BaseMvpActivity counts as settled when its presenter's job has no child coroutines left, and DFU
 * starts are read from the started-service queue.
 */
package com.mitezo.pantieskt.update

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.*
import android.content.pm.PackageManager
import android.os.*
import android.provider.Settings
import android.view.View
import android.widget.*
import androidx.core.content.FileProvider
import androidx.fragment.app.*
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.clj.fastble.BleManager
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.net.*
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.services.*
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.widget.*
import com.mitezo.pantieskt.util.*
import com.quadalio.sssupersense.R
import kotlinx.coroutines.*
import no.nordicsemi.android.dfu.DfuBaseService
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.time.Duration

/** App and firmware updates; the stand-in server offers app 1.1.0 and firmware 1.20. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest : WithStubServer() {

    /**
     * app is captured once per test instance. prefs stays a getter over the package-named
     * preferences file.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
    private val sensor = SensorPeripheral(mac = "C0:FF:EE:00:00:16")
    /**
     * One service instance per test; setUp hands its binder to bindService, so the test and the
     * activities share its state.
     */
    private val bt = create(BtManagerService::class.java)
    /**
     * This MIME type must match both the installer's intent filter and the install intent's type.
     */
    private val apk = "application/vnd.android.package-archive"

    @Before
    fun setUp() {
        // BLE support and an enabled adapter are set before any code checks the Bluetooth state.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        // The static field is set on a null receiver and reset to 0, so a value left by an earlier
        // test does not carry over.
        BtManager::class.java.getDeclaredField("lastBatteryUpdateTime").apply { isAccessible = true }.setLong(null, 0L)
        prefs.edit().putBoolean("hasShowGuide", true).commit()
        login()
        val dl = create(DownloadService::class.java)
        // Maps each explicit service intent to its binder, so bindService with Intent(app, t)
        // connects to the instance created here.
        for ((t, b) in listOf(BtManagerService::class.java to bt.onBind(null), DownloadService::class.java to dl.onBind(Intent())))
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, t), ComponentName(app, t), b)
    }

    @After
    fun tearDown() = BleManager.getInstance().destroy().also { idle(1) }

    private fun login(phone: String = "13800000016") = runBlocking {
        NetManager.restApi.getAuthCode(phone)
        val r = NetManager.restApi.login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()).data!!
        NetManager.saveToken(r.token, r.refreshToken)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs the tasks that fall due;
     * idle(0) runs only tasks already due.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 10 ms for up to 15 seconds and idles the looper between checks, as in the
        // settings tests' waitFor.
        while (!cond()) assertTrue("timed out: $what", System.currentTimeMillis() < end).also { Thread.sleep(10); idle(0) }
    }

    /**
     * The default argument is evaluated at each call, so it consumes the next started activity
     * only when no intent is passed.
     */
    private fun <T : Activity> open(type: Class<T>, next: Intent = shadowOf(app).nextStartedActivity): T =
        launch(type, next.also { assertEquals(type.name, it.component!!.className) })
    private inline fun <reified D : DialogFragment> FragmentActivity.dialog() =
        supportFragmentManager.fragments.filterIsInstance<D>().lastOrNull { it.view != null }
    private fun DialogFragment.text() = requireView().findViewById<TextView>(R.id.messageTv).text.toString()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun file(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
    /**
     * Pulls started services until DFUService appears and returns null once the queue is empty.
     * Any services skipped on the way are consumed and lost.
     */
    private fun dfuStarted() = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component == ComponentName(app, DFUService::class.java) }

    /**
     * The !! requires the presenter's context to hold a Job. No children means every coroutine the
     * presenter launched has finished.
     */
    private fun <V, T : BasePresenter<V>> BaseMvpActivity<V, T>.settled() = presenter.coroutineContext[Job]!!.children.none()

    /** Main's app check, once it ended: its dialog or null. */
    private fun appCheck(): AppUpdateDialog? {
        val main = launch(MainActivity::class.java)
        // The dialog is looked up only after the check's coroutine ended, so null means no offer
        // was made.
        waitFor("app check") { main.settled() }
        return main.dialog<AppUpdateDialog>()
    }

    /** The update screen with the sensor connected, once both checks ended. */
    private fun updateScreen(battery: Int, firmware: Int): AppAndDeviceUpdateActivity {
        // Battery and firmware values are set before install and connect, so the connection
        // reports them. The three idle seconds let the connection callbacks run.
        sensor.batteryLevel = battery
        sensor.firmwareVersion = 1 to firmware
        install(sensor)
        bt.connectDevice(sensor.mac, sensor.name, true)
        idle(3)
        val screen = open(AppAndDeviceUpdateActivity::class.java, Intent(app, AppAndDeviceUpdateActivity::class.java))
        // The test takes this change of the device version text colour, together with a settled
        // presenter, as both checks having ended.
        waitFor("checks") { screen.settled() && screen.findViewById<TextView>(R.id.deviceVersionName).currentTextColor != 0xFF696969.toInt() }
        return screen
    }

    @Test
    fun updateJob() {
        val offer = appCheck()!!
        // The offer must name the server's app version at its end.
        assertTrue(offer.text().endsWith("v1.1.0"))
        offer.requireView().findViewById<View>(R.id.okBtnLayout).performClick()
        val update = open(AppUpdateActivity::class.java)
        waitFor("apk") { update.text(R.id.downloadTipsTv) == update.getString(R.string.app_download_completed) }
        assertEquals(100, update.findViewById<ProgressBar>(R.id.progressBar).progress)
        // the user allows unknown sources; the system's installer gets the APK
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        val installer = ComponentName("com.android.packageinstaller", "InstallStart")
        shadowOf(app.packageManager).run {
            setCanRequestPackageInstalls(true)
            addActivityIfNotPresent(installer)
            addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW, apk).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // the settings screen answers back with a cancel, whatever the user chose there
        shadowOf(update).receiveResult(ask, Activity.RESULT_CANCELED, null)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to apk, install.action to install.type)
        // The data URI must be the FileProvider URI of the downloaded APK in the external
        // downloads directory.
        assertEquals(FileProvider.getUriForFile(app, "com.quadalio.sssupersense.fileprovider", file("app-1.1.0.apk")), install.data)

        // With firmware set to 1 to 10, the version shows as v1.10 next to the server's 1.20, and
        // a battery of 76 is above the threshold.
        val screen = updateScreen(battery = 76, firmware = 10)
        assertEquals("v1.0.0（可升级至 v1.1.0）", screen.text(R.id.appVersionName))
        assertEquals("v1.10（可升级至 v1.20）", screen.text(R.id.deviceVersionName))
        assertTrue(screen.findViewById<View>(R.id.firmwareUpdateLayout).performClick())
        idle(0)
        val firmwareOffer = screen.dialog<FirmwareUpdateDialog>()!!
        // as after a rotation, the fragment manager makes the open offer anew
        screen.supportFragmentManager.fragmentFactory.instantiate(app.classLoader, firmwareOffer.javaClass.name)
        firmwareOffer.requireView().findViewById<View>(R.id.okBtnLayout).performClick()
        val flash = open(DFUActivity::class.java)
        idle(3)
        var dfu: Intent? = null
        // dfu keeps the intent once found, because each dfuStarted call consumes the
        // started-service queue.
        waitFor("DFU service") { dfu = dfu ?: dfuStarted(); dfu != null }
        assertEquals(file("firmware-1.20.zip").path, dfu!!.getStringExtra(DfuBaseService.EXTRA_FILE_PATH))
        assertEquals(sensor.mac, dfu!!.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS))
        // the transfer fails: the screen says so and closes on OK
        LocalBroadcastManager.getInstance(app).sendBroadcast(Intent(DfuBaseService.BROADCAST_ERROR)
            .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, sensor.mac).putExtra(DfuBaseService.EXTRA_DATA, DfuBaseService.ERROR_DEVICE_DISCONNECTED))
        idle(0)
        assertEquals("安装失败", flash.dialog<MessageDialog>()!!.text())
    }

    @Test
    fun mainOffersANewerAppOncePerDayUnlessForced() {
        // today is formatted the same way as the stored check date, so the two compare equal as
        // strings.
        val today = CommonUtil.formatDate(CommonUtil.parseToday())
        val checked = { day: String -> prefs.edit().putString("lastCheckUpdateTime", day).commit() }
        checked(today)
        // A check already recorded for today means Main makes no request and shows no offer.
        assertNull(appCheck())
        checked("2020-01-01")
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // With the installed version equal to the server's, no offer appears, yet the check date
        // is still updated to today.
        info.versionName = "1.1.0" // as new as the server's
        assertNull(appCheck())
        assertEquals(today, prefs.getString("lastCheckUpdateTime", null))
        checked("2020-01-01")
        info.versionName = "1.0.0"
        // a rotation with the offer open recreates Main and its dialog
        appCheck()!!.requireActivity().recreate()
        idle(0)
        // a forced update is offered again the same day, and can't be put off
        val forced = File.createTempFile("forced", "").also { it.delete() }
        File("stubs/server").copyRecursively(forced)
        // replaceFirst needs the exact text with that spacing; if it does not match, the flag
        // stays false and the assertion below fails.
        File(forced, "settings.json").run { writeText(readText().replaceFirst("\"isForced\": false", "\"isForced\": true")) }
        try {
            // After switching servers, NetManager is re-initialised and the user logs in again, so
            // requests reach the modified copy with a valid token.
            serve(forced)
            NetManager.init(app)
            login()
            // Marking the check done today shows that a forced update bypasses the once-a-day
            // rule.
            checked(today)
            assertFalse(appCheck()!!.isCancelable)
        } finally {
            // finally restores the default server and removes the copy, even if an assertion
            // failed.
            serve()
            forced.deleteRecursively()
        }
    }

    @Test
    fun aMissingPackageIsAFailedDownload() {
        // The URL names an APK that the server does not have, so the download fails.
        val info = UpdateAppInfo(1, "1.1.0", "1.1.0", null, StubServer.baseUrl + "files/app-9.9.9.apk", "", false)
        val update = launch(AppUpdateActivity::class.java, Intent(app, AppUpdateActivity::class.java).putExtra("info", info))
        waitFor("download failed") { update.dialog<MessageDialog>()?.text() == "安装包下载失败" }
        assertNotEquals(update.getString(R.string.app_download_completed), update.text(R.id.downloadTipsTv))
    }

    @Test
    fun firmwareIsRefusedBelow35PercentOrWithAWrongMd5() {
        // A battery of 34 is just below the 35 percent threshold.
        val screen = updateScreen(battery = 34, firmware = 10)
        assertTrue(screen.findViewById<View>(R.id.firmwareUpdateLayout).performClick())
        idle(0)
        assertEquals("固件升级需要在电量超过35%的状态下进行", screen.dialog<MessageDialog>()!!.text())
        // A digest of all zeros never matches the package, so the MD5 check refuses the file.
        val dfu = open(DFUActivity::class.java, Intent(app, DFUActivity::class.java)
            .putExtra("url", StubServer.baseUrl + "files/firmware-1.20.zip").putExtra("md5", "0".repeat(32)))
        idle(3)
        waitFor("md5 refused") { dfu.dialog<MessageDialog>()?.text() == "校验固件包失败" }
        // null means no DFU service was started after the refusal.
        assertNull(dfuStarted())
    }

    @Test
    fun firmwareScreenReportsAFailedDownloadAndStopsWhenLeft() {
        // The URL points at a local port the test expects to refuse the connection, so the
        // download fails quickly.
        val lost = open(DFUActivity::class.java, Intent(app, DFUActivity::class.java).putExtra("url", "http://127.0.0.1:1/firmware-1.20.zip"))
        idle(3)
        waitFor("download failed") { lost.dialog<MessageDialog>()?.text() == "固件包下载失败" }
        // left during its first seconds, the screen binds and downloads nothing after
        val bound = shadowOf(app).boundServiceConnections.size
        Robolectric.buildActivity(DFUActivity::class.java, Intent(app, DFUActivity::class.java)
            .putExtra("url", StubServer.baseUrl + "files/firmware-1.20.zip")).setup().pause().stop().destroy()
        idle(4)
        assertEquals(bound, shadowOf(app).boundServiceConnections.size)
    }
}
