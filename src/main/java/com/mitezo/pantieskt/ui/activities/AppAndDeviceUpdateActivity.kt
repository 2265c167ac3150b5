/*
 * Shows the app version and the connected device's firmware version, and lets the user start an
 * app or firmware update. initViews wires the two click handlers, binds to BtManagerService under
 * a random session id and registers a receiver. On connect it reads the device versions and asks
 * the presenter to check for firmware. The presenter answers through onGetDataCompleted and
 * onCheckFirmwareCompleted, which store the update info the click handlers read. A successful
 * firmware update from DFUActivity is passed back to this activity's caller, and onDestroy undoes
 * the service and receiver setup.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.IBinder
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.callback.UpdateCallback
import com.mitezo.pantieskt.presenter.AppUpdatePresenter
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.ui.widget.AppUpdateDialog
import com.mitezo.pantieskt.ui.widget.FirmwareUpdateDialog
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import java.util.UUID
import kotlin.coroutines.CoroutineContext

class AppAndDeviceUpdateActivity : BaseMvpActivity<UpdateCallback, AppUpdatePresenter>(), UpdateCallback,
    CoroutineScope {

    /**
     * Set only in onServiceConnected; while null, every use goes through safe calls, so "no
     * service" behaves like "no device".
     */
    private var btService: BtManagerService? = null

    private var serviceConnection: ServiceConnection? = null

    /**
     * Registered at the end of initViews and unregistered in onDestroy.
     */
    private var receiver: BroadcastReceiver? = null

    /**
     * Filled by onCheckFirmwareCompleted; while null, the firmware row's click handler does
     * nothing.
     */
    private var firmwareUpdateInfo: UpdateAppInfo? = null

    /**
     * Set only when the app check returns a non-empty appVersion, so the later appVersion!! in the
     * click handler cannot throw.
     */
    private var appUpdateInfo: UpdateAppInfo? = null

    /**
     * Backs this activity's CoroutineScope implementation on the Default dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Random per activity instance; it is sent to the service and also used to ignore broadcasts
     * meant for other clients.
     */
    private val sessionId = UUID.randomUUID().toString()

    /**
     * -1 means unknown. It is updated from battery broadcasts and re-read from the service on each
     * firmware click.
     */
    private var batteryLevel = -1

    companion object {
        const val TAG: String = "AppUpdateActivity"
        /**
         * Identifies the DFUActivity launch in onActivityResult.
         */
        private const val REQUEST_CODE = 102
        fun getRequestCode(): Int = REQUEST_CODE
        fun getTag(): String = TAG
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    fun onLoadingFinished() {
        hideLoading()
    }

    override fun createPresenter(): AppUpdatePresenter = AppUpdatePresenter()

    override fun initData() {}

    override fun getLayoutId(): Int = R.layout.activity_app_and_device_update

    fun shouldShowToolbar(): Boolean {
        return true
    }

    /**
     * Order matters: the views and click handlers exist before the service binds, because
     * onServiceConnected writes to those views right away.
     */
    override fun initViews() {
        val versionTextView = findViewById<AppCompatTextView>(R.id.appVersionName)
        versionTextView.text = getString(R.string.app_version_name, CommonUtil.getVersionName(this))

        //Status bar
        StatusBarUtil.setTranslucent(this, true)
        // Only a positive height resizes spaceView. Its layout params are cast to
        // RelativeLayout.LayoutParams, so the view must sit in a RelativeLayout.
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            val spaceView = findViewById<View>(R.id.spaceView)
            val params = spaceView.layoutParams as RelativeLayout.LayoutParams
            params.height = statusBarHeight
            spaceView.layoutParams = params
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        // Does nothing until onGetDataCompleted has stored an update.
        findViewById<RelativeLayout>(R.id.appUpdateBtn).setOnClickListener {
            appUpdateInfo?.run {
                val builder = AppUpdateDialog.AppUpdateDialogBuilder()
                // A null isForced counts as forced. For example, isForced = null makes the dialog
                // non-cancelable.
                builder.setCancelable(this.isForced == false)
                builder.setVersion(this.appVersion!!)
                builder.setUpdateContent(this.details ?: "")
                builder.setOkListener {
                    val appUpdateIntent = Intent(
                        this@AppAndDeviceUpdateActivity,
                        AppUpdateActivity::class.java
                    )
                    // The whole UpdateAppInfo is handed to AppUpdateActivity under the "info" key.
                    appUpdateIntent.putExtra("info", this)
                    startActivity(appUpdateIntent)
                }
                val dialog = builder.build()
                dialog.show(supportFragmentManager, "")
            }

        }

        findViewById<RelativeLayout>(R.id.firmwareUpdateLayout).setOnClickListener {
            firmwareUpdateInfo?.run {
                // An empty or null MAC, including when no service is bound, counts as not
                // connected; a message is shown and nothing else happens.
                if(TextUtils.isEmpty(btService?.getCurrentMac())) {
                    showMessageDialog(
                        message = "超感智能未连接，请连接后重试"
                    )
                    return@setOnClickListener
                }
                // The level is re-read here rather than trusted from broadcasts. With no service
                // it becomes -1, so the check fails; 34 is blocked and 35 passes.
                batteryLevel = btService?.getBatteryLevel() ?: -1
                if (batteryLevel < 35) {
                    showMessageDialog(
                        message = "固件升级需要在电量超过35%的状态下进行"
                    )
                    return@setOnClickListener
                }
                val builder = FirmwareUpdateDialog.Builder()
                builder.setCancelable(this.isForced == false)
                builder.setVersion(this.appVersion!!)
                builder.setUpdateContent(this.details ?: "")
                builder.setOkListener {
                    val intent = Intent(this@AppAndDeviceUpdateActivity, DFUActivity::class.java)
                    // DFUActivity gets the download URL and checksum, and its result arrives in
                    // onActivityResult under REQUEST_CODE.
                    intent.putExtra("url", this.fileUrl)
                    intent.putExtra("md5", this.md5)
                    startActivityForResult(intent, REQUEST_CODE)
                }
                val dialog = builder.build()
                dialog.show(supportFragmentManager, "")
            }
        }

        val intent = Intent(this, BtManagerService::class.java)
        // The session id travels both as an intent extra and through addClientId below.
        intent.putExtra(BtManagerService.EXTRA_CLIENT_ID, sessionId)
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName?, serviceIBinder: IBinder?) {
                SuperSenseLogger.debug(DFUActivity.tag, "onServiceConnected")
                serviceIBinder?.run {
                    // The cast works only for the in-process LocalBinder this service returns.
                    val binder = this as BtManagerService.LocalBinder
                    btService = binder.getService()
                    btService?.addClientId(sessionId)
                    val firmwareVersion = btService?.getFirmwareVersion()
                    val hardwareVersion = btService?.getHardwareVersion()
                    // An empty firmware version is treated as no ready device, and the row shows
                    // the disconnected text.
                    if (!TextUtils.isEmpty(firmwareVersion)) {
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                            getString(R.string.app_version_name, firmwareVersion)
                        // hardwareVersion!! throws if the service has a firmware version but no hardware version.
                        showLoading()
                        // The loading view shown just above is hidden again in
                        // onCheckFirmwareCompleted.
                        presenter?.checkFirmwareUpdate(firmwareVersion!!, hardwareVersion!!)
                    }else {
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                            getString(R.string.disconnected_device)
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(
                            Color.parseColor("#C9C9C9")
                        )

                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName) {

            }
        }
        // BIND_AUTO_CREATE starts the service if it is not already running.
        bindService(intent, serviceConnection!!, BIND_AUTO_CREATE)

        receiver =
            DeviceVersionReceiver()
        // Only battery and connection-state broadcasts reach DeviceVersionReceiver.
        val stateFilter =
            IntentFilter(BtManagerService.ACTION_BATTERY_CHANGED)
        stateFilter.addAction(BtManagerService.ACTION_STATE_CHANGED)
        registerReceiver(receiver, stateFilter)
    }

    /**
     * On failure, shows the error or a default message. On success with a non-empty appVersion,
     * stores the info and shows "current → new" in the highlight color. Null data or an empty
     * version leaves the label as set in initViews.
     */
    override fun onGetDataCompleted(result: Boolean, data: UpdateAppInfo?, error: String?) {
        hideLoading()
        if (!result) {
            showMessageDialog(message = error ?: "检查更新状态失败")
            return
        }
        data?.run {
            if (!TextUtils.isEmpty(this.appVersion)) {
                appUpdateInfo = this
                findViewById<AppCompatTextView>(R.id.appVersionName).text =
                    getString(
                        R.string.app_version_update_status,
                        CommonUtil.getVersionName(this@AppAndDeviceUpdateActivity), this.appVersion
                    )
                findViewById<AppCompatTextView>(R.id.appVersionName).setTextColor(Color.parseColor("#3779FF"))
            }
        }
    }

    fun showLoading() {
        // Both loading helpers do nothing if the layout has no progressBar.
        findViewById<ProgressLayout?>(R.id.progressBar)?.show()
    }

    fun hideLoading() {
        findViewById<ProgressLayout?>(R.id.progressBar)?.hide()
    }

    /**
     * Only the DFU request is handled. The activity always finishes afterwards, and it reports
     * RESULT_OK to its own caller only if DFUActivity did.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_CODE == requestCode) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK)
            }
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The session id is removed from the service before unbinding, while btService is still
        // usable.
        if (btService != null) {
            btService!!.removeClientId(sessionId)
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection!!)
        }
        receiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * A failed check keeps any earlier firmwareUpdateInfo and shows only the current version.
     */
    override fun onCheckFirmwareCompleted(
        result: Boolean,
        data: UpdateAppInfo?,
        error: String?
    ) {
        hideLoading()
        // Falls back to a placeholder when no device is known.
        val version = btService?.getFirmwareVersion() ?: "无"
        if (!result) {
            findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                getString(R.string.app_version_name, version)
            findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(
                Color.parseColor(
                    "#C9C9C9"
                )
            )
            return
        }
        // Null data is stored too, which makes the firmware click handler a no-op.
        firmwareUpdateInfo = data
        // A null id means no update. The row's click listener is removed, so taps on the firmware
        // row stop responding.
        if (data?.id == null) {
            findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                getString(R.string.app_version_name, version)
            findViewById<RelativeLayout>(R.id.firmwareUpdateLayout).setOnClickListener(null)
            findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(Color.parseColor("#C9C9C9"))
        } else {
            findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                getString(
                    R.string.app_version_update_status,
                    version,
                    data.appVersion
                )
            // Any non-null id counts as an update, and the row reads "current → new" in the
            // highlight color.
            findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(Color.parseColor("#3779FF"))
        }
    }

    /**
     * Handles broadcasts tagged with this activity's session id; a missing id never matches, so
     * such broadcasts are ignored.
     */
    inner class DeviceVersionReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (this@AppAndDeviceUpdateActivity.sessionId != intent?.getStringExtra(BtManagerService.EXTRA_CLIENT_ID)) {
                return
            }
            if (intent?.action == BtManagerService.ACTION_BATTERY_CHANGED) {
                // A battery broadcast without a level resets batteryLevel to -1.
                batteryLevel = intent.getIntExtra(
                    BtManagerService.EXTRA_BATTERY_LEVEL,
                    -1
                )
            }else if (intent?.action == BtManagerService.ACTION_STATE_CHANGED) {
                // A missing state extra defaults to STATE_DISCONNECTED, which is shown as disconnected.
                val state: Int = intent.getIntExtra(
                    BtManagerService.EXTRA_CONNECT_STATE,
                    BtManagerService.STATE_DISCONNECTED
                )
                // When the device becomes ready, the versions are re-read and the firmware check
                // runs again, without showing the loading view first.
                if (state == BtManagerService.STATE_READY) {
                    val firmwareVersion = btService?.getFirmwareVersion()
                    val hardwareVersion = btService?.getHardwareVersion()
                    if (!TextUtils.isEmpty(firmwareVersion)) {
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                            getString(R.string.app_version_name, firmwareVersion)
                        presenter?.checkFirmwareUpdate(firmwareVersion!!, hardwareVersion!!)
                    }else {
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                            getString(R.string.disconnected_device)
                        findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(
                            Color.parseColor(
                                "#C9C9C9"
                            )
                        )
                    }
                }else {
                    // Every other state shows the disconnected text, but firmwareUpdateInfo keeps
                    // its earlier value.
                    findViewById<AppCompatTextView>(R.id.deviceVersionName).text =
                        getString(R.string.disconnected_device)
                    findViewById<AppCompatTextView>(R.id.deviceVersionName).setTextColor(
                        Color.parseColor(
                            "#C9C9C9"
                        )
                    )
                }
            }
        }
    }
}
