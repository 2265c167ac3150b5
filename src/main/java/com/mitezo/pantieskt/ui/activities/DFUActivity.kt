/*
 * Runs a firmware update of the connected device in three on-screen steps: download, prepare and
 * install. initData reads the "url" and "md5" extras and binds BtManagerService. Three seconds
 * after that binding connects, it binds DownloadService, and that connection starts the download.
 * The finished file's MD5 must match the expected value before startDfuWithFile disconnects the
 * device and hands the zip to the Nordic DFU library, which runs DFUService. The library reports
 * back through progressListener, registered only between onResume and onPause, which moves the
 * shared progress bar and tip texts. Every failure shows a non-cancelable dialog that finishes the
 * activity.
 */
package com.mitezo.pantieskt.ui.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.os.IBinder
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.services.BtManagerService
import com.mitezo.pantieskt.services.DFUService
import com.mitezo.pantieskt.services.DownloadService
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter
import no.nordicsemi.android.dfu.DfuServiceInitiator
import no.nordicsemi.android.dfu.DfuServiceListenerHelper

/**
 * Implements CoroutineScope so the bare launch calls in the listener and service connection belong
 * to scope, which onDestroy cancels.
 */
class DFUActivity: BaseMvpActivity<Any, PlaceholderPresenter>(), CoroutineScope {

    companion object {
        val tag = "DFUActivity"
    }

    /**
     * Delegates to MainScope, so a launch without an explicit dispatcher runs on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Expected checksum from the "md5" extra, or an empty string when the extra is absent; it is
     * assigned in initData before any binding, so onComplete can always read it.
     */
    private lateinit var md5:String

    /**
     * Bluetooth service.
     */
    private var btService: BtManagerService? = null
    /**
     * Service connection of [btService].
     */
    private var btConnection: ServiceConnection? = null

    /**
     * Download service.
     */
    private var downloadService: DownloadService? = null
    /**
     * Service connection of [downloadService].
     */
    private var downloadConnection: ServiceConnection? = null

    /**
     * Read from the "url" extra; startDownload can use !! because initData returns before binding
     * any service when this is null or empty.
     */
    private var firmwareUrl:String? = null

    /**
     * Filled by startDfuWithFile from btService; onDfuCompleted disconnects btService only when it
     * is non-null.
     */
    private var deviceAddress: String? = null

    private val scope = MainScope()

    /**
     * Flips on every onDeviceConnected call, so the first call starts the prepare animation, the
     * second marks preparation done and opens the install step, a third would start the animation
     * again, and so on.
     */
    private var prepareDone = false

    /**
     * Holds the prepare animation so that onDeviceConnecting or the next onDeviceConnected can
     * cancel it.
     */
    private var installJob: Job? = null

    /**
     * Set only in onDfuCompleted; until then handleBack warns instead of finishing.
     */
    private var installDone = false

    /**
     * Registers this activity as a client of BtManagerService, both in the bind intent and through
     * addClientId, and is removed again in onDestroy.
     */
    private var sessionId = UUID.randomUUID().toString()

