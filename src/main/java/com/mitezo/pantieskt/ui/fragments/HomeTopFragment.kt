/*
 * Drives the home screen for one bluetooth device. It binds to BtManagerService, keeps only that
 * service's broadcasts that carry this fragment's sessionId, and mirrors connection, battery and
 * recording state into the views. Binding leads to updateConnectionState, then to a
 * bluetooth-enable request or a location permission request, and a granted permission leads to
 * connectDevice. A STATE_CONNECTED broadcast asks the presenter for the last record time, and that
 * answer shows the record controls through checkRecordState. Recording runs through the sleep-time
 * check, startRecord and a start report; stopping runs through fetchData and uploadData. A
 * non-null UserStore.lastDate means a recording is in progress.
 */
package com.mitezo.pantieskt.ui.fragments

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.IBinder
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.BodyDataDaily
import com.mitezo.pantieskt.callback.UploadCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.HomeTopPresenter
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.ui.activities.DeviceConnectActivity
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.adapters.TodayDataChartAdapter
import com.mitezo.pantieskt.ui.widget.NotSleepTimeDialogFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.ui.widget.layoutmanager.CenterSnapHelper
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.DecimalFormat
import java.util.Date
import java.util.UUID
import kotlin.coroutines.CoroutineContext

/**
 * The fragment is its own CoroutineScope on Dispatchers.Default, so each bare launch here runs off
 * the main thread and must switch to Dispatchers.Main before it touches views. The presenter
 * reports back through the UploadCallback overrides below.
 */
class HomeTopFragment : BaseFragment<UploadCallback, HomeTopPresenter>(), UploadCallback, CoroutineScope {
    /**
     * Assigned only inside initViews when a context is present; reading snapPosition before then
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var snapHelper: CenterSnapHelper
    private var statusReceiver: BtStatusReceiver? = null
    /**
     * isCharging and hasShownLowBatteryTips together limit the low-battery dialog to one showing
     * per connection and per charging-state change. Both are reset on STATE_CONNECTED.
     */
    private var isCharging: Boolean = false
    private var hasShownLowBatteryTips: Boolean = false
    /**
     * Holds the only running record timer; startRecordTimer cancels any earlier one through
     * resetTimer before it launches a new one.
     */
    private var timerJob: Job? = null
    private var chartAdapter: TodayDataChartAdapter? = null
    /**
     * Kept so onDestroy can unbind the same connection object it bound with.
     */
    private var serviceConnection: ServiceConnection? = null
    /**
     * Stays null until onServiceConnected, so each ?. call on it before binding finishes does
     * nothing and yields null.
     */
    private var btService: BtManagerService? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Random per fragment instance. It is sent to the service in the bind intent and through
     * addClientId, and BtStatusReceiver drops any broadcast whose EXTRA_CLIENT_ID differs, except
     * tryConnect.
     */
    private var sessionId: String = UUID.randomUUID().toString()

