/*
 * Hosts the main four-page screen and coordinates the app and firmware update prompts. When the
 * presenter reports a successful init, this builds the ViewPager and its fragments, keeps the
 * pager and the bottom navigation in sync, registers for push, and starts the app update check.
 * The firmware check needs two results that can arrive in either order: onCheckAppUpdateCompleted
 * sets updateChecked when no app update dialog is shown, and setUpdateInfo supplies the device
 * version, file URL and version code. Both call tryStartUpdate, which only continues once
 * everything is present. The refresh methods push time and date changes into the fragments held by
 * the pager adapter.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mitezo.pantieskt.OaidHelper
import com.mitezo.pantieskt.beans.UpdateAppInfo
import com.mitezo.pantieskt.callback.AppUpdateCallback
import com.mitezo.pantieskt.presenter.MainPresenter
import com.mitezo.pantieskt.ui.adapters.FragmentListPagerAdapter
import com.mitezo.pantieskt.ui.fragments.BaseFragment
import com.mitezo.pantieskt.ui.fragments.BodyDataFragment
import com.mitezo.pantieskt.ui.fragments.ReportFragment
import com.mitezo.pantieskt.ui.fragments.TabPagerFragment
import com.mitezo.pantieskt.ui.fragments.UserProfileFragment
import com.mitezo.pantieskt.ui.widget.AppUpdateDialog
import com.mitezo.pantieskt.ui.widget.FirmwareUpdateDialog
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.UmengInitializer
import com.quadalio.sssupersense.R
import com.umeng.message.IUmengRegisterCallback
import kotlinx.android.synthetic.main.activity_main.*
import java.util.Date

class MainActivity : BaseMvpActivity<AppUpdateCallback, MainPresenter>(), AppUpdateCallback {

    /**
     * Held so the refresh methods can reach the fragment instances the pager is showing.
     */
    private var pagerAdapter: FragmentListPagerAdapter? = null
    /**
     * Held so onDestroy can detach the same listener object.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null
    /**
     * Set only by setUpdateInfo; a failed device-info result leaves it false, which blocks the
     * firmware check.
     */
    private var isAppInfoReady = false
    private var pendingVersion: String? = null
    private var pendingFileUrl: String? = null
    /**
     * Set only on the paths where no app update dialog is shown, so the firmware check waits while
     * an app update is being offered.
     */
    private var updateChecked = false
    /**
     * -1 means unknown, and it fails the version threshold in tryStartUpdate.
     */
    private var versionCode = -1

    private fun setupMainUi() {
        // The list order fixes page indexes 0 to 3, which must match both onPageSelected and the
        // navigation listener.
        val fragments: MutableList<BaseFragment<*, *>> = mutableListOf(
            BodyDataFragment(),
            TabPagerFragment(),
            ReportFragment(),
            UserProfileFragment()
        )

        val adapter = FragmentListPagerAdapter(fragments, supportFragmentManager)
        pagerAdapter = adapter
        contentVp.adapter = adapter
        // With four pages, a limit of 3 keeps every page that has been created alive, so the
        // refresh methods never reach a destroyed page.
        contentVp.offscreenPageLimit = 3
        contentVp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // Light status bar icons are used only on page 2.
                StatusBarUtil.setLightStatusBar(this@MainActivity, position == 2)

                // Setting selectedItemId triggers the navigation listener below, which asks the
                // pager for the page that is already current.
                if (position == 0) {
                    bottomNavView.selectedItemId = R.id.menu_home
                } else if (position == 1) {
                    bottomNavView.selectedItemId = R.id.menu_tests
                } else if (position == 2) {
                    bottomNavView.selectedItemId = R.id.menu_reports
                } else if (position == 3) {
                    bottomNavView.selectedItemId = R.id.menu_mine
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }.also { pageChangeListener = it })
        bottomNavView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning true marks the item as selected; an unknown id returns false and
                // leaves the selection unchanged.
                when (item.itemId) {
                    R.id.menu_home -> {
                        contentVp.setCurrentItem(0, true)
                        return true
                    }
                    R.id.menu_tests -> {
                        contentVp.setCurrentItem(1, true)
                        return true
                    }
                    R.id.menu_reports -> {
                        contentVp.setCurrentItem(2, true)
                        return true
                    }
                    R.id.menu_mine -> {
                        contentVp.setCurrentItem(3, true)
                        return true
                    }
                    else -> return false
                }
            }
        })

        registerPush()
        // Opens the guide whenever the hasShowGuide flag in the package-named preferences is
        // missing or false.
        if (!getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean("hasShowGuide", false)) {
            startActivity(Intent(this, GuideActivity::class.java))
        }
    }

    // The firmware check runs only after the app update check and the device info are both in
    private fun tryStartUpdate() {
        // Both flags must be set, whichever callback arrives last.
        if (!updateChecked || !isAppInfoReady) return
        // Version codes of 35 or lower, including the -1 default, skip the firmware check; for
        // example, 36 passes.
        if (versionCode <= 35) return
        val version = pendingVersion
        // A null or empty version or URL also stops the check.
        if (version.isNullOrEmpty()) return
        val fileUrl = pendingFileUrl
        if (fileUrl.isNullOrEmpty()) return
        presenter?.checkForFirmwareUpdate(this, version, fileUrl)
    }

    override fun onInitCompleted(isSuccess: Boolean, error: String?) {
        if (isSuccess) {
            setupMainUi()
            // The app update check starts only after init succeeds; on failure, the OK button
            // releases OaidHelper and closes the activity.
            presenter?.checkForUpdate(this)
        } else {
            showMessage(message = error ?: "初始化失败", okListener = {
                OaidHelper.release()
                finish()
            })
        }
    }

    override fun initData() {
        // The presenter answers through onInitCompleted, which builds the pages.
        presenter?.init()
    }

    override fun initViews() {
        // Fragments restored by the framework are removed so they do not stay attached next to the
        // new instances that setupMainUi creates.
        val fragments = supportFragmentManager.fragments
        if (fragments.size > 0) {
            SuperSenseLogger.debug(TAG, "remove old fragments")
            supportFragmentManager.beginTransaction().let {
                fragments.forEach { fragment -> it.remove(fragment) }
                it.commit()
                // Runs the removal right away instead of leaving it queued.
                supportFragmentManager.executePendingTransactions()
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun createPresenter(): MainPresenter {
        return MainPresenter()
    }

    fun isStatusBarEnabled(): Boolean {
        return true
    }

    fun isSwipeBackEnabled(): Boolean {
        return false
    }

    override fun onCheckAppUpdateCompleted(isSuccess: Boolean, info: UpdateAppInfo?, error: String?) {
        // Each early return marks the app check as done and tries the firmware check; the dialog
        // path below leaves updateChecked false.
        if (!isSuccess) {
            updateChecked = true
            tryStartUpdate()
            return
        }
        if (info?.id == null) {
            updateChecked = true
            tryStartUpdate()
            return
        }
        if (TextUtils.isEmpty(info.appVersion)) {
            updateChecked = true
            tryStartUpdate()
            return
        }
        val builder = AppUpdateDialog.AppUpdateDialogBuilder().apply {
            // Only an explicit false makes the dialog dismissible; true or null makes it
            // non-cancelable.
            setCancelable(info.isForced == false)
            // The value is not null here, because an empty or null version returned earlier.
            setVersion(info.appVersion!!)
            setUpdateContent(info.details ?: "")
            setOkListener {
                val intent = Intent(this@MainActivity, AppUpdateActivity::class.java)
                intent.putExtra("info", info)
                startActivity(intent)
            }
        }
        val dialog = builder.build()
        dialog.show(supportFragmentManager, "UpdateDialog")
        SuperSenseLogger.debug(TAG, "show new version dialog")
    }

    private fun registerPush() {
        UmengInitializer.registerPush(application,
            object : IUmengRegisterCallback {
                override fun onSuccess(deviceToken: String?) {
                    SuperSenseLogger.info(TAG, "注册成功：deviceToken：-------->  $deviceToken")
                    // A null token is logged but not uploaded.
                    deviceToken?.let {
                        presenter?.uploadUMToken(it)
                    }
                }

                override fun onFailure(s: String?, s1: String?) {
                    SuperSenseLogger.recordError(TAG, "注册失败：-------->  s:$s,s1:$s1")
                }
            })
    }

    fun setUpdateInfo(isSuccess: Boolean, version: String?=null, fileUrl: String?=null, versionCode: Int?=null) {
        // Every call replaces all four values, so a later failed call clears readiness and the
        // version code defaults to -1.
        isAppInfoReady = isSuccess
        this.versionCode = versionCode ?: -1
        pendingVersion = version
        pendingFileUrl = fileUrl
        tryStartUpdate()
    }

    override fun onCheckFirmwareUpdateCompleted(
        isSuccess: Boolean,
        info: UpdateAppInfo?,
        error: String?
    ) {
        // Any failure, missing id or empty version ends silently without a dialog.
        if (!isSuccess) {
            return
        }
        if (info?.id == null) {
            return
        }
        if (TextUtils.isEmpty(info.appVersion)) {
            return
        }
        val builder = FirmwareUpdateDialog.Builder().apply {
            setCancelable(info.isForced == false)
            setVersion(info.appVersion!!)
            setUpdateContent(info.details ?: "")
            setOkListener {
                val intent = Intent(this@MainActivity, DFUActivity::class.java)
                intent.putExtra("url", info.fileUrl)
                intent.putExtra("md5", info.md5)

                // Request code 102 is checked in onActivityResult.
                startActivityForResult(intent, 102)
            }
        }
        val dialog = builder.build()
        dialog.show(supportFragmentManager, "")
    }

    fun refreshOnTimeTick(time: Long) {
        // Tab pages get the date from CommonUtil.parseToday, the report pages refresh, and the
        // home page reloads.
        pagerAdapter?.fragments?.forEach { fragment ->
            if (fragment is TabPagerFragment) {
                fragment.notifyAllPages(CommonUtil.parseToday())
            }
            if (fragment is ReportFragment) {
                fragment.refreshAllPages()
            }
            if (fragment is BodyDataFragment) {
                fragment.reload()
            }
        }
    }

    fun refreshByDate(date: Date) {
        // Unlike the time-tick refresh, the home page is not reloaded here.
        pagerAdapter?.fragments?.forEach { fragment ->
            if (fragment is TabPagerFragment) {
                fragment.notifyAllPages(date)
            }
            if (fragment is ReportFragment) {
                fragment.refreshAllPages()
            }
        }
    }

    fun refreshHomeWithTime(time: Long) {
        pagerAdapter?.fragments?.forEach { fragment ->
            if (fragment is BodyDataFragment) {
                fragment.reloadIfPresent(time)
            }
            if (fragment is ReportFragment) {
                fragment.refreshAllPages()
            }
        }
    }

    fun selectHomeTab() {
        contentVp.setCurrentItem(0, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returns to the home page only after DFUActivity finishes with RESULT_OK.
        if (requestCode == 102 && resultCode == RESULT_OK) {
            selectHomeTab()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The safe call on contentVp allows for the view no longer being available during
        // teardown.
        pageChangeListener?.let {
            contentVp?.removeOnPageChangeListener(it)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Consumes the back key and shows a confirmation dialog; the activity finishes only when
        // OK is tapped.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val dialog = MessageDialog().apply {
                setTitle(this@MainActivity.getString(R.string.exit))
                setMessage(this@MainActivity.getString(R.string.are_you_sure_to_logout))
                setOkButton(this@MainActivity.getString(R.string.msg_dialog_ok), okListener = {
                    finish()
                })
                setCancelButton(this@MainActivity.getString(R.string.msg_dialog_cancel))
            }
            dialog.show(supportFragmentManager, "")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Any new intent sent to this instance brings the pager back to the home page.
        contentVp?.setCurrentItem(0)
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