    private val progressListener = object : DfuProgressListenerAdapter() {
        override fun onDeviceConnected(deviceAddress: String?) {
            super.onDeviceConnected(deviceAddress)
            SuperSenseLogger.debug(tag, "onDeviceConnected")
            if (!prepareDone) {
                // Animates ten one-second ticks with counter 0..9, so the bar shows 0, 5, … 45 and
                // stops by itself after about ten seconds; views are touched only inside
                // withContext(Dispatchers.Main).
                installJob = launch(Dispatchers.IO)  {
                    var counter = 0
                    while (counter < 10) {
                        delay(1000)
                        withContext(Dispatchers.Main) {
                            updateTip(findViewById(R.id.installingTipsTv), getString(R.string.firmware_install_prepare, counter * 5), false)
                            findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = counter * 5
                        }
                        counter++
                    }
                }
            } else {
                // The second connection closes the prepare step at 100, stops the animation, then
                // resets the same bar to 0 for the install step.
                updateTip(findViewById(R.id.installingTipsTv), getString(R.string.firmware_install_prepare_done), true)
                findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = 100
                installJob?.cancel()
                installJob = null
                findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = 0
                updateTip(findViewById(R.id.installTipsTv), getString(R.string.firmware_installing, 0), false)
            }
            prepareDone = !prepareDone
        }

        override fun onDeviceConnecting(deviceAddress: String?) {
            super.onDeviceConnecting(deviceAddress)
            // Stops the animation and jumps the prepare step to 80 whatever value it had reached.
            installJob?.cancel()
            installJob = null
            updateTip(findViewById(R.id.installingTipsTv), getString(R.string.firmware_install_prepare, 80), false)
            findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = 80
            SuperSenseLogger.debug(tag, "onDeviceConnecting")
        }

        override fun onDeviceDisconnecting(deviceAddress: String?) {
            super.onDeviceDisconnecting(deviceAddress)
            SuperSenseLogger.debug(tag, "onDeviceDisconnecting")
        }

        override fun onError(deviceAddress: String?, error: Int, errorType: Int, message: String?) {
            super.onError(deviceAddress, error, errorType, message)
            SuperSenseLogger.debug(tag, "onError, errorCode: $error, errorType: $errorType, message: $message")
            // Any DFU error ends the screen once the dialog is confirmed; there is no retry path.
            showDialog(message = "安装失败", cancelable = false) {
                finish()
            }
        }

        override fun onProgressChanged(deviceAddress: String?,
                                       percent: Int,
                                       speed: Float,
                                       avgSpeed: Float,
                                       currentPart: Int,
                                       partsTotal: Int) {
            super.onProgressChanged(deviceAddress, percent, speed, avgSpeed, currentPart, partsTotal)
            SuperSenseLogger.debug(tag, "send data: $percent%, speed: $speed")
            // The install step reuses the single progress bar, driven directly by the library's
            // percent.
            findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = percent
            updateTip(findViewById(R.id.installTipsTv), getString(R.string.firmware_installing, percent), false)
        }

        override fun onDfuAborted(deviceAddress: String?) {
            super.onDfuAborted(deviceAddress)
            SuperSenseLogger.debug(tag, "onDfuAborted")
            showDialog(message = "安装失败", cancelable = false) {
                finish()
            }
        }

        override fun onDfuCompleted(deviceAddress: String?) {
            super.onDfuCompleted(deviceAddress)
            // RESULT_OK is set only here, so every other exit leaves the caller's default result.
            setResult(Activity.RESULT_OK)
            installDone = true
            findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = 100
            updateTip(findViewById(R.id.installTipsTv), getString(R.string.firmware_install_completed), true)
            showDialog(message = getString(R.string.firmware_install_success), cancelable = false, okText = getString(R.string.back)) {
                // btService is disconnected only when startDfuWithFile recorded an address, then
                // the activity closes.
                this@DFUActivity.deviceAddress?.let {
                    btService?.apply {
                        disconnect()
                    }
                }
                finish()
            }
        }
    }

