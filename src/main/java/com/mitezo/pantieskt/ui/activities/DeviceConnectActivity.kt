/*
 * Lists Bluetooth devices, both the ones already bound to the account and ones found by scanning,
 * and lets the user connect, add, switch the default or unbind them. initData binds
 * BtManagerService and registers a random sessionId with it. StatusReceiver then handles the
 * service's broadcasts and drops any whose client id differs from sessionId. Scan results and
 * connection states edit flags on the adapter's devices list in place; a device that reaches the
 * ready state is handed to the presenter to be bound or made default. The presenter's callbacks
 * rebuild or patch the same list, and each finished scan posts refreshTask five seconds later, so
 * refetching and rescanning repeat in a loop until Bluetooth goes off, a scan fails or onDestroy
 * clears the handler.
 */
package com.mitezo.pantieskt.ui.activities

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil

import com.mitezo.pantieskt.beans.DeviceListItem
import com.mitezo.pantieskt.beans.UINewDeviceListItem
import com.mitezo.pantieskt.callback.DeviceCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.DeviceConnectPresenter
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.ui.adapters.DeviceConnectAdapter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import com.yanzhenjie.recyclerview.SwipeMenuItem
import com.yanzhenjie.recyclerview.SwipeRecyclerView

import java.lang.ref.WeakReference
import java.util.UUID

/**
 * 设备连接界面
 */
class DeviceConnectActivity : BaseMvpActivity<DeviceCallback, DeviceConnectPresenter>(), DeviceCallback {


