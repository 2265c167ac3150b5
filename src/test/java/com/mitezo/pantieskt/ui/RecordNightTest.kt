/*
 * Runs the home tab of MainActivity in Robolectric, with a SensorPeripheral as the Bluetooth
 * device and StubServer as backend. loginWithSensor prepares the session, the bound
 * BtManagerService and the default device, and openHome waits until the top fragment is connected.
 * Each test then drives the start and stop buttons and checks the sensor's command log,
 * UserStore's recording fields and the server's records. until and settle spin the main looper in
 * real time, because network and Bluetooth work runs off it. dialogs and clickOk answer the
 * confirmation dialogs the fragments show. loginWithSensor must run before openHome, because the
 * tab connects the default device as it opens.
 */
package com.mitezo.pantieskt.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.sensor.SensorPeripheral
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.ui.fragments.BodyDataFragment
import com.mitezo.pantieskt.ui.fragments.HomeTopFragment
import com.mitezo.pantieskt.ui.widget.ConfirmDialogFragment
import com.mitezo.pantieskt.ui.widget.NotSleepTimeDialogFragment
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import com.clj.fastble.BleManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer
import java.time.Duration
import java.util.Date

/** The home tab: start a night's recording on the stand-in sensor, stop it, upload it and score it. */
@RunWith(RobolectricTestRunner::class)
class RecordNightTest : WithStubServer() {