    private fun startDownload() {
        updateTip(findViewById(R.id.downloadTipsTv), getString(R.string.firmware_download_tips, 0), false)
        // The listener callbacks update views directly, and both the checksum helpers and
        // startDfuWithFile are reached from onComplete.
        downloadService?.download(firmwareUrl!!, object : DownloadService.DownloadListener {
            override fun onProgress(progress: Int) {
                findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = progress
                updateTip(findViewById(R.id.downloadTipsTv), getString(R.string.firmware_download_tips, progress), false)
            }

            override fun onError(exception: Exception) {
                SuperSenseLogger.recordException(tag, exception)
                showDialog(message = "固件包下载失败", cancelable = false) {
                    finish()
                }
            }

            override fun onComplete(file: File) {
                // fileMd5 returns 32 lowercase hex characters, and the check is exact string
                // equality, so the expected value must be the same lowercase form; an empty
                // expected value never matches a real digest.
                val downloadedMd5 = fileMd5(file)
                SuperSenseLogger.debug(tag, "服务端返回的md5: $md5")
                SuperSenseLogger.debug(tag, "下载的固件包md5: $downloadedMd5")
                if (downloadedMd5.isNullOrEmpty()) {
                    showDialog(message = "校验固件包失败", cancelable = false) {
                        finish()
                    }
                } else {
                    if (downloadedMd5 == md5) {
                        SuperSenseLogger.debug(tag, "固件包md5校验成功")
                       updateTip(findViewById(R.id.downloadTipsTv), getString(R.string.firmware_download_completed), true)
                        // Resets the shared bar so the prepare step starts from 0 before the DFU
                        // library connects.
                        findViewById<ContentLoadingProgressBar>(R.id.progressBar).progress = 0
                        updateTip(findViewById(R.id.installingTipsTv), getString(R.string.firmware_install_prepare, 0), false)
                        startDfuWithFile(file)
                    } else {
                        showDialog(message = "校验固件包失败", cancelable = false) {
                            finish()
                        }
                    }
                }
            }

            // 1. 字节数组转16进制字符串
            fun bytesToHex(bytes: ByteArray?): String? {
                // Masks each signed byte to 0..255 and left-pads to two hex digits, e.g. byte -1 →
                // 255 → "ff", byte 10 → "a" → "0a"; null or empty input gives null.
                val sb = StringBuilder("")
                if (bytes == null || bytes.isEmpty()) {
                    return null
                }
                for (aByte in bytes) {
                    val v: Int = aByte.toInt() and 0xFF
                    val hv = Integer.toHexString(v)
                    if (hv.length < 2) {
                        sb.append(0)
                    }
                    sb.append(hv)
                }
                return sb.toString()
            }

            //文件MD5(32位小写)
            fun fileMd5(file:File): String? {
                // Returns null for a missing path or a directory, and for any exception while
                // hashing, which onComplete reports as a checksum failure.
                if (!file.isFile) {
                    return null
                }
                var digest: MessageDigest? = null
                var buffer = ByteArray(1024)
                try {
                    digest = MessageDigest.getInstance("MD5")
                    val `in` = FileInputStream(file)
                    var len: Int
                    // Reads in 1024-byte chunks and feeds only the len bytes actually read, so a
                    // short final chunk does not hash stale buffer content.
                    while (`in`.read(buffer, 0, 1024).also { len = it } != -1) {
                        digest.update(buffer, 0, len)
                    }
                    `in`.close()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                    return null
                }
                // An MD5 digest is 16 bytes, which bytesToHex turns into 32 characters.
                return bytesToHex(digest!!.digest())
            }

        })
    }

    /**
     * The download starts only from onServiceConnected, so nothing is fetched if the binder comes
     * back null.
     */
    private fun bindDownloadService() {
        downloadConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                if (binder != null) {
                    downloadService = (binder as DownloadService.DownloadBinder).getService()
                    startDownload()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // nothing.
            }

        }
        downloadConnection?.let {
            bindService(Intent(this, DownloadService::class.java),
                    it, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * Back is always consumed here so that handleBack decides whether the screen may close.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                handleBack()
                return true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Before installDone the warning dialog does not call finish, so the user stays on the update
     * screen.
     */
    private fun handleBack() {
        if (installDone) {
            finish()
        } else {
            showDialog(message = getString(R.string.dfu_exit_warning))
        }
    }

    /**
     * Requires btService to be bound; an empty MAC ends the screen after a dialog.
     */
    private fun startDfuWithFile(file: File) {
        deviceAddress = btService?.getCurrentMac()
        if (TextUtils.isEmpty(deviceAddress)) {
            showDialog(message =  "超感未连接，请连接后重试!", cancelable = false) {
                finish()
            }
            return
        }

        // Drops the app's own device connection, then starts DFUService with the zip path, not in
        // the foreground and with notifications disabled.
        btService?.disconnect()
        val starter = DfuServiceInitiator(deviceAddress!!)
                .setZip(file.path)
                .setForeground(false)
                .setDisableNotification(true)
        starter.start(this, DFUService::class.java)
    }

    /**
     * done=false gives the active look (16sp text, installing icon), done=true the finished look
     * (14sp grey text, done icon); setBounds is required because setCompoundDrawables draws with
     * the drawable's existing bounds, so without it the icon would not appear.
     */
    private fun updateTip(view: TextView, text: String, done: Boolean = false) {
        if (!done) {
            view.setTextColor(Color.parseColor("#000000"))
            view.textSize = 16.0f
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_installing)
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            view.setCompoundDrawables(drawable, null, null, null)
        } else {
            view.setTextColor(Color.parseColor("#9F9F9F"))
            view.textSize = 14.0f
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_preparing_done)
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            view.setCompoundDrawables(drawable, null, null, null)
        }
        view.compoundDrawablePadding = StatusBarUtil.dpToPx(this, 8.0f)
        view.text = text
    }


