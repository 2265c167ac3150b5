/*
 * Runs an in-app update screen: it reads an UpdateAppInfo from the launching intent, downloads the
 * package from its file URL through a bound DownloadService, and hands the finished file to the
 * system installer. initViews checks the info and URL and sets up the two step rows, then initData
 * binds the service, and onServiceConnected starts the download. The download listener updates the
 * progress row and bar, and on completion stores apkFile and calls startInstall. When install
 * permission is missing, the settings screen is opened and onActivityResult retries with the
 * stored apkFile. Back and the toolbar arrow go through a cancel dialog unless the update is
 * forced, and onDestroy cancels the download and unbinds.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.widget.ContentLoadingProgressBar
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.services.DownloadService
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import java.io.File

class AppUpdateActivity : BaseMvpActivity<Any, PlaceholderPresenter>() {
    /**
     * Set only once the service binds; while it is null, no download can be started or cancelled.
     */
    private var downloadService: DownloadService? = null
    private var serviceConnection: ServiceConnection? = null
    /**
     * Download URL from the update info; an empty value makes initViews show a blocking error
     * dialog.
     */
    private var url: String = ""
    /**
     * Downloaded package, kept so installation can be retried after the permission settings screen
     * returns.
     */
    private var apkFile: File? = null
    private var info: UpdateAppInfo? = null
    override fun getLayoutId(): Int = R.layout.activity_app_update

    override fun createPresenter(): PlaceholderPresenter {
        return PlaceholderPresenter()
    }

    /**
     * Builds an ACTION_VIEW intent for the package file and launches the installer only if some
     * activity can handle it; a missing file does nothing, and any exception is only logged.
     */
    private fun startInstall(file: File) {
        if (!file.exists()) {
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // From Android 7 on, the file is exposed through the app's FileProvider, and the
            // receiver is granted read access to that content URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val uri = FileProvider.getUriForFile(
                    this,
                    "com.quadalio.sssupersense.fileprovider", file
                )
                intent.setDataAndType(uri, "application/vnd.android.package-archive")
                // From Android 8 on, the user must allow this app to install packages; without
                // that, the installer is not started and the settings screen opens instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val canInstall = packageManager.canRequestPackageInstalls()
                    if (!canInstall) {
                        requestInstallPermission()
                        return
                    }
                }
            }else{
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // Starting only when an activity resolves avoids an ActivityNotFoundException on
            // devices with no installer.
            val resolveInfos = packageManager.queryIntentActivities(intent, 0)
            if (resolveInfos.size > 0) {
                startActivity(intent)
            }
        } catch (e: Exception) {
            SuperSenseLogger.recordErrorWithException(TAG, "", e)
        }
    }

    /**
     * A missing info extra or an empty URL stops setup with a non-cancelable dialog whose action
     * finishes the activity.
     */
    override fun initViews() {
        StatusBarUtil.setTranslucentStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            // Stretch the spacer so the content starts below the status bar
            val spaceView = findViewById<View>(R.id.spaceView)
            val params = spaceView.layoutParams as RelativeLayout.LayoutParams
            params.height = statusBarHeight
            spaceView.layoutParams = params
        }
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { showCancelDialog() }
        info = intent.getSerializableExtra("info") as UpdateAppInfo?
        if (info == null) {
            SuperSenseLogger.recordError(TAG, "app update info is empty")
            showMessageDialog(message = "初始化失败", cancelable = false) { finish() }
            return
        }
        // A forced update hides the up arrow, and showCancelDialog also refuses to act for it.
        if (info?.isForced == true) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        val appVersion = info?.appVersion
        val details = info?.details
        url = info?.fileUrl ?: ""
        val tvMsg = findViewById<AppCompatTextView>(R.id.app_update_info)
        tvMsg.text = getString(R.string.update_app_info, appVersion, details)

        val downloadTipsTv = findViewById<AppCompatTextView>(R.id.downloadTipsTv)
        // The download row starts at 0 percent in the active style, and the install row stays in
        // the inactive style until the download completes.
        var text = getString(R.string.app_download_progress, 0)
        applyTipsStyle(downloadTipsTv, text, false)
        val installTipsTv = findViewById<AppCompatTextView>(R.id.installTipsTv)
        text = getString(R.string.app_update_step_install)
        applyTipsStyle(installTipsTv, text, true)
        if (TextUtils.isEmpty(url)) {
            SuperSenseLogger.recordError(TAG, "url is empty")
            showMessageDialog(message = "初始化失败", cancelable = false) { finish() }
            return
        }
    }

    /**
     * Active rows get black 16sp text with the download icon, other rows grey 14sp text with the
     * direction icon; setBounds is required because setCompoundDrawables uses the drawable's own
     * bounds.
     */
    private fun applyTipsStyle(tv: android.widget.TextView, text: String, isCompleted: Boolean) {
        if (!isCompleted) {
            tv.setTextColor(Color.parseColor("#000000"))
            tv.textSize = 16f
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_icon_down)
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tv.setCompoundDrawables(drawable, null, null, null)
        } else {
            tv.setTextColor(Color.parseColor("#9F9F9F"))
            tv.textSize = 14f
            val drawable = ContextCompat.getDrawable(this, R.drawable.ic_direction)
            drawable?.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            tv.setCompoundDrawables(drawable, null, null, null)
        }
        tv.compoundDrawablePadding = StatusBarUtil.dp2px(this, 8f)
        tv.text = text
    }

    /**
     * Called from onServiceConnected, so the download begins as soon as binding succeeds; before
     * that the null check makes it a no-op.
     */
    private fun startDownload() {
        if (downloadService != null) {
            downloadService!!.download(url, object : DownloadService.DownloadListener {
                override fun onProgress(progress: Int) {
                    val downloadTipsTv = findViewById<AppCompatTextView>(R.id.downloadTipsTv)
                    val text = getString(R.string.app_download_progress, progress)
                    applyTipsStyle(downloadTipsTv, text, false)
                    val progressBar = findViewById<ContentLoadingProgressBar>(R.id.progressBar)
                    progressBar.progress = progress
                }

                override fun onError(e: Exception) {
                    SuperSenseLogger.recordException(TAG, e)
                    showMessageDialog(message = "安装包下载失败", cancelable = false) { finish() }
                }

                // Switches the download row to done and the install row to active, then installs
                // at once.
                override fun onComplete(file: File) {
                    apkFile = file
                    val downloadTipsTv = findViewById<AppCompatTextView>(R.id.downloadTipsTv)
                    val text = getString(R.string.app_download_completed)
                    applyTipsStyle(downloadTipsTv, text, true)
                    val installTipsTv = findViewById<AppCompatTextView>(R.id.installTipsTv)
                    val installText = getString(R.string.app_update_step_install)
                    applyTipsStyle(installTipsTv, installText, false)
                    startInstall(file)
                }
            })
        }
    }

    /**
     * Opens this app's unknown-sources settings page; the result returns to onActivityResult under
     * REQUEST_CODE.
     */
    private fun requestInstallPermission() {
        val packageURI = Uri.parse("package:$packageName")
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
        startActivityForResult(intent, REQUEST_CODE)
    }

    /**
     * BIND_AUTO_CREATE creates the service if needed; the connection is kept in a field so
     * onDestroy can unbind it.
     */
    override fun initData() {
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                if (service != null) {
                    val binder = service as DownloadService.DownloadBinder?
                    downloadService = binder!!.getService()
                    startDownload()
                }
            }

            override fun onServiceDisconnected(name: ComponentName?) {}
        }
        bindService(Intent(this, DownloadService::class.java), serviceConnection!!, BIND_AUTO_CREATE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The user may come back without granting permission, so the check is repeated; apkFile is
        // still null if the download never completed.
        if (REQUEST_CODE == requestCode && packageManager.canRequestPackageInstalls()) {
            if (apkFile != null) {
                startInstall(apkFile!!)
            }
        }
    }

    /**
     * Cancels any running download before unbinding so it does not keep going after the screen is
     * gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (downloadService != null) {
            downloadService!!.cancelDownload()
        }
        if (serviceConnection != null) {
            unbindService(serviceConnection!!)
        }
    }

    /**
     * Back is always consumed; for a forced update no dialog appears, so back does nothing.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showCancelDialog()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Asks for confirmation: OK cancels the download and closes the screen, while Cancel only
     * dismisses the dialog.
     */
    private fun showCancelDialog() {
        // A forced update cannot be cancelled
        if (info?.isForced == true) {
            return
        }
        val messageDialog = MessageDialog()
        messageDialog.setTitle(getString(R.string.mc_dialog_title))
        messageDialog.setMessage("是否取消安装?")
        messageDialog.setOkButton(getString(R.string.msg_dialog_ok)) { v ->
            if (downloadService != null) {
                downloadService!!.cancelDownload()
            }
            finish()
        }
        messageDialog.setCancelButton(getString(R.string.msg_dialog_cancel)) { v -> messageDialog.dismiss() }
        messageDialog.show(supportFragmentManager, "")
    }

    companion object {
        val TAG = "AppUpdateActivity"
        /**
         * Matches the unknown-sources settings result in onActivityResult.
         */
        private const val REQUEST_CODE = 101
    }
}