    /**
     * Owns the mutable devices list that the receiver, click handlers and presenter callbacks all
     * read and edit in place before notifying the RecyclerView.
     */
    private var adapter: DeviceConnectAdapter? = null
    private var receiver: StatusReceiver? = null
    /**
     * Set only when the user confirms the switch dialog. It is cleared when that device's
     * disconnect broadcast arrives or when onChangeDefaultDeviceResult reports either outcome.
     */
    private var selectedDevice: UINewDeviceListItem? = null
    private var bluetoothService: BtManagerService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Set to true the first time a scan finishes empty while no device is connected and location
     * is on. The shown code does not reset it, so the device-not-open dialog appears at most once
     * per activity instance.
     */
    private var waitingGps = false
    /**
     * Marks that the location-settings dialog was opened from an empty scan; the request 102
     * result only shows its follow-up dialog when this is true.
     */
    var gpsRequested = false
    private var changingDevice = false
    /**
     * Runs posted work on the main looper and keeps only a weak reference to the activity.
     * refreshTask is posted here, so removeCallbacksAndMessages(null) on this handler cancels any
     * pending refresh.
     */
    private val handler: Handler = WeakHandler(this)
    /**
     * Random per instance. It goes to the service in both the bind intent and addClientId, and
     * StatusReceiver compares it with each broadcast's client id, so two open instances don't
     * react to each other's scans.
     */
    private var sessionId = UUID.randomUUID().toString()
    /**
     * The first empty scan with location off flips this to false and shows the location dialog
     * once. Later empty scans in that state skip the dialog and reach the five-second repost
     * instead.
     */
    var autoRefreshEnabled = true
    /**
     * One step of the auto-refresh loop: refreshScan refetches bound devices and starts a scan,
     * and that scan's finished broadcast posts this runnable again.
     */
    private val refreshTask = Runnable {
        SuperSenseLogger.debug(
            tag,
            "---------auto refresh---------"
        )
        refreshScan()
    }
    /**
     * Registered in initViews for the service's three actions and unregistered in onDestroy, so it
     * only delivers while the activity exists.
     */
    inner class StatusReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent yields a null extra, which can't equal the non-null sessionId, so null
            // intents and other clients' broadcasts stop here.
            if (sessionId != intent?.getStringExtra(BtManagerService.EXTRA_CLIENT_ID)) {
                return
            }
            if (BtManagerService.ACTION_STATE_CHANGED == intent?.action) {
                handleStatusChange(intent)
            } else if (BtManagerService.ACTION_SCAN_RESULT == intent?.action) {
                handleScanResult(intent)
            } else if (BtManagerService.ACTION_BT_STATE_CHANGE == intent?.action) {
                // A missing extra reads as false, which puts the screen into the Bluetooth-off
                // state.
                val enable = intent?.getBooleanExtra(BtManagerService.EXTRA_BLUETOOTH_STATE, false) ?: false
                SuperSenseLogger.debug(
                    tag,
                    "on bluetooth state change, is enable: $enable"
                )
                // Keeps the switch in step with the system state, including changes made outside
                // this screen. These programmatic sets are ignored by the listener in initBtSwitch
                // because the button isn't pressed.
                findViewById<SwitchCompat>(R.id.openBtBtn).isChecked = enable
                if (enable) {
                    findViewById<View>(R.id.scanResultListRv).visibility = View.VISIBLE
                    findViewById<View>(R.id.topView).visibility = View.VISIBLE
                } else {
                    // Bluetooth off stops the scan and drops the pending refreshTask plus any
                    // other queued message, which ends the refresh loop. The list is emptied so
                    // stale rows don't reappear when Bluetooth returns.
                    bluetoothService?.stopScan()
                    handler.removeCallbacks(refreshTask)
                    handler.removeCallbacksAndMessages(null)
                    adapter?.devices?.clear()
                    adapter?.notifyDataSetChanged()
                    findViewById<View>(R.id.scanResultListRv).visibility = View.GONE
                    findViewById<View>(R.id.topView).visibility = View.GONE
                }
            }
        }

        /**
         * Maps EXTRA_CONNECT_STATE to list updates; a missing extra counts as STATE_DISCONNECTED.
         */
        private fun handleStatusChange(intent: Intent?) {
            val state =
                intent?.getIntExtra(BtManagerService.EXTRA_CONNECT_STATE, BtManagerService.STATE_DISCONNECTED)
            SuperSenseLogger.debug(tag, "on status change: $state")
            when (state) {
                // Ready device, four cases by its row: no row means disconnect. A bound row that
                // isn't default means a default switch through the presenter. A bound default row
                // is simply marked connected. An unbound row means the presenter binds it as a new
                // device.
                BtManagerService.STATE_READY -> {
                    val deviceName = intent!!.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_NAME)
                    val deviceMac = intent.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC)
                    if (deviceName == null || deviceMac == null) {
                        return
                    }
                    val item =
                        adapter?.devices?.firstOrNull { it.mac == deviceMac }
                    //不在列表中的设备
                    if (item == null) {
                        bluetoothService?.disconnect()
                        return
                    }
                    //判断是否为新设备
                    if (item.isAdded) {
                        if (!item.isDefault) {
                            SuperSenseLogger.debug(
                                tag,
                                "切换设备"
                            )
                            // The switch needs the UserStore record with the same MAC; without one
                            // the connection is dropped rather than left half-switched.
                            val info =
                                UserStore.devices.firstOrNull { it.macAddress == item.mac }
                            if (info != null) {
                                presenter?.switchDefaultDevice(
                                    info
                                )
                            } else {
                                bluetoothService?.disconnect()
                            }
                        } else {
                            SuperSenseLogger.debug(
                                tag,
                                "连接默认设备"
                            )
                            // Only local flags change for the default device; no presenter call is
                            // made, so the list is repainted in full.
                            item.isConnecting = false
                            item.isAdded = true
                            item.isAlive = true
                            item.isConnected = true
                            adapter?.notifyDataSetChanged()
                        }
                    } else {
                        SuperSenseLogger.debug(
                            tag,
                            "添加新设备"
                        )
                        // The bind outcome comes back through onBindResult, which makes this row
                        // the connected default on success.
                        presenter?.bindService(
                            deviceName,
                            deviceMac
                        )
                    }
                }

                // This state is shown as "connecting": the row gets isConnecting true and
                // isConnected false until STATE_READY arrives. A MAC with no row is appended as a
                // new unbound row in that state.
                BtManagerService.STATE_CONNECTED -> {
                    var nickName = intent!!.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_NAME)
                    val mac = intent.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC)
                    if (nickName == null || mac == null) {
                        return
                    }
                    SuperSenseLogger.debug(tag, "connecting: $mac")
                    val item =
                        adapter?.devices?.firstOrNull {
                            it.mac == mac
                        }
                    if (item == null) {
                        if (nickName == null) {
                            nickName = UserStore.devices.firstOrNull { it.macAddress == mac }?.nickname
                                ?: "未知设备"
                        }
                        val newItem = UINewDeviceListItem(
                            nickName ?: "位置设备",
                            mac
                        )
                        newItem.isConnecting = true
                        newItem.isConnected = false
                        adapter?.devices?.add(newItem)
                        adapter?.notifyDataSetChanged()
                        return
                    }
                    // Notifies only when the flag actually changes, so repeated broadcasts for the
                    // same device don't repaint the whole list each time.
                    if (!item.isConnecting) {
                        item.isConnecting = true
                        item.isConnected = false
                        SuperSenseLogger.debug(
                            tag,
                            item.deviceName + " is connecting"
                        )
                        adapter?.notifyDataSetChanged()
                    }
                }

                // A null MAC or one with no row returns through the elvis. Otherwise both flags
                // are cleared so the row shows offline-idle.
                BtManagerService.STATE_DISCONNECTED -> {
                    val deviceMac = intent?.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC)
                    val uiListItem =
                        adapter?.devices?.firstOrNull { it.mac == deviceMac } ?: return
                    uiListItem.isConnecting = false
                    uiListItem.isConnected = false

                    // If the dropped device was the pending switch target, the switch is abandoned
                    // by clearing selectedDevice.
                    val selected = selectedDevice
                    if (selected?.mac == uiListItem.mac) {
                        SuperSenseLogger.debug(
                            tag,
                            "切换的目标设备连接失败"
                        )
                        selectedDevice = null
                    }
                    adapter?.notifyDataSetChanged()
                }

                // Error and timeout take the same path: hide progress, clear every row's
                // connecting flag through clearConnecting, and show a failure dialog. Timeout only
                // adds a log line.
                BtManagerService.STATE_ERROR, BtManagerService.STATE_TIMEOUT -> {
                    hideProgress()
                    if (BtManagerService.STATE_TIMEOUT == state) {
                        SuperSenseLogger.debug(tag, "连接超时")
                    }
                    adapter?.clearConnecting()
                    showMessageDialog(
                        message = "连接失败，请确认设备是否进入匹配模式并开启了手机系统位置服务"
                    )
                }
            }
        }

        /**
         * Splits on EXTRA_SCAN_STATE: failed, finished, or any other value meaning one device was
         * found. A missing extra counts as failed.
         */
        private fun handleScanResult(intent: Intent?) {
            val status =
                intent!!.getIntExtra(BtManagerService.EXTRA_SCAN_STATE, BtManagerService.SCAN_STATE_FAILED)
            // A failed scan refreshes the bound list and shows a toast but posts no refreshTask,
            // so the auto-refresh loop stops here.
            if (status == BtManagerService.SCAN_STATE_FAILED) {
                val helpButton = findViewById<ImageView>(R.id.helpBtn)
                helpButton.visibility = View.GONE
                setScanStopped(true)
                presenter?.refreshDevices()
                Toast.makeText(this@DeviceConnectActivity, "扫描失败", Toast.LENGTH_SHORT).show()
            } else if (status == BtManagerService.SCAN_STATE_FINISHED) {
                // A finish that arrives while Bluetooth is off posts nothing, which ends the loop.
                val bs = bluetoothService
                if (bs != null && !bs.isBluetoothEnabled()) {
                    return
                }
                setScanStopped(true)
                val resultCount = intent.getIntExtra(BtManagerService.EXTRA_SCAN_RESULT_SIZE, 0)
                // An empty MAC means no device is currently connected.
                val deviceMac = bluetoothService?.getCurrentMac() ?: ""
                val isDeviceConnected = deviceMac.isNotEmpty()
                SuperSenseLogger.debug(
                    tag,
                    "is device connected: $isDeviceConnected"
                )
                // Empty result, by connection and location. Connected with location on hides help;
                // connected with location off shows a help button that opens the location dialog.
                // Not connected with location on shows the device-not-open dialog the first time
                // and returns, and its OK button reposts refresh. Not connected with location off
                // shows the location dialog the first time and returns without reposting.
                if (resultCount == 0) {
                    val isGPSOpen = CommonUtil.isLocationEnabled(this@DeviceConnectActivity)
                    SuperSenseLogger.debug(
                        tag,
                        "is GPS open: $isGPSOpen"
                    )
                    if (isDeviceConnected) {
                        if (isGPSOpen) {
                            val helpButton = findViewById<ImageView>(R.id.helpBtn)
                            helpButton.visibility = View.GONE
                        } else {
                            val helpButton = findViewById<ImageView>(R.id.helpBtn)
                            helpButton.visibility = View.VISIBLE
                            helpButton.setOnClickListener {
                                showGpsDialog()
                            }
                        }
                    } else {
                        val helpButton = findViewById<ImageView>(R.id.helpBtn)
                        helpButton.visibility = View.GONE
                        if (isGPSOpen) {
                            if (!waitingGps) {
                                waitingGps = true
                                showDeviceNotOpenDialog()
                                return
                            }
                        } else {
                            if (autoRefreshEnabled) {
                                gpsRequested = true
                                autoRefreshEnabled = !autoRefreshEnabled
                                showGpsDialog()
                                return
                            }
                        }
                    }
                } else {
                    val helpButton = findViewById<ImageView>(R.id.helpBtn)
                    helpButton.visibility = View.GONE
                }
                // 5 * 1000 = 5000 ms between the end of one scan and the next refresh; reached for
                // non-empty results and for empty results no dialog returned from.
                handler.postDelayed(refreshTask, 5 * 1000.toLong())
            } else {
                // One found device. Results with a null or empty MAC or a null name are ignored.
                // An unknown MAC is appended as an unbound alive row. A bound row that was offline
                // is marked alive, and a known unbound row stays as it is.
                val deviceMac = intent.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_MAC)
                val deviceName = intent.getStringExtra(BtManagerService.EXTRA_SCAN_DEVICE_NAME)
                if (deviceMac == null || TextUtils.isEmpty(deviceMac) || deviceName == null) {
                    return
                }
                val item =
                    adapter?.devices?.firstOrNull {
                        it.mac == deviceMac
                    }
                if (item == null) {
                    SuperSenseLogger.debug(
                        tag,
                        "current size: " + adapter?.devices?.size
                    )
                    val newDevice =
                        UINewDeviceListItem(
                            deviceName,
                            deviceMac,
                            isConnecting = false,
                            isConnected = false,
                            isAlive = true
                        )
                    adapter?.devices?.add(newDevice)
                    // The new row sits at size - 1; for example a list of 3 grows to 4 and both
                    // notifications target index 3.
                    adapter?.notifyItemInserted((adapter?.devices?.size ?: 0) - 1)
                    adapter?.notifyItemChanged((adapter?.devices?.size ?: 0) - 1)
                    return
                }
                //已经添加
                if (item.isAdded) {
                    SuperSenseLogger.debug(
                        tag,
                        "current size: " + adapter?.devices?.size
                    )
                    //扫描到已添加的设备时标记为在线
                    if (!item.isAlive) {
                        item.isAlive = true
                        // The item came from this same list, so indexOf finds it and the 0
                        // fallback applies only if the adapter is null.
                        adapter?.notifyItemChanged(adapter?.devices?.indexOf(item) ?: 0)
                    }
                }
            }
        }

        /**
         * Shown after an empty scan with location on and no connected device. The caller returned
         * without reposting, so pressing OK is what restarts the refresh loop five seconds later.
         * Cancelling is disabled, so OK is the only way out.
         */
        private fun showDeviceNotOpenDialog() {
            val messageDialog = MessageDialog()
            messageDialog.setTitle(getString(R.string.tip_title))
            messageDialog.setMessage(getString(R.string.text_device_not_open))
            val ok = getString(R.string.msg_dialog_ok)
            messageDialog.setOkButton(ok) { handler.postDelayed(refreshTask, 5 * 1000.toLong()) }

            // 不允许取消
            messageDialog.setCancelable(false)
            messageDialog.show(supportFragmentManager, "showDeviceNotOpenDialog")
        }

        /**
         * OK opens the system location settings with request 102, answered in onActivityResult.
         * Cancel does nothing, so after an empty scan the refresh loop stays stopped.
         */
        private fun showGpsDialog() {
            val messageDialog = MessageDialog()
            messageDialog.setTitle(getString(R.string.tip_title))
            messageDialog.setMessage(getString(R.string.text_gps_not_open))
            val goBtn = getString(R.string.msg_dialog_setting)
            messageDialog.setOkButton(goBtn) {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivityForResult(intent, 102)
            }
            val notBtn = getString(R.string.msg_dialog_cancel)
            messageDialog.setCancelButton(notBtn) {}
            messageDialog.setCancelable(false)
            messageDialog.show(supportFragmentManager, "showOpenGPSDialog")
        }
    }

    /**
     * Diff rules for applyDiffUpdates: rows are the same item when their MACs match. Their
     * contents are equal when the three status flags match, so name, isAdded and isDefault changes
     * don't count as content changes.
     */
    class DiffCallback(
        private val oldList: List<UINewDeviceListItem>,
        private val newList: List<UINewDeviceListItem>
    ) :
        DiffUtil.Callback() {
        override fun getNewListSize(): Int {
            return newList.size
        }

        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return (oldItem.isAlive == newItem.isAlive
                    && oldItem.isConnecting == newItem.isConnecting
                    && oldItem.isConnected == newItem.isConnected)
        }

        /**
         * Builds a Bundle holding only the flags that differ. For example, old alive=false and
         * connected=false with new alive=true and connected=true gives {isAlive=true,
         * isConnected=true}. It returns null when no flag differs.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
            val current = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            SuperSenseLogger.debug(
                tag,
                "current: $current, newItem: $newItem"
            )
            val payload = Bundle()
            if (current.isAlive != newItem.isAlive) {
                payload.putBoolean("isAlive", newItem.isAlive)
            }
            if (current.isConnecting != newItem.isConnecting) {
                payload.putBoolean("isConnecting", newItem.isConnecting)
            }
            if (current.isConnected != newItem.isConnected) {
                payload.putBoolean("isConnected", newItem.isConnected)
            }
            if (payload.isEmpty) {
                return null
            }
            return payload
        }

        /**
         * Identity is the MAC alone, so a row that changes position keeps its view holder and only
         * its flags are rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            val oldItem = oldList[oldItemPosition]
            val newItem = newList[newItemPosition]
            return oldItem.mac == newItem.mac
        }
    }

    /**
     * 绑定蓝牙服务
     */
    override fun initData() {
        // Binds the service with BIND_AUTO_CREATE and shows progress until onServiceConnected
        // hides it. All Bluetooth work waits for that callback, because bluetoothService stays
        // null until then.
        SuperSenseLogger.debug(
            tag,
            "start: $sessionId"
        )
        val serviceIntent =
            Intent(this, BtManagerService::class.java)
        serviceIntent.putExtra(BtManagerService.EXTRA_CLIENT_ID, sessionId)
        showProgress()
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, service: IBinder?) {
                hideProgress()
                SuperSenseLogger.debug(tag, "onServiceConnected")
                if (service != null) {
                    // The cast expects the in-process LocalBinder that BtManagerService returns.
                    val binder = service as BtManagerService.LocalBinder
                    bluetoothService = binder.getService()
                    // Registers sessionId so the service tags this client's broadcasts. After that
                    // the bound list is fetched and the switch is set up, which may request
                    // permission and start scanning.
                    bluetoothService?.addClientId(sessionId)
                    presenter?.refreshDevices()
                    initBtSwitch()
                }
                hideProgress()
            }

            // bluetoothService keeps its last reference when the service connection drops.
            override fun onServiceDisconnected(name: ComponentName) {}
        }
        serviceConnection = connection
        bindService(serviceIntent, connection, BIND_AUTO_CREATE)
    }

    /**
     * 初始化蓝牙开关，蓝牙已开启时申请定位权限
     */
    private fun initBtSwitch() {
        // Sets the switch from the service's Bluetooth state, with false when there is no service.
        // Its listener handles only user presses, so the programmatic sets elsewhere don't loop
        // back into it.
        findViewById<SwitchCompat>(R.id.openBtBtn).isChecked = bluetoothService?.isBluetoothEnabled() ?: false
        findViewById<SwitchCompat>(R.id.openBtBtn).setOnCheckedChangeListener { buttonView, isChecked ->
            if (!buttonView.isPressed) {
                return@setOnCheckedChangeListener
            }
            SuperSenseLogger.debug(
                tag,
                "check change: $isChecked"
            )
            // Turning on opens the system enable prompt, answered as request 101. Turning off puts
            // the switch back on and asks the service to close Bluetooth; the
            // ACTION_BT_STATE_CHANGE broadcast then sets the real state.
            if (isChecked) {
                val btEnableIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(btEnableIntent, 101)
            } else {
                findViewById<SwitchCompat>(R.id.openBtBtn).isChecked = true
                bluetoothService?.closeBluetooth()
            }
        }

        // With Bluetooth already on, the location permission is requested and its grant starts the
        // first scan. With it off, the list and top bar are hidden.
        if (findViewById<SwitchCompat>(R.id.openBtBtn).isChecked) {
            requestLocationPermission()
        } else {
            findViewById<View>(R.id.scanResultListRv).visibility = View.GONE
            findViewById<View>(R.id.topView).visibility = View.GONE
        }
    }

    /**
     * 初始化View
     */
    override fun initViews() {
        // The layout draws under a translucent status bar, so the spacer view is resized to the
        // status bar height to push the content below it.
        StatusBarUtil.setTranslucent(this, true)
        val statusHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusHeight > 0){
            SuperSenseLogger.debug(tag, "status bar height: $statusHeight")
            var params: RelativeLayout.LayoutParams = findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            params.height = statusHeight
            findViewById<View>(R.id.spaceView).layoutParams = params
        }

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v -> finish() }

        // Registered before the adapter exists. Broadcasts that arrive in between find a null
        // adapter and skip their list edits.
        receiver = StatusReceiver()
        val intentFilter =
            IntentFilter(BtManagerService.ACTION_STATE_CHANGED)
        intentFilter.addAction(BtManagerService.ACTION_SCAN_RESULT)
        intentFilter.addAction(BtManagerService.ACTION_BT_STATE_CHANGE)
        registerReceiver(receiver, intentFilter)
        adapter =
            DeviceConnectAdapter(this)
        // Rows that exist but aren't bound get no swipe menu; bound rows get a right-hand delete
        // item 80 dp wide.
        findViewById<SwipeRecyclerView>(R.id.scanResultListRv).setSwipeMenuCreator { leftMenu, rightMenu, position ->
            val item = adapter?.devices?.get(position)
            if (item != null && !item.isAdded){
                return@setSwipeMenuCreator
            }
            val deleteItem = SwipeMenuItem(this)
            deleteItem.setBackground(ColorDrawable(Color.parseColor("#FF5B5B")))
            deleteItem.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            deleteItem.setText("删除")
            deleteItem.setTextColor(Color.WHITE)
            deleteItem.setWidth(StatusBarUtil.dpToPx(this, 80f))
            rightMenu?.addMenuItem(deleteItem)
        }
        // The menu is closed before the dialog opens. The dialog keeps the adapter position and
        // resolves the row only when OK is pressed.
        findViewById<SwipeRecyclerView>(R.id.scanResultListRv).setOnItemMenuClickListener { menuBridge, adapterPosition ->
            // 先关闭侧滑菜单
            menuBridge.closeMenu()
            showUnbindDialog(adapterPosition)
        }
        findViewById<SwipeRecyclerView>(R.id.scanResultListRv).adapter = adapter
        // While the service's device queue is non-empty, a tap only shows a toast and resets that
        // row's connecting flag. Otherwise a bound non-default row asks for confirmation before
        // switching, and any other row connects directly.
        adapter?.setOnItemClickListener { position ->
            changingDevice = true
            SuperSenseLogger.debug(
                tag,
                "changingDevice: $selectedDevice"
            )
            val currentSize = bluetoothService?.getDeviceQueue()?.size ?: 0
            if (currentSize > 0) {
                Toast.makeText(this, "其他设备连接中，请稍后", Toast.LENGTH_SHORT)
                    .show()
                val item = adapter?.devices?.get(position)
                if (item != null) {
                    item.isConnecting = false
                    adapter?.notifyItemChanged(position)
                }
                return@setOnItemClickListener
            }
            val item = adapter?.devices?.get(position)
            if (item != null) {
                if (item.isAdded &&
                    !item.isDefault
                ) {
                    showSwitchDeviceDialog(item)
                } else {
                    bluetoothService?.connectDevice(
                        item.mac!!,
                        item.deviceName ?: ""
                    )
                }
                // The row shows connecting in both branches; cancelling the switch dialog clears
                // it again.
                item.isConnecting = true
                adapter?.notifyItemChanged(position)
            }
        }

        intent.getBooleanExtra("isAddNewDevice", false)
        intent.getBooleanExtra("isChangeDevice", false)
    }

    override fun createPresenter(): DeviceConnectPresenter {
        return DeviceConnectPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_device_connect
    }

    override fun isFullscreenLayout(): Boolean {
        return true
    }

    /**
     * 展示进度条
     */
    fun showProgress() {
        // The progress layout overlays the list while the service binds or a presenter call runs;
        // each presenter callback hides it.
        val progress = findViewById<ProgressLayout>(R.id.progressBar)
        progress?.show()
    }

    /**
     * 获取定位权限
     */
    private fun requestLocationPermission() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        val permissionList = ArrayList<String>()
        for (permission in permissions) {
            ContextCompat.checkSelfPermission(this, permission)
            permissionList.add(permission)
        }
        if (permissionList.isNotEmpty()) {
            val permission = permissionList.toTypedArray()
            // Request code 100 is answered in onRequestPermissionsResult, which starts a scan when
            // fine location is granted.
            ActivityCompat.requestPermissions(
                this,
                permission,
                100
            )
        }
    }

    /**
     * 隐藏进度条
     */
    fun hideProgress() {
        val progress = findViewById<ProgressLayout>(R.id.progressBar)
        progress?.hide()
    }

    /**
     * Success sets RESULT_OK, drops the old default flag and marks the bound row as the connected
     * default, moving it to index 0. Failure clears the first connecting row; if an alive default
     * row exists, the service disconnects and reconnects to it, otherwise it just disconnects.
     */
    override fun onBindResult(success: Boolean, deviceListItem: DeviceListItem?, message: String?) {
        if (success) {
            setResult(Activity.RESULT_OK)
            //先取消掉默认
            adapter?.devices?.firstOrNull { it.isDefault }?.isDefault = false
            val uiDeviceListItem = adapter?.devices?.firstOrNull { it.mac == deviceListItem?.macAddress }
            uiDeviceListItem?.let {
                it.isConnected = true
                it.isConnecting = false
                it.isAdded = true
                it.isAlive = true
                it.isDefault = true

                adapter?.devices?.remove(it)
                adapter?.devices?.add(0, it)
            }

            adapter?.notifyDataSetChanged()
            Toast.makeText(this@DeviceConnectActivity, "添加设备成功", Toast.LENGTH_SHORT).show()
        } else {
            val uiListItem =
                adapter?.devices?.firstOrNull { it.isConnecting }
            uiListItem?.isConnecting = false
            uiListItem?.let {
                it.isConnected = false
            }
            //查找在线的默认设备
            val onlineDefaultDevice =
                adapter?.devices?.firstOrNull { it.isAlive && it.isDefault }
            if (onlineDefaultDevice == null) {
                adapter?.notifyDataSetChanged()
                bluetoothService?.disconnect()
            } else {
                bluetoothService?.disconnect()
                bluetoothService?.connectDevice(
                    onlineDefaultDevice.mac!!,
                    onlineDefaultDevice.deviceName ?: ""
                )
                onlineDefaultDevice.isConnecting = true
                adapter?.notifyDataSetChanged()
            }
            Toast.makeText(this@DeviceConnectActivity, message ?: "添加设备失败", Toast.LENGTH_SHORT)
                .show()
        }
        hideProgress()
    }

    override fun onDelDeviceCompleted(success: Boolean, deviceListItem: DeviceListItem, message: String?) {
        // Progress is hidden first so the screen unblocks on both outcomes.
        hideProgress()
        if (success) {
            val uiListItem =
                adapter?.devices?.find { it.mac == deviceListItem.macAddress }
            if (uiListItem != null) {
                // The index is read before removal so notifyItemRemoved targets the row's former
                // slot; for example removing the row at index 2 of 5 notifies position 2.
                val position = adapter?.devices?.indexOf(uiListItem) ?: -1
                adapter?.devices?.remove(uiListItem)
                if (position != -1) {
                    adapter?.notifyItemRemoved(position)
                }
            }
            // Deleting the device that is connected right now also drops its connection.
            if (bluetoothService?.getCurrentMac() == deviceListItem.macAddress) {
                SuperSenseLogger.debug(tag, "try to disconnect " + deviceListItem.macAddress)
                bluetoothService?.disconnect()
            }
            Toast.makeText(this@DeviceConnectActivity, "解绑设备成功", Toast.LENGTH_SHORT).show()
        } else {
            showMessageDialog(message = message ?: "解绑设备失败")
        }
    }

    /**
     * Failure resets the row matching UserStore.priorityDevice and reconnects to that device if it
     * has a row, so the previous default is restored. Success rebuilds the list from the returned
     * devices and sets RESULT_OK. selectedDevice is cleared in both cases.
     */
    override fun onChangeDefaultDeviceResult(success: Boolean, devices: List<DeviceListItem>?, message: String?) {
        hideProgress()
        if (!success) {
            val currentDefaultDevice = adapter?.devices?.firstOrNull {
                it.mac == UserStore.priorityDevice?.macAddress
            }
            currentDefaultDevice?.let {
                it.isConnected = false
                it.isConnecting = false
            }

            adapter?.notifyDataSetChanged()
            val newDefaultDevice = UserStore.priorityDevice
            newDefaultDevice?.let {
                val device =
                    adapter?.devices?.firstOrNull { item -> item.mac == newDefaultDevice.macAddress }
                device?.let {
                    bluetoothService?.connectDevice(newDefaultDevice.macAddress!!, newDefaultDevice.nickname ?: "")
                }

            }

            showMessageDialog(message = message ?: "切换设备失败")
        } else {
            Toast.makeText(this@DeviceConnectActivity, "切换设备成功", Toast.LENGTH_SHORT).show()
            updateDeviceList(devices)
            setResult(Activity.RESULT_OK)
        }
        selectedDevice = null
    }

    /**
     * Unbinding goes through the UserStore record with the row's MAC, and the presenter's answer
     * arrives in onDelDeviceCompleted, which hides the progress shown on OK.
     */
    private fun showUnbindDialog(position: Int) {
        val messageDialog = MessageDialog()
        messageDialog.setTitle(getString(R.string.title_tip))
        messageDialog.setMessage("是否解绑该设备?")
        val ok = getString(R.string.msg_dialog_ok)
        messageDialog.setOkButton(ok) {
            showProgress()
            val item = adapter?.devices?.get(position)
            if (item != null) {
                val device = UserStore.findDeviceByMac(item.mac)
                if (device != null) {
                    presenter?.removeDevice(device)
                }
            }
        }
        val notBtn = getString(R.string.msg_dialog_cancel)
        messageDialog.setCancelButton(notBtn)
        messageDialog.show(supportFragmentManager, "MsgDialog")
    }

    /**
     * 展示切换设备Dialog
     * @param uiListItem
     */
    private fun showSwitchDeviceDialog(uiListItem: UINewDeviceListItem) {
        // OK records the row as selectedDevice and connects. When that device then reports
        // STATE_READY, handleStatusChange asks the presenter to make it default.
        val messageDialog = MessageDialog()
        messageDialog.setTitle(getString(R.string.title_tip))
        messageDialog.setMessage(getString(R.string.switch_device))
        val ok = getString(R.string.msg_dialog_ok)
        messageDialog.setOkButton(ok) {
            showProgress()
            selectedDevice = uiListItem
            bluetoothService?.connectDevice(
                uiListItem.mac!!,
                uiListItem.deviceName ?: ""
            )
        }
        val notBtn = getString(R.string.msg_dialog_cancel)
        messageDialog.setCancelButton(notBtn) {
            uiListItem.isConnecting = false
            adapter?.notifyDataSetChanged()
        }
        messageDialog.show(supportFragmentManager, "")
    }

    /**
     * 根据已绑定设备和连接状态刷新设备列表
     */
    private fun updateDeviceList(devices: List<DeviceListItem>?) {
        // Bound devices become bound rows sorted default-first. sortedWith is stable, so
        // non-default rows keep the order they arrived in.
        val uiDevices = devices?.map {
            UINewDeviceListItem(
                it.nickname,
                it.macAddress,
                isAdded = true,
                isDefault = it.priority
            )
        }?.sortedWith(DefaultFirstComparator())?.toMutableList() ?: mutableListOf()

        var hasConnecting = false
        // checkDevicesConnected returns one code per MAC, in the same order as uiDevices. STATE_CONNECTED
        // marks a row connected, STATE_CONNECTING connecting, and any other value offline.
        val states = bluetoothService?.checkDevicesConnected(uiDevices.map { it.mac ?: "" }.toMutableList()) ?: listOf()
        states.forEachIndexed { index, code ->
            val uiListItem = uiDevices[index]
            when (code) {
                BluetoothProfile.STATE_CONNECTED -> {
                    uiListItem.isConnecting = false
                    uiListItem.isAlive = true
                    uiListItem.isConnected = true
                }

                BluetoothProfile.STATE_CONNECTING -> {
                    uiListItem.isConnecting = true
                    uiListItem.isAlive = true
                    uiListItem.isConnected = false
                    hasConnecting = true
                }

                else -> {
                    uiListItem.isConnecting = false
                    uiListItem.isAlive = false
                    uiListItem.isConnected = false
                }
            }
        }
        // If the service has a queued device and no row reported connecting, the head of the queue
        // is shown as an extra unbound row so the pending connection stays visible.
        val connectingDevice =
            if ((bluetoothService?.getDeviceQueue()?.size ?: 0) > 0) bluetoothService?.getDeviceQueue()?.first() else null
        if (!hasConnecting && connectingDevice != null) {
            uiDevices.add(
                UINewDeviceListItem(
                    connectingDevice.nickname,
                    connectingDevice.macAddress,
                    isAdded = false,
                    isDefault = false
                )
            )
        }


        // The rebuilt rows are new objects. Flags that handlers set directly on the old rows carry
        // over only where checkDevicesConnected reports them again.
        applyDiffUpdates(adapter?.devices ?: mutableListOf(), uiDevices)
    }

    private fun applyDiffUpdates(
        currentList: List<UINewDeviceListItem>,
        newList: List<UINewDeviceListItem>
    ) {
        // The diff has to be computed before the clear, because currentList is usually the
        // adapter's own devices list. Clearing first would make the old list equal the new one and
        // dispatch no changes.
        val diffResult = DiffUtil.calculateDiff(DiffCallback(currentList, newList))
        adapter?.let {
            it.devices.clear()
            it.devices.addAll(newList)
            diffResult.dispatchUpdatesTo(it)
        }
    }

    private fun refreshScan() {
        val bs = bluetoothService
        // While isBluetoothEnabled is false, nothing is refreshed or scanned, so no further scan result
        // arrives and the auto-refresh loop stops.
        if (bs != null && !bs.isBluetoothEnabled()) {
            return
        }
        // The bound list comes back through onGetBindDeviceListCompleted, and the scan's finished
        // broadcast posts the next refresh.
        presenter?.refreshDevices()
        bluetoothService?.scanDevices()
    }

    override fun onGetBindDeviceListCompleted(
        success: Boolean,
        deviceList: List<DeviceListItem>?,
        message: String?
    ) {
        // On failure the current list stays as it is and only the presenter's message is shown.
        if (!success) {
            Toast.makeText(this@DeviceConnectActivity, message, Toast.LENGTH_LONG).show()
            return
        }
        updateDeviceList(deviceList)
    }

    fun setScanStopped(state: Boolean) {}
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 101 returns from the Bluetooth enable prompt. The service's isBluetoothEnabled
        // decides the outcome rather than resultCode. A null service is treated as enabled.
        if (101 == requestCode) {
            if (bluetoothService != null && !bluetoothService!!.isBluetoothEnabled()) {
                SuperSenseLogger.debug(
                    tag,
                    "onActivityResult bluetooth is disable"
                )
                findViewById<SwitchCompat>(R.id.openBtBtn).isChecked = false
                return
            }
            SuperSenseLogger.debug(
                tag,
                "onActivityResult bluetooth is enable"
            )
            findViewById<View>(R.id.scanResultListRv).visibility = View.VISIBLE
            findViewById<View>(R.id.topView).visibility = View.VISIBLE
            // Once Bluetooth is on, the location permission is requested again; its grant starts a
            // scan.
            requestLocationPermission()
        } else if (102 == requestCode) {
            // Request 102 returns from the location settings. If location is still off and the
            // dialog was opened from an empty scan, a reminder is shown and connecting flags are
            // cleared; otherwise nothing follows.
            val enable = CommonUtil.isLocationEnabled(this)
            if (!enable && gpsRequested) {
                SuperSenseLogger.debug(
                    tag,
                    "onActivityResult: gps do not open"
                )
                showMessageDialog(message = "请开启位置服务")
                adapter?.clearConnecting()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the handler first keeps a pending refreshTask from scanning after the activity
        // is gone. The client id is removed before unbinding so the service stops tagging
        // broadcasts for this session.
        handler.removeCallbacksAndMessages(null)
        bluetoothService?.stopScan()
        if (bluetoothService != null) {
            bluetoothService?.removeClientId(sessionId)
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection!!)
        }
        unregisterReceiver(receiver)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // index keeps grantResults in step with permissions, since both arrays share positions.
        var index = 0

        for (permission in permissions) {

            if (permission == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {

                    //用户允许改权限，0表示允许，-1表示拒绝 PERMISSION_GRANTED = 0， PERMISSION_DENIED = -1
                    //这里进行授权被允许的处理
                    SuperSenseLogger.debug(
                        tag,
                        "get location permission success"
                    )
                    // A granted location permission starts a scan, whose finished broadcast starts
                    // the five-second refresh loop.
                    bluetoothService?.scanDevices()
                } else {
                    //用户不允许，向用户解释
                    SuperSenseLogger.debug(
                        tag,
                        "get location permission fail"
                    )
                    showMessageDialog(message = getString(R.string.no_location_permission_tips))
                }
            }
            index++
        }
    }

    override fun onResume() {
        super.onResume()
    }

    companion object{
        /**
         * Shared log tag, also used by the static DiffCallback, which has no activity instance.
         */
        val tag: String = "DeviceConnectActivity"

        /**
         * Default rows rank 0 and the rest 1, so defaults sort first.
         */
        private class DefaultFirstComparator : Comparator<UINewDeviceListItem> {

            /**
             * Maps default to 0 and others to 1. A default against a non-default gives
             * compareValues(0, 1) < 0, so the default sorts first; two rows of the same kind
             * compare 0.
             */
            override fun compare(first: UINewDeviceListItem, second: UINewDeviceListItem): Int {
                return compareValues(
                    if (first.isDefault) 0 else 1,
                    if (second.isDefault) 0 else 1
                )
            }
        }
        /**
         * 防止handler导致的内存泄漏
         */
        private class WeakHandler(activity: Activity) : Handler(Looper.getMainLooper()) {

            /**
             * A weak reference, so a queued delayed message doesn't keep a finished activity
             * reachable.
             */
            private val activityRef: WeakReference<Activity> = WeakReference<Activity>(activity)

            override fun handleMessage(msg: Message) {
                if (activityRef.get() != null) {
                    msg.callback?.run()
                }
            }
        }
    }
}
