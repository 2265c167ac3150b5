/*
 * Builds the settings screen, which opens several other screens, edits the auto-connect preference
 * and confirms logout. initViews moves a spacer below the status bar and attaches every click and
 * switch handler. Logout starts from a dialog whose OK button calls presenter.logout. onFinish,
 * the FinishCallback method, clears the day, week and month tables off the main thread, then calls
 * CommonUtil.logout on the main thread. The activity is its own CoroutineScope, backed by a
 * Default-dispatcher scope that onDestroy cancels.
 */
package com.mitezo.pantieskt.ui.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.db.AppDataBaseHelper
import com.mitezo.pantieskt.presenter.MoreSettingPresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.callback.FinishCallback
import com.quadalio.sssupersense.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as both the view handed to MoreSettingPresenter, as FinishCallback, and the scope that
 * onFinish launches work in.
 */
class MoreSettingsActivity : BaseMvpActivity<FinishCallback, MoreSettingPresenter>(), FinishCallback,
    CoroutineScope {
    override fun createPresenter(): MoreSettingPresenter {
        return MoreSettingPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_more_settings
    }

    @SuppressLint("ApplySharedPref")
    override fun initViews() {
        StatusBarUtil.setStatusBarStyle(this, true)
        // The spacer's height is set only for a positive reading, so a zero or negative reading
        // leaves the layout height unchanged.
        val height = StatusBarUtil.getStatusBarHeight(this)
        if (height > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $height")
            // The cast assumes spaceView sits directly in a RelativeLayout, otherwise this throws
            // ClassCastException.
            val layoutParams = findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = height
            findViewById<View>(R.id.spaceView).layoutParams = layoutParams
        }
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<RelativeLayout>(R.id.aboutUsLayout).setOnClickListener { // 关于我们
            val intent = Intent(this, AboutUsActivity::class.java)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.logoutLayout).setOnClickListener { // 登出确认
            val dialog = MessageDialog()
            dialog.setTitle(getString(R.string.logout_title))
            dialog.setMessage(getString(R.string.logout_content))
            dialog.setOkButton(getString(R.string.msg_dialog_ok)) {
                presenter?.logout()
            }
            dialog.setCancelButton(getString(R.string.msg_dialog_cancel))
            dialog.show(supportFragmentManager, "")
        }
        // The preferences file is named after the package, and the switch reads "auto_connect"
        // with a default of true, so it starts checked when nothing has been saved.
        val preferences = getSharedPreferences(packageName, MODE_PRIVATE)
        val autoConnect = preferences.getBoolean("auto_connect", true)
        findViewById<SwitchCompat>(R.id.autoConnectBtn).isChecked = autoConnect
        findViewById<SwitchCompat>(R.id.autoConnectBtn).setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (!buttonView.isPressed) return@setOnCheckedChangeListener
            // commit() writes synchronously, which is why ApplySharedPref is suppressed on
            // initViews.
            preferences.edit().putBoolean("auto_connect", isChecked).commit()
        }
        findViewById<AppCompatTextView>(R.id.privacyPolicyBtn).setOnClickListener { // 隐私政策
            val intent = Intent(this, PrivacyPolicyActivity::class.java)
            startActivity(intent)
        }
        findViewById<AppCompatTextView>(R.id.userAgreementBtn).setOnClickListener {
            val intent = Intent(this, UserAgreementActivity::class.java)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.feedbackLayout).setOnClickListener { // 帮助与反馈
            val intent = Intent(this, FeedbackActivity::class.java)
            startActivity(intent)
        }
        findViewById<RelativeLayout>(R.id.cancelAccountLayout).setOnClickListener { // 注销账户
            val intent = Intent(this, CancelAccountActivity::class.java)
            startActivity(intent)
        }
    }

    override fun initData() {
        //no-op
    }

    override fun isFullscreenLayout(): Boolean {
        return true
    }

    fun shouldApplyDefaults(): Boolean {
        return false
    }

    override fun onFinish() {
        // The three clears run one after another on the IO dispatcher, and logout is switched to
        // Main only after all of them have returned.
        launch(Dispatchers.IO) {
            AppDataBaseHelper.getInstance()?.clearDayData()
            AppDataBaseHelper.getInstance()?.clearWeekData()
            AppDataBaseHelper.getInstance()?.clearMonthData()

            withContext(Dispatchers.Main) {
                CommonUtil.logout()
            }
        }
    }

    /**
     * CoroutineScope() adds a Job when the context has none, which is what lets cancel() in
     * onDestroy stop work that is still running.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun onDestroy() {
        super.onDestroy()
        // This cancels any onFinish coroutine still in flight, so a clear or the logout step that
        // has not yet run is skipped.
        cancel()
    }

    companion object {
        val TAG = "MoreSettingsActivity"
    }
}