    /**
     * Delegating to scope means launch and cancel() in this class both act on scope's job.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun getLayoutId(): Int = R.layout.fragment_home_top
    override fun createPresenter(): HomeTopPresenter {
        return HomeTopPresenter()
    }

    override fun isPageTrackingEnabled(): Boolean
        = false

    override fun initListeners() {}

    /**
     * Runs in this order: chart list and snap helper, service binding, click listeners, then
     * broadcast receiver. The context block is skipped when the fragment has no context, which
     * leaves snapHelper and chartAdapter unset.
     */
    override fun initViews() {
        context?.let { context ->
            requireView().findViewById<RecyclerView>(R.id.todayCharListRv).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)

            // 增加 CenterSnapHelper
            snapHelper = CenterSnapHelper(Gravity.CENTER).apply {
                millisecondsPerInch = 30f
                // The listener reads onPositionSelected when each snap happens, so the host may
                // assign that property after initViews.
                setOnSnapListener { onPositionSelected?.invoke(it) }
            }
            snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.todayCharListRv))

            // setTodayData later replaces this adapter's dailyList, and the receiver sets its
            // isConnected flag.
            chartAdapter = TodayDataChartAdapter(context)
            requireView().findViewById<RecyclerView>(R.id.todayCharListRv).adapter = chartAdapter

            // The intent already carries sessionId so the service can identify this client on
            // binding. BIND_AUTO_CREATE starts the service if it is not running, and the cast
            // below needs the fragment's context to be an Activity.
            val intent = Intent(context, BtManagerService::class.java).apply {
                putExtra(BtManagerService.EXTRA_CLIENT_ID, sessionId)
            }
            serviceConnection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                    if (binder != null) {
                        // The binder is cast without a check, so the service must hand out a
                        // BtManagerService.LocalBinder. updateConnectionState runs only after
                        // btService is set because it reads btService state.
                        val localBinder = binder as BtManagerService.LocalBinder
                        btService = localBinder.getService()
                        // Paired with removeClientId in onDestroy.
                        btService?.addClientId(sessionId)
                        updateConnectionState()
                    }
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                }
            }
            (context as Activity).bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
        }
        // This status text and startConnectBtn open the same screen with the same extra, so a
        // change to one listener must also be made in the other.
        requireView().findViewById<AppCompatTextView>(R.id.connectStatusTv).setOnClickListener {
            val intent = Intent(context, DeviceConnectActivity::class.java)
            // isNullOrEmpty treats a null device list and an empty one alike, and both cases add
            // the isAddNewDevice extra.
            if (UserStore.devices.isNullOrEmpty()) {
                //当前没有绑定设备，则导航到添加绑定设备界面
                intent.putExtra("isAddNewDevice", true)
            }
            startActivity(intent)
        }
        requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setOnClickListener {
            val intent = Intent(context, DeviceConnectActivity::class.java)
            if (UserStore.devices.isNullOrEmpty()) {
                //当前没有绑定设备，则导航到添加绑定设备界面
                intent.putExtra("isAddNewDevice", true)
            }
            startActivity(intent)
        }

        // A new receiver is made on each initViews; onDestroyView unregisters it.
        statusReceiver = BtStatusReceiver()
        val intentFilter = IntentFilter(BtManagerService.ACTION_STATE_CHANGED).apply {
            addAction(BtManagerService.ACTION_BATTERY_CHANGED)
            addAction(BtManagerService.ACTION_CLEAR_DATA)
            addAction(BtManagerService.ACTION_START_RECORD)
            addAction(BtManagerService.ACTION_GET_DATA)
            // This action is checked before the sessionId filter in BtStatusReceiver, so it is
            // accepted without a client id extra.
            addAction("mitezo.pantieskt.action.tryConnect")
        }
        // From API 33, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The
        // receiver lives until onDestroyView.
        activity?.let { if (Build.VERSION.SDK_INT >= 33) it.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED) else it.registerReceiver(statusReceiver, intentFilter) }
    }

    /**
     * Three guards lead to the same idle layout: auto connect turned off, no default device MAC in
     * the user info, or no priority device. Only when all three pass does it go on to enable
     * bluetooth or to updateDeviceButton.
     */
    private fun updateConnectionState() {
        //判断是否开启自动连接
        val autoConnect = context?.getSharedPreferences(context?.packageName, Context.MODE_PRIVATE)?.getBoolean("auto_connect", true) ?: false
        SuperSenseLogger.debug(TAG, "auto connect: $autoConnect")
        if (!autoConnect) {
            view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
            requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
            requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
            showDisconnectedState(false)
            return
        }
        //判断是否有默认连接的设备还是空，是空，切换设备布局
        if (UserStore.getUserInfo()?.device?.macAddress.isNullOrEmpty()) {
            // Reached when getUserInfo() is null, when its device is null, or when the MAC is null
            // or empty.
            SuperSenseLogger.debug(TAG, "default device is null----1")
            view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
            requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
            requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
            showDisconnectedState(false)
            return
        }
        //优先设备为null
        if (UserStore.priorityDevice == null) {
            SuperSenseLogger.debug(TAG, "default device is nul----2")
            view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
            requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
            requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
            showDisconnectedState(false)
            return
        }
        //蓝牙未开启时请求开启，否则检查权限后连接设备
        if (UserStore.priorityDevice != null) {
            // "== false" sends a null btService to updateDeviceButton, not to enableBluetooth.
            if (btService?.isBluetoothEnabled() == false) {
                enableBluetooth()
            } else {
                updateDeviceButton()
            }
        }
    }

    /**
     * Requests ACCESS_FINE_LOCATION with request code 100. onRequestPermissionsResult matches the
     * answer by permission name, not by this code.
     */
    private fun requestLocationPermission() {
        val permissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val requestPermissions: MutableList<String> = ArrayList()
        for (permission in permissions) {
            ContextCompat.checkSelfPermission(activity!!, permission)
            requestPermissions.add(permission)
        }
        if (requestPermissions.isNotEmpty()) {
            requestPermissions(requestPermissions.toTypedArray(), 100)
        }
    }

    /**
     * With no lastDate, it shows the start button and clears the device's data one second later.
     * Otherwise it restores the recording layout with the timer counting from lastDate.
     */
    private fun checkRecordState() {
        if (UserStore.lastDate == null) {
            view?.findViewById<RelativeLayout>(R.id.stopRecordLayout)?.visibility = View.GONE
            view?.findViewById<Button>(R.id.startRecordBtn)?.visibility = View.VISIBLE
            //延迟1秒后清除蓝牙数据
            launch {
                // Waits on Default and then calls clearData on Main. onDestroy's cancel() stops
                // this job if the fragment is destroyed within that second.
                delay(1000)
                withContext(Dispatchers.Main) {
                    btService?.clearData()
                }
            }
            // The listener is set again on each idle pass. Record state is reported as on before
            // the sleep check, and onCheckSleepTimeCompleted or the dialog's cancel turns it back
            // off on failure.
            view?.findViewById<Button>(R.id.startRecordBtn)?.setOnClickListener {
                notifyRecordStateOn()
                context?.let { UserStore.recordEvent(it, "click_start_record") }
                presenter?.checkSleepTime()
            }
        } else {
            UserStore.lastDate?.let { showRecordingState(it.time) }
        }
    }

    private fun stopBtMeasurement() {
        // The device's answer arrives later as an ACTION_GET_DATA broadcast, which leads to
        // uploadData.
        btService?.fetchData()
    }

    /**
     * Hides the record controls and battery views and shows the bluetooth-off icon. The toast
     * appears only when showTips is true and the MAC matches an entry in UserStore.devices.
     * showDisconnectedState(false) never toasts, and a null MAC matches only a device whose own
     * MAC is null.
     */
    private fun showDisconnectedState(showTips: Boolean = true, macAddress: String? = null) {
        view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = "未连接设备"
        view?.findViewById<RelativeLayout>(R.id.recordControlLayout)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.batteryLevelTv)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.batteryIv)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.btIv)?.setImageResource(R.mipmap.bluetooth_off)
        if (showTips) {
            val device = UserStore.devices.find { i -> i.macAddress == macAddress }
            if (device != null) {
                context?.let { Toast.makeText(it, "设备连接已断开", Toast.LENGTH_SHORT).show() }
            }
        }
    }

    /**
     * Swaps the start button for the stop layout and starts the timer from startTime, given in
     * epoch milliseconds.
     */
    private fun showRecordingState(startTime: Long) {
        view?.findViewById<RelativeLayout>(R.id.stopRecordLayout)?.visibility = View.VISIBLE
        view?.findViewById<Button>(R.id.startRecordBtn)?.visibility = View.GONE
        view?.findViewById<Button>(R.id.stopRecordBtn)?.setOnClickListener {
            context?.let {
                UserStore.recordEvent(it, "click_stop_record")
            }
            showStopRecordDialog()
        }

        // Invokes onRecordStateChanged with false here, while the recording layout is being shown.
        notifyRecordStateOff()
        // 开始计时
        startRecordTimer(startTime)
    }

    /**
     * Does nothing when UserStore.lastDate is null.
     */
    private fun showStopRecordDialog() { //判断监测时间
        UserStore.lastDate?.let { date ->
            val currentDate = Date()
            // The limit is 600000 ms and the test is strict. Five minutes after lastDate gives
            // 300000, which is false. Exactly ten minutes is also false, so the recording counts
            // as invalid.
            val measureSuccess = currentDate.time - date.time > 10 * 60 * 1000
            val dialog = MessageDialog()
            dialog.setTitle(getString(R.string.devices_common_tips))
            if (measureSuccess) {
                dialog.setMessage(getString(R.string.measure_stop_tips2))
            } else {
                val sp = SpannableString(getString(R.string.measure_stop_tips))
                // Colours characters 9 to 12 red; setSpan throws IndexOutOfBoundsException if the
                // string is shorter than 13 characters.
                sp.setSpan(ForegroundColorSpan(Color.RED), 9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                dialog.setMessage(sp)
            }
            SuperSenseLogger.debug(TAG, "本次监测是否有效：$measureSuccess")
            dialog.setOkButton(getString(R.string.msg_dialog_ok)) {
                if (measureSuccess) {
                    //读取历史数据
                    notifyRecordStateOn()
                    SuperSenseLogger.debug(TAG, "read history data")
                    resetTimer()
                    stopBtMeasurement()
                } else {
                    SuperSenseLogger.debug(TAG, "监测时间小于10分钟，无效，重置状态")
                    //重置监测状态
                    resetTimer()
                    // Both store fields are cleared before checkRecordState, so that call takes
                    // the idle branch and shows the start button again.
                    UserStore.startTimeId = null
                    UserStore.lastDate = null
                    checkRecordState()
                    presenter?.resetStartRecordTime()
                    //清除蓝牙的数据
                    btService?.clearData()
                    showNoticeDialog()
                }
            }
            dialog.setCancelButton(getString(R.string.msg_dialog_cancel))
            // An empty tag is used, so these dialogs cannot be found again by tag.
            dialog.show(childFragmentManager, "")
        }
    }

    private fun enableBluetooth() {
        // If isBleSupported is false, nothing is requested. A null btService passes both checks
        // without starting the request.
        if (btService?.isBleSupported() == false) return
        if (btService?.isBluetoothEnabled() == false) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // Request code 101 is matched in onActivityResult.
            startActivityForResult(intent, 101)
        }
    }

    private fun showNoticeDialog() {
        val dialog = MessageDialog()
        dialog.setTitle(getString(R.string.devices_common_tips))
        val sp = SpannableString(getString(R.string.measure_stop_tips3))
        // Same span range as in showStopRecordDialog, with the same 13-character minimum length.
        sp.setSpan(ForegroundColorSpan(Color.RED), 9, 13, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        dialog.setMessage(sp)
        dialog.setOkButton(getString(R.string.msg_dialog_ok))
        dialog.show(childFragmentManager, "")
    }

    private fun showUploadCompletedDialog() {
        val dialog = MessageDialog()
        dialog.setTitle(getString(R.string.devices_common_tips))
        val message = getString(R.string.upload_completed_warning)
        val sp = SpannableStringBuilder(message)
        // The whole message gets one colour, then a red span covers indices 8 to 13, so the
        // message needs at least 14 characters. context!! throws if the fragment is detached.
        sp.setSpan(ForegroundColorSpan(ContextCompat.getColor(context!!, R.color.colorF5F5F5)), 0, message.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        sp.setSpan(ForegroundColorSpan(Color.RED), 8, 14, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        dialog.setMessage(sp)
        dialog.setOkButton(getString(R.string.msg_dialog_ok))
        dialog.show(childFragmentManager, "")
    }

    /**
     * Each tick recomputes the time from the wall clock and startTime instead of counting ticks,
     * so delays do not add up. For example, 3725 s gives 1 h, 2 min and 5 s, shown as 01:02:05.
     * Durations of 100 hours or more show three hour digits.
     */
    private fun startRecordTimer(startTime: Long) {
        resetTimer()
        timerJob = launch {
            while (true) {
                val currentTime = System.currentTimeMillis()
                val duration = (currentTime - startTime) / 1000
                val hours = duration / 3600
                val minutes = (duration % 3600) / 60
                val seconds = duration % 60
                val timeString = "${DecimalFormat("00").format(hours)}:${DecimalFormat("00").format(minutes)}:${DecimalFormat("00").format(seconds)}"
                // The string is built on Default, and only the TextView write moves to Main.
                withContext(Dispatchers.Main) {
                    view?.findViewById<AppCompatTextView>(R.id.timerTv)?.text = timeString
                }
                delay(1000)
            }
        }
    }

    /**
     * Writes to a view, so callers must be on the main thread; all shown callers are.
     */
    private fun resetTimer() {
        timerJob?.cancel()
        timerJob = null
        view?.findViewById<AppCompatTextView>(R.id.timerTv)?.text = "00:00:00"
    }

    /**
     * Changes the button text, then asks for location permission only when a priority device
     * exists and no device is connected. If btService is null, getCurrentMac() through ?. is null
     * as well, so the permission request still runs.
     */
    private fun updateDeviceButton() {
        requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.connect_status_search)
        if (UserStore.priorityDevice != null) {
            if (btService?.getCurrentMac() == null) {
                requestLocationPermission()
            }
        }
    }

    fun setOnDismissCallback(callback: () -> Unit) {}

    fun notifyRecordStateOff() {
        onRecordStateChanged?.invoke(false)
    }

    fun notifyRecordStateOn() {
        onRecordStateChanged?.invoke(true)
    }

    /**
     * On success, lastDate is cleared, so the checkRecordState at the end shows the idle layout.
     * On failure, lastDate is kept, so checkRecordState restores the recording layout and restarts
     * the timer from lastDate.
     */
    override fun onUploadCompleted(success: Boolean, msg: String?) {
        if (success) {
            UserStore.lastDate = null
            context?.let {
                UserStore.recordEvent(it, "stop_record")
                Toast.makeText(it, "操作成功", Toast.LENGTH_LONG).show()
            }
            showUploadCompletedDialog()
            onRecordFinished?.invoke(success)
        } else {
            showDialog(message = (msg ?: "上报数据失败"))
            onRecordFinished?.invoke(false)
        }
        checkRecordState()
    }

    /**
     * The success path needs UserStore.lastDate to be non-null when it reaches showRecordingState;
     * otherwise the !! throws NullPointerException.
     */
    override fun onUploadStartRecordResult(success: Boolean, msg: String?) {
        if (success) {
            context?.let {
                UserStore.recordEvent(it, "start_record")
            }
        } else {
            notifyRecordStateOff()
            btService?.clearData()
            Toast.makeText(context, "操作失败", Toast.LENGTH_SHORT).show()
            return
        }
        showRecordingState(UserStore.lastDate!!.time)
    }

    /**
     * A null list becomes an empty one. For a non-empty list, the date label comes from the first
     * entry, whose startTime must be non-null. The list scrolls to the last entry after 500 ms;
     * with 7 entries it goes to index 6.
     */
    fun setTodayData(dailyList: List<BodyDataDaily>?) {
        chartAdapter?.dailyList = dailyList ?: arrayListOf()
        chartAdapter?.notifyDataSetChanged()
        if (dailyList == null || dailyList.isEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.dateTv).text = ""
            // An empty list still reports position 0 to the host.
            onPositionSelected?.invoke(0)
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.dateTv).text = CommonUtil.formatMonthDay(dailyList[0].startTime!!)
            val index = dailyList.size - 1
            if (index == -1) return
            launch {
                delay(500)
                withContext(Dispatchers.Main) {
                    // requireView() throws IllegalStateException if the view is gone when the
                    // delay ends.
                    requireView().findViewById<RecyclerView>(R.id.todayCharListRv).smoothScrollToPosition(index)
                    onPositionSelected?.invoke(index)
                }
            }
        }
        // Independent of the chart data: with no bound devices, the search button is shown again.
        if (UserStore.devices.isNullOrEmpty()) {
            requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
            requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
        }
    }

    /**
     * There are three outcomes: the check failed, the time is allowed and recording starts, or the
     * time is not allowed and a confirmation dialog decides. Each failure or cancel path reports
     * record state off.
     */
    override fun onCheckSleepTimeCompleted(success: Boolean, canRecord: Boolean, msg: String?) {
        if (success) {
            if (canRecord) {
                btService?.startRecord()
            } else {
                //不是睡眠时间，二次确认
                val notSleepTimeDialog = NotSleepTimeDialogFragment().apply {
                    okCallback = {
                        btService?.startRecord()
                    }
                    cancelCallback = {
                        notifyRecordStateOff()
                    }
                }
                notSleepTimeDialog.show(childFragmentManager, "NotSleepTimeDialog")
            }
        } else {
            notifyRecordStateOff()
            showDialog(message = (msg ?: "操作失败"))
        }
    }

    /**
     * On success it switches to the connected layout (battery views, bluetooth-on icon, record
     * controls) and lets checkRecordState pick idle or recording. On failure, the dialog's
     * listener finishes the host activity.
     */
    override fun onQueryLastRecordTimeCompleted(success: Boolean, startTime: Date?, errorMessage: String?) {
        if (success) {
            requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.INVISIBLE
            view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.no_sync_data)
            view?.findViewById<AppCompatTextView>(R.id.batteryLevelTv)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatImageView>(R.id.batteryIv)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatImageView>(R.id.btIv)?.setImageResource(R.mipmap.bluetooth_on)
            view?.findViewById<RelativeLayout>(R.id.recordControlLayout)?.visibility = View.VISIBLE
            checkRecordState()
        } else {
            showDialog(message = ("初始化失败"), listener = { activity?.finish() })
        }
    }

    /**
     * Called from the snap listener and from setTodayData.
     */
    var onPositionSelected: ((Int) -> Unit)? = null
    val snapPosition: Int get() = snapHelper.currentPosition     // 提供外部读取
    /**
     * Only code 101, the bluetooth-enable request, is handled. The service's bluetooth state is
     * checked again instead of resultCode; a null btService goes to updateDeviceButton.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (101 == requestCode) {
            if (btService?.isBluetoothEnabled() == false) {
                showDialog(message = ("请开启蓝牙"))
                requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
                showDisconnectedState(false)
            } else {
                SuperSenseLogger.debug(TAG, "onActivityResult bluetooth is enable")
                updateDeviceButton()
            }
        }
    }

    /**
     * cancel() stops scope, which ends the timer and any delayed clear or scroll jobs.
     * removeClientId runs before unbinding, while btService is still held.
     */
    override fun onDestroy() {
        super.onDestroy()
        cancel()
        btService?.removeClientId(sessionId)
        // Unbinds only when a connection was made in initViews; activity?. skips the unbind if the
        // fragment is already detached.
        serviceConnection?.let { connection ->
            activity?.unbindService(connection)
        }
    }

    /**
     * requestCode is not checked. Entries are matched by permission name, and grantResults is read
     * at the same index.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        for ((index, permission) in permissions.withIndex()) {
            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                    SuperSenseLogger.debug(TAG, "get location permission success")
                    UserStore.priorityDevice?.let { device ->
                        //获取权限成功，连接设备
                        if (btService?.getCurrentMac() == null) {
                            requireView().findViewById<AppCompatTextView>(R.id.connectStatusTv).text = getString(R.string.connect_status_ing)
                            btService?.connectDevice(device.macAddress!!, device.nickname ?: "", true)
                        }
                    }
                } else {
                    SuperSenseLogger.debug(TAG, "get location permission fail")
                    val message = getString(R.string.no_location_permission_tips)
                    showDialog(message = message)
                }
            }
        }
    }

    /**
     * Paired with the registration in initViews. Because that runs again on each new view, the
     * receiver's lifetime follows the view's.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        activity?.unregisterReceiver(statusReceiver)
    }

    /**
     * Inner class, so it reads and updates the fragment's fields and views directly.
     */
    inner class BtStatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if ("mitezo.pantieskt.action.tryConnect" == intent?.action) {
                //当前没有连接到设备
                if (btService?.getCurrentMac() == null) {
                    // Tries to connect only when nothing is connected and the service reports
                    // bluetooth as enabled; a null btService fails the == true test.
                    if (btService?.isBluetoothEnabled() == true) {
                        //当前优先设备不为null
                        UserStore.priorityDevice?.let { device ->
                            SuperSenseLogger.debug(TAG, "从后台打开，尝试连接设备")
                            requireView().findViewById<AppCompatTextView>(R.id.connectStatusTv).text = getString(R.string.connect_status_ing)
                            btService?.connectDevice(device.macAddress!!, device.nickname ?: "", true)
                        }
                    }
                }
                return
            }
            // Drops a null intent, and any intent whose client id is missing or differs from
            // sessionId.
            if (intent == null || sessionId != intent.getStringExtra(BtManagerService.EXTRA_CLIENT_ID)) return
            if (BtManagerService.ACTION_STATE_CHANGED == intent.action) {
                // A missing state extra defaults to STATE_DISCONNECTED and takes that branch.
                val state = intent.getIntExtra(BtManagerService.EXTRA_CONNECT_STATE, BtManagerService.STATE_DISCONNECTED)
                // Passes true for STATE_CONNECTED and STATE_READY, which follows it on every
                // connection. Every other state passes false.
                chartAdapter?.isConnected = state == BtManagerService.STATE_CONNECTED || state == BtManagerService.STATE_READY
                // The adapter is redrawn for every state, including states that no branch below
                // handles.
                chartAdapter?.notifyDataSetChanged()
                // Battery flags are reset here so a new connection can show the low-battery dialog
                // again; the presenter's answer arrives in onQueryLastRecordTimeCompleted.
                if (state == BtManagerService.STATE_CONNECTED) {
                    isCharging = false
                    hasShownLowBatteryTips = false
                    requireView().findViewById<AppCompatTextView>(R.id.batteryLevelTv).text = getString(R.string.battery_waiting)
                    presenter?.queryLastRecordTime(btService?.getCurrentMac())
                    SuperSenseLogger.debug(TAG, "connected")
                } else if (state == BtManagerService.STATE_DISCONNECTED) {
                    SuperSenseLogger.debug(TAG, "disconnected")
                    view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
                    requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
                    requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
                    // The MAC is passed so showDisconnectedState toasts only for a known device.
                    val mac = intent.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC)
                    showDisconnectedState(true, mac)

                    // The disconnect, error and timeout branches each end by calling
                    // setUpdateInfo(false) on a MainActivity host.
                    if (activity is MainActivity) {
                        (activity as MainActivity).setUpdateInfo(false)
                    }
                } else if (state == BtManagerService.STATE_ERROR) {
                    Toast.makeText(this@HomeTopFragment.context, "连接失败", Toast.LENGTH_LONG).show()
                    view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
                    requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
                    requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
                    if (activity is MainActivity) {
                        (activity as MainActivity).setUpdateInfo(false)
                    }
                } else if (state == BtManagerService.STATE_TIMEOUT) {
                    view?.findViewById<AppCompatTextView>(R.id.connectStatusTv)?.text = getString(R.string.connect_status_default)
                    Toast.makeText(this@HomeTopFragment.context, "连接超时", Toast.LENGTH_LONG).show()
                    requireView().findViewById<AppCompatButton>(R.id.startConnectBtn).setText(R.string.search_other_device)
                    requireView().findViewById<Button>(R.id.startConnectBtn).visibility = View.VISIBLE
                    if (activity is MainActivity) {
                        (activity as MainActivity).setUpdateInfo(false)
                    }
                }
            } else if (BtManagerService.ACTION_BATTERY_CHANGED == intent.action) {
                // -1 is the default when the level extra is missing, and that shows the failure
                // text.
                val level = intent.getIntExtra(BtManagerService.EXTRA_BATTERY_LEVEL, -1)
                if (level == -1) {
                    requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_low)
                    requireView().findViewById<AppCompatTextView>(R.id.batteryLevelTv).setTextColor(Color.WHITE)
                    view?.findViewById<AppCompatTextView>(R.id.batteryLevelTv)?.text = "获取电量失败"
                } else {
                    val newIsCharging = intent.getBooleanExtra(BtManagerService.EXTRA_BATTERY_CHARGE, false)
                    view?.findViewById<AppCompatTextView>(R.id.batteryLevelTv)?.text = "$level%"
                    if (activity is MainActivity) {
                        // Firmware and hardware versions are read at each battery update and
                        // passed to the host together with the level.
                        val firmwareVersion = btService?.getFirmwareVersion()
                        val hardwareVersion = btService?.getHardwareVersion()
                        (activity as MainActivity).setUpdateInfo(true, firmwareVersion, hardwareVersion, level)
                    }

                    // 如果充电状态改变，重置提示状态
                    if (isCharging != newIsCharging) {
                        // Example: the dialog is shown while not charging, then charging starts.
                        // The flag resets, so a later drop below 16 without charging can show the
                        // dialog again.
                        isCharging = newIsCharging
                        hasShownLowBatteryTips = false // 状态改变时重置
                    }

                    // 低电量处理
                    if (level < 16) {
                        // Red text applies to levels 0 through 15.
                        requireView().findViewById<AppCompatTextView>(R.id.batteryLevelTv).setTextColor(Color.parseColor("#FF5B5B"))

                        // 已提示过或正在充电时不再处理
                        if (hasShownLowBatteryTips || newIsCharging) {
                            // This return also skips the icon update below, so the icon is set here.
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_bottom)
                            // Ends onReceive, so the final log line is skipped in this case.
                            return
                        }
                        // Set before the dialog is shown, so later broadcasts at the same level
                        // take the early return above.
                        hasShownLowBatteryTips = true // 标记已提示
                        SuperSenseLogger.debug(TAG, "hasShowLowBatteryTips: $hasShownLowBatteryTips")
                        SuperSenseLogger.debug(TAG, "show low battery dialog")

                        // 显示提示信息
                        showDialog(
                            message = getString(R.string.low_battery_tips),
                            title = getString(R.string.battery_low_tips2)
                        )
                    } else {
                        // Levels of 16 or more restore white text.
                        requireView().findViewById<AppCompatTextView>(R.id.batteryLevelTv).setTextColor(Color.WHITE)
                    }
                    SuperSenseLogger.debug(TAG, "current battery level: $level")
                    // Example: level 15 on first arrival shows the dialog and then falls to else,
                    // giving battery_bottom; 21 gives battery_very_low, and 80 gives
                    // battery_middle. Values above 100 or below 0, other than -1, also use
                    // battery_bottom.
                    when (level) {
                        100 -> {
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_full)
                        }

                        in 80..99 -> {
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_middle)
                        }

                        in 35..79 -> {
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_low)
                        }

                        in 21..34 -> {
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_very_low)
                        }

                        else -> {
                            requireView().findViewById<AppCompatImageView>(R.id.batteryIv).setImageResource(R.drawable.battery_bottom)
                        }
                    }
                }
            } else if (BtManagerService.ACTION_START_RECORD == intent.action) {
                // A missing extra counts as failure.
                val state = intent.getBooleanExtra(BtManagerService.EXTRA_START_RECORD_RESULT, false)
                // Success reports the current time to the presenter, which answers in
                // onUploadStartRecordResult.
                if (state) {
                    //收到蓝牙开始监测成功，上报开始事件
                    presenter?.reportStartRecordTime(CommonUtil.formatDateTime(Date()))
                } else {
                    notifyRecordStateOff()
                    Toast.makeText(this@HomeTopFragment.context, "操作失败", Toast.LENGTH_SHORT).show()
                }
            } else if (BtManagerService.ACTION_CLEAR_DATA == intent.action) {
            } else if (BtManagerService.ACTION_GET_DATA == intent.action) {
                // A missing read state defaults to READ_STATE_FAILED.
                val resultCode = intent.getIntExtra(BtManagerService.EXTRA_READ_STATE, BtManagerService.READ_STATE_FAILED)
                if (resultCode == BtManagerService.READ_STATE_SUCCESS) {
                    //开始上传数据
                    val data = intent.getStringExtra(BtManagerService.EXTRA_READ_DATA)
                    // Missing data is uploaded as an empty string, and the result returns in
                    // onUploadCompleted.
                    presenter?.uploadData(btService?.getFirmwareVersion(), btService?.getHardwareVersion(), data ?: "", CommonUtil.formatDateTime(Date()))
                } else {
                    Toast.makeText(this@HomeTopFragment.context, "读取数据失败", Toast.LENGTH_SHORT).show()
                    notifyRecordStateOff()
                    // Same reset as an invalid recording in showStopRecordDialog, without the
                    // notice dialog or the clearData call.
                    UserStore.startTimeId = null
                    UserStore.lastDate = null
                    checkRecordState()
                    presenter?.resetStartRecordTime()
                }
            }
        }
    }

    /**
     * Invoked with true or false from the notify helpers; the host assigns it.
     */
    var onRecordStateChanged: ((Boolean) -> Unit)? = null
    /**
     * Receives the upload outcome from onUploadCompleted.
     */
    var onRecordFinished: ((Boolean) -> Unit)? = null

    companion object {
        /**
         * Log tag used by every SuperSenseLogger call here.
         */
        val TAG = "HomeTopFragment"
    }
}