    /**
     * A missing url stops everything before any service is bound, so the later steps never see an
     * empty url.
     */
    override fun initData() {
        SuperSenseLogger.debug(tag, "start: $sessionId")
        firmwareUrl = intent.getStringExtra("url")
        md5 = intent.getStringExtra("md5") ?: ""
        if (TextUtils.isEmpty(firmwareUrl)) {
            showDialog(message = "初始化失败", cancelable = false) {
                finish()
            }
            return
        }
        val serviceIntent = Intent(this, BtManagerService::class.java)
        serviceIntent.putExtra(BtManagerService.EXTRA_CLIENT_ID, sessionId)
        showProgressLayout()
        btConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                // Hides the loading overlay shown just before bindService; it is hidden a second
                // time below after the binder check.
                hideProgressLayout()
                SuperSenseLogger.debug(tag, "onServiceConnected")
                if (binder != null) {
                    btService = (binder as BtManagerService.LocalBinder).getService()
                    btService?.addClientId(sessionId)
                }
                hideProgressLayout()
                // Runs on the main scope and waits three seconds after the Bluetooth service
                // connects before binding the download service; the wait is cancelled if the
                // activity is destroyed first.
                launch {
                    delay(3000)
                    withContext(Dispatchers.Main) {
                        bindDownloadService()
                    }
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                // nothing.
            }
        }
        btConnection?.let {
            bindService(serviceIntent, it, Context.BIND_AUTO_CREATE)
        }
    }

    override fun getLayoutId() = R.layout.activity_dfu


    /**
     * Sets spaceView to the status bar height when that height is positive, wires toolbar
     * navigation to the same back handling as the key, and shows the download step active with the
     * two install steps in the done style.
     */
    override fun initViews() {
        StatusBarUtil.setLightStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(tag, "status bar height: $statusBarHeight")
            val layoutParams = findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = statusBarHeight
            findViewById<View>(R.id.spaceView).layoutParams = layoutParams
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            handleBack()
        }
        updateTip(findViewById(R.id.downloadTipsTv), getString(R.string.firmware_download_prepare), false)
        updateTip(findViewById(R.id.installingTipsTv), getString(R.string.dfu_step_install_prepare), true)
        updateTip(findViewById(R.id.installTipsTv), getString(R.string.dfu_step_install), true)
    }

    override fun createPresenter() = PlaceholderPresenter()

    /**
     * Unbinds every connection that was created and cancels the download and scope, so no callback
     * or delayed bind fires on a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        btService?.removeClientId(sessionId)
        btConnection?.let {
            unbindService(it)
        }
        btService?.removeClientId(sessionId)
        downloadConnection?.let {
            unbindService(it)
        }
        downloadService?.cancelDownload()
        scope.cancel()
    }

    override fun onPause() {
        super.onPause()
        // The listener is attached only while the activity is in the foreground, so DFU callbacks
        // that arrive while it is paused are not delivered to it.
        DfuServiceListenerHelper.unregisterProgressListener(this, progressListener)
    }

    override fun onResume() {
        super.onResume()
        DfuServiceListenerHelper.registerProgressListener(this, progressListener)
    }

    fun showProgressLayout() {
        // The safe call leaves this a no-op when the layout has no progressLayout view.
        findViewById<ProgressLayout>(R.id.progressLayout)?.show()
    }

    fun hideProgressLayout() {
        findViewById<ProgressLayout>(R.id.progressLayout)?.hide()
    }
}