    /**
     * One shadow of the main looper is shared by every helper.
     */
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Checks first, then sleeps 10 ms and idles until ok holds. It fails once 15 s of real time
     * have passed.
     */
    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
            main.idle()
        }
    }

    /**
     * Keeps the looper running for a fixed real time. It is used to let delayed work finish, or
     * where a check must show that nothing changed.
     */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { Thread.sleep(10); main.idle() }
    }

    @After
    fun dropConnections() {
        BleManager.getInstance().cancelScan()
        BleManager.getInstance().destroy()
    }

    /**
     * Runs one suspending REST call on the calling thread and returns its answer.
     */
    private fun <T> api(block: suspend () -> T) = runBlocking { block() }

    /** Logs a user in on the stand-in server and binds the sensor as the default device, as the login and pairing screens do. */
    private fun loginWithSensor(sensor: SensorPeripheral) {
        val app = RuntimeEnvironment.getApplication()
        // Clears UserStore first so that no user from an earlier test remains.
        UserStore.clear()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        install(sensor)
        // What binding BtManagerService hands the home tab.
        val service = create(BtManagerService::class.java)
        // Binding BtManagerService from the app now returns this instance's binder, so the home
        // tab talks to the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, BtManagerService::class.java), service.onBind(null))
        val phone = "13800000013"
        api { NetManager.restApi.getAuthCode(phone) }
        val login = api { NetManager.restApi.login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()) }.dataConvert()
        // Only the access token is written to the preferences.
        app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE).edit().putString("token", login.token).commit()
        // priority true binds the sensor as the default device.
        api { NetManager.restApi.addBindDevice(mapOf("macAddress" to sensor.mac, "nickname" to sensor.name, "priority" to true).toRequestBody()) }.dataConvert()
    }

    /**
     * Lists the child dialog fragments that are currently showing.
     */
    private fun dialogs(f: Fragment) = f.childFragmentManager.fragments.filterIsInstance<DialogFragment>().filter { it.dialog?.isShowing == true }

    private fun clickOk(f: Fragment) {
        // The last showing dialog is the most recent one.
        val d = dialogs(f).last()
        d.dialog!!.findViewById<View>(R.id.okBtn).performClick()
        main.idle()
    }

    /** Opens the app; the system grants the location permission asked for; the home tab connects the default device. */
    private fun openHome(): Pair<BodyDataFragment, HomeTopFragment> {
        val activity = launch(MainActivity::class.java)
        until("the home tab") { activity.supportFragmentManager.fragments.any { it is BodyDataFragment && it.view != null } }
        val home = activity.supportFragmentManager.fragments.first { it is BodyDataFragment } as BodyDataFragment
        val top = home.childFragmentManager.findFragmentById(R.id.topFrameLayout) as HomeTopFragment
        val view = top.requireView()
        // The button text changes to the search status once the service is bound.
        until("the service bound") { view.findViewById<TextView>(R.id.startConnectBtn).text.toString() == activity.getString(R.string.connect_status_search) }
        // Answers the fragment's permission request with a grant; 0 is
        // PackageManager.PERMISSION_GRANTED.
        top.onRequestPermissionsResult(100, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        // The record controls appear only when the device is connected.
        until("connected") { view.findViewById<View>(R.id.recordControlLayout).visibility == View.VISIBLE }
        return home to top
    }

    /**
     * Asks the server for the sensor's open start with operationType 2. The tests read a null
     * startTimeId as no open start.
     */
    private fun openStartOf(sensor: SensorPeripheral) =
        api { NetManager.restApi.addStartReportDate(mapOf("macAddress" to sensor.mac, "operationType" to 2).toRequestBody()) }.dataConvert().startTimeId

    /**
     * Clicks stop and idles so the confirmation shows, runs between while it is still up, then
     * confirms.
     */
    private fun stop(top: Fragment, between: () -> Unit = {}) {
        top.requireView().findViewById<View>(R.id.stopRecordBtn).performClick()
        main.idle()
        between()
        clickOk(top)
    }

    /** A start reported earlier and never closed (the app was killed while recording). */
    private fun openStart(sensor: SensorPeripheral, hoursAgo: Int) = api {
        // Records a start hoursAgo hours back with no end, which leaves an open recording on the
        // server.
        NetManager.restApi.addStartReportDate(mapOf("macAddress" to sensor.mac, "operationType" to 0,
            "startTime" to CommonUtil.formatDateTime(Date(System.currentTimeMillis() - hoursAgo * 3600_000L))).toRequestBody())
    }.dataConvert()

    /** The colour a view draws near the middle of its top edge, where a button shows its background and no text. */
    private fun drawn(v: View) = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }.getPixel(v.width / 2, v.height / 8)

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun recordsANightThenUploadsAndScoresIt() {
        val sensor = SensorPeripheral(mac = "C0:FF:EE:00:00:13", name = "Sensor-13")
        sensor.records = mutableListOf("00000900", "00000900", "00000000", "00000000", "00000900")
        loginWithSensor(sensor)
        val (home, top) = openHome()
        val activity = top.requireActivity()
        val view = top.requireView()
        val start = view.findViewById<View>(R.id.startRecordBtn)
        assertEquals(View.VISIBLE, start.visibility)
        // Ready once the versions are read, 300 ms after the connect: the start button draws its own white
        // background, and the empty card is the connected one.
        main.idleFor(Duration.ofMillis(300))
        until("the versions asked") { sensor.commands.contains("AA04AA") }
        // Ready with no open start, the home tab clears the sensor 1 s later; a recording started before that would be cleared.
        until("the start-up clear") { sensor.commands.contains("AA03AA") }
        // Gives the button time to redraw before its pixel is read.
        settle(500)
        assertEquals(Color.WHITE, drawn(start))
        val card = view.findViewById<RecyclerView>(R.id.todayCharListRv).findViewHolderForAdapterPosition(0)!!.itemView
        // The plain empty card is shown and the not-connected card is hidden.
        assertEquals(View.VISIBLE to View.GONE, card.findViewById<View>(R.id.emptyDataView).visibility to card.findViewById<View>(R.id.emptyDataNotConnectedView).visibility)

        fun startRecording() {
            start.performClick()
            // Outside the sleep window (20:00–06:00 on the server) the fragment asks once more.
            until("the time check") { sensor.recording || dialogs(top).any { it is NotSleepTimeDialogFragment } }
            // Answers the extra question only when it appeared.
            if (!sensor.recording) clickOk(top)
            until("the recording") { view.findViewById<View>(R.id.stopRecordLayout).visibility == View.VISIBLE }
            // While recording, the stop button draws a red background.
            assertEquals(Color.parseColor("#FFE53935"), drawn(view.findViewById(R.id.stopRecordBtn)))
            assertTrue(sensor.recording)
            assertTrue(sensor.commands.contains("AA01AA"))
        }
        startRecording()
        // The first start id is kept to show that the second recording gets a new one.
        val firstStart = UserStore.startTimeId
        // The timer must show under ten seconds.
        until("the timer") { view.findViewById<TextView>(R.id.timerTv).text.matches(Regex("00:00:0\\d")) }

        // Stopped within ten minutes: not kept, the sensor is cleared and the start withdrawn.
        sensor.commands.clear()
        stop(top)
        until("the reset") { start.visibility == View.VISIBLE && sensor.commands.contains("AA03AA") }
        assertTrue(sensor.records.isEmpty())
        // Answers the dialog shown after the reset.
        clickOk(top)
        // Leaves time for the withdraw request before polling the server.
        settle(1500)
        until("the start withdrawn") { openStartOf(sensor) == null }

        // The records are refilled because the clear emptied them.
        sensor.records = mutableListOf("00000900", "00000900", "00000000", "00000000", "00000900")
        startRecording()
        assertTrue(UserStore.startTimeId != firstStart)
        // Eleven minutes later.
        UserStore.lastDate = Date(UserStore.lastDate!!.time - 11 * 60 * 1000)
        stop(top)
        // A successful upload clears lastDate and shows the start button again.
        until("the upload") { UserStore.lastDate == null && start.visibility == View.VISIBLE }
        assertTrue(sensor.commands.contains("AA02AA"))

        // The home tab shows the session as the server analysed it: two event runs, not yet scored.
        until("the session") { home.requireView().findViewById<View>(R.id.notScoreLayout).visibility == View.VISIBLE }
        // Reads today's records straight from the server.
        val today = api { NetManager.restApi.getDailyBodyData(date = CommonUtil.formatDate(Date())) }.dataConvert()
        assertEquals(1, today.size)
        assertEquals(2L, today[0].erectionTotal)
        assertEquals(0, today[0].scoreStatus)

        home.requireView().findViewById<View>(R.id.changeToScoreBtn).performClick()
        main.idle()
        // Exactly one ConfirmDialogFragment must be showing.
        dialogs(home).filterIsInstance<ConfirmDialogFragment>().single().dialog!!.findViewById<View>(R.id.okBtn).performClick()
        until("the score card") { home.requireView().findViewById<View>(R.id.scoreLayout).visibility == View.VISIBLE }
        home.requireView().findViewById<View>(R.id.questionnaireLayout).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(QuestionnaireActivity::class.java.name, next.component!!.className)
        // The questionnaire is started for this day's record id.
        assertEquals(today[0].id, next.getLongExtra("taskId", -1))
    }

    /** Reopened while recording, the home tab counts from the open start; a failed upload keeps it for a retry. */
    @Test
    fun openRecordingIsRestoredAndKeptWhenTheUploadFails() {
        val sensor = SensorPeripheral(mac = "C0:FF:EE:00:01:13", name = "Sensor-13b")
        sensor.records = mutableListOf("00000900", "00000000")
        loginWithSensor(sensor)
        // The open start is recorded before the app opens, so the tab finds it already recording.
        val open = openStart(sensor, 2)
        val (_, top) = openHome()
        val view = top.requireView()
        val timer = view.findViewById<TextView>(R.id.timerTv)
        // A timer reading about two hours shows that it counts from the open start.
        until("the timer from the open start") { timer.text.matches(Regex("02:0\\d:\\d\\d")) }
        assertEquals(open.startTime, UserStore.lastDate)
        assertEquals(open.startTimeId, UserStore.startTimeId)

        // With the server stopped the upload fails; finally restarts it with serve() for the tests
        // that follow.
        StubServer.stop()
        try {
            stop(top)
            // The timer keeps counting from the open start even after the failure.
            until("the failed upload") { dialogs(top).isNotEmpty() && timer.text.matches(Regex("02:0\\d:\\d\\d")) }
            settle(1500)
            assertEquals(View.VISIBLE, view.findViewById<View>(R.id.stopRecordLayout).visibility)
            assertEquals(open.startTimeId, UserStore.startTimeId)
            // Both frames are still on the sensor for a retry.
            assertEquals(2, sensor.records.size)
        } finally {
            serve()
        }
    }

    /** Off screen (the home tab's view gone, the tab kept), the top ignores the service's broadcasts, and hears them again once back. */
    @Test
    fun broadcastsWaitForTheView() {
        val sensor = SensorPeripheral(mac = "C0:FF:EE:00:03:13", name = "Sensor-13d")
        loginWithSensor(sensor)
        val (home, top) = openHome()
        // Detaching destroys the home tab's view but keeps the fragment.
        home.parentFragmentManager.beginTransaction().detach(home).commitNow()
        // The disconnect happens while the view is gone, so its broadcast finds no view.
        sensor.disconnect()
        settle(1000)
        home.parentFragmentManager.beginTransaction().attach(home).commitNow()
        // Once reattached, a tryConnect broadcast must reach the top again and reconnect the
        // sensor.
        top.requireActivity().sendBroadcast(Intent("mitezo.pantieskt.action.tryConnect"))
        until("connected again") { top.requireView().findViewById<View>(R.id.recordControlLayout).visibility == View.VISIBLE }
    }

    /** The sensor goes away while stop is confirmed: the read fails, the recording is dropped here and on the server. */
    @Test
    fun failedReadResetsTheRecording() {
        val sensor = SensorPeripheral(mac = "C0:FF:EE:00:02:13", name = "Sensor-13c")
        loginWithSensor(sensor)
        // An open start from an hour ago makes the tab open in recording.
        openStart(sensor, 1)
        val (_, top) = openHome()
        val view = top.requireView()
        until("the recording") { view.findViewById<View>(R.id.stopRecordLayout).visibility == View.VISIBLE }
        // The sensor drops while the stop confirmation is up, so the read after confirming fails.
        stop(top) {
            sensor.disconnect()
            until("the disconnect") { view.findViewById<View>(R.id.recordControlLayout).visibility == View.GONE }
        }
        until("the reset") { view.findViewById<View>(R.id.startRecordBtn).visibility == View.VISIBLE }
        assertEquals("读取数据失败", ShadowToast.getTextOfLatestToast())
        // Both recording fields are cleared in UserStore.
        assertTrue(UserStore.lastDate == null && UserStore.startTimeId == null)
        until("the start withdrawn") { openStartOf(sensor) == null }
    }
}
