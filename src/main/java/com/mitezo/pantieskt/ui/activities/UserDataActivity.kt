/*
 * Lets the user view and edit birthday, height and weight, then submits them through the
 * presenter. initViews fills the fields from UserStore's cached info. With no cache it asks the
 * presenter to refresh, and onGetUserInfoSuccess fills the fields later. The birthday row opens a
 * date picker seeded from the current text, and the height and weight fields open a body data
 * dialog that writes its choice back to both fields. Submitting parses the fields, shows progress
 * and calls updateUserInfo; onUpdateCompleted shows a toast and closes the activity only on
 * success.
 */
package com.mitezo.pantieskt.ui.activities

import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.Toast
import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.callback.UserDataView
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.UserDataPresenter
import com.mitezo.pantieskt.ui.widget.BodyDataDialog
import com.mitezo.pantieskt.ui.widget.TimePickerFragment
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_user_data.*
import java.util.Calendar

class UserDataActivity : BaseMvpActivity<UserDataView, UserDataPresenter>(), UserDataView {

    companion object {
        private const val TAG = "UserDataActivity"
    }

    /**
     * 显示身体数据选择器
     */
    private fun showBodyDataPicker() {
        val picker = BodyDataDialog().apply {
            // A selection overwrites both fields at once, even if the user tapped only one of
            // them.
            onSelectedListener = { weight, height ->
                this@UserDataActivity.heightEt?.text = height.toString()
                this@UserDataActivity.weightEt?.text = weight.toString()
            }
        }
        // Each value seeds the picker only when its field has text; height must parse as a whole
        // number, while weight is parsed as a float and truncated, so "62.5" seeds 62.
        if (heightEt != null && heightEt.text.toString().isNotEmpty()) {
            picker.setHeight(heightEt.text.toString().toInt())
        }
        if (weightEt != null && weightEt.text.toString().isNotEmpty()) {
            picker.setWeight(weightEt.text.toString().toFloat().toInt())
        }
        picker.show(supportFragmentManager, "BodyDataPickerDialog")
    }

    /**
     * 展示日期选择器
     */
    private fun showDatePicker() {
        // All three stay null unless the text splits into exactly three parts; then the picker
        // keeps its own default selectedDate.
        var year: Int? = null
        var month: Int? = null
        var day: Int? = null
        val birthdayText = birthdayTv.text.toString()
        if (birthdayText.isNotEmpty()) {
            // Dots are tried first because this screen writes the birthday as yyyy.MM.dd.
            var dateList = birthdayText.split(".")
            // 兼容 yyyy-MM-dd 格式
            if (dateList.size != 3) {
                dateList = birthdayText.split("-")
            }
            if (dateList.size == 3) {
                try {
                    year = dateList[0].toInt()
                    // Calendar months are zero-based: "1995.07.03" gives year 1995, month 6, day
                    // 3.
                    month = dateList[1].toInt() - 1
                    day = dateList[2].toInt()
                } catch (e: Exception) {
                    // Three parts that fail to parse fall back to 1 January 1990, and the error is
                    // logged.
                    year = 1990
                    month = 0
                    day = 1
                    SuperSenseLogger.recordErrorWithException(TAG, "", e)
                }
            }
        }
        val picker = TimePickerFragment().apply {
            dateCallback = { date ->
                //展示生日
                val c = Calendar.getInstance()
                c.time = date
                var monthString = (c[Calendar.MONTH] + 1).toString()
                if (monthString.length == 1) {
                    // Month and day are zero-padded so the text splits back cleanly above; 3 July
                    // 1995 becomes "1995.07.03".
                    monthString = "0$monthString"
                }
                var dayString = c[Calendar.DAY_OF_MONTH].toString()
                if (dayString.length == 1) {
                    dayString = "0$dayString"
                }
                this@UserDataActivity.birthdayTv?.text =
                    "${c[Calendar.YEAR]}.$monthString.$dayString"
            }
        }
        if (year != null && month != null && day != null) {
            picker.selectedDate.set(year, month, day)
        }
        picker.show(supportFragmentManager, "DatePickerDialog")
    }

    override fun initViews() {
        StatusBarUtil.setTranslucentStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            val params = spaceView.layoutParams as LinearLayout.LayoutParams
            params.height = statusBarHeight
            spaceView.layoutParams = params
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        birthdayLayout.setOnClickListener {
            showDatePicker()
        }
        submitBtn.setOnClickListener {
            // Empty fields are sent as 0 and 0f; height must be an integer string, while weight
            // may have decimals.
            val height: Int = if (TextUtils.isEmpty(heightEt.text.toString()))
                0
            else
                heightEt.text.toString().toInt()
            val weight: Float = if (TextUtils.isEmpty(weightEt.text.toString()))
                0f
            else
                weightEt.text.toString().toFloat()
            showProgress()
            // The birthday is sent exactly as displayed, whether dot-separated or as received in
            // onGetUserInfoSuccess.
            presenter.updateUserInfo(birthdayTv.text.toString(), height, weight)
        }
        SuperSenseLogger.debug(TAG, "user info: ${UserStore.getUserInfo()}")
        // With no cached user info, the fields stay empty until onGetUserInfoSuccess fills them
        // after the refresh.
        if (UserStore.getUserInfo() == null) {
            showProgress()
            presenter.refreshUserInfo()
        } else {
            val info = UserStore.getUserInfo()
            // 用户设置初始化
            info?.apply {
                if (!birthday.isNullOrEmpty()) {
                    // Cached dashes are turned into dots to match the picker's format; a zero
                    // height or weight counts as unset and leaves its field empty.
                    birthdayTv?.text = birthday?.replace("-", ".")
                }
                if (userHeight != 0f) {
                    // Cached values are truncated for display, so 172.8 shows as 172.
                    heightEt?.text = userHeight.toInt().toString()
                }
                if (bodyWeight != 0f) {
                    weightEt?.text = bodyWeight.toInt().toString()
                }
            }
        }
        bodyDataLayout.setOnClickListener {
            showBodyDataPicker()
        }
        heightEt.setOnClickListener {
            showBodyDataPicker()
        }
        weightEt.setOnClickListener {
            showBodyDataPicker()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_user_data
    }

    /**
     * Nothing to do here, because initViews already loads the cached or refreshed info.
     */
    override fun initData() {
    }

    override fun createPresenter(): UserDataPresenter {
        return UserDataPresenter()
    }

    override fun isFullscreenLayout(): Boolean {
        return true
    }

    fun hideProgress() {
        progressBar?.hide()
    }

    fun showProgress() {
        progressBar?.show()
    }

    override fun onGetUserInfoSuccess(success: Boolean, info: UserInfo?, message: String?) {
        hideProgress()
        if (success) {
            info?.run {
                if (TextUtils.isEmpty(birthday).not()) {
                    // Unlike the cached path in initViews, the birthday is shown as received with
                    // no dash replacement; showDatePicker accepts either separator.
                    birthdayTv?.text = birthday
                }
                if (userHeight != 0f) {
                    heightEt?.text = userHeight.toInt().toString()
                }
                if (bodyWeight != 0f) {
                    // Weight keeps its decimal here, so 62.5 shows as "62.5", while height is
                    // still truncated.
                    weightEt?.text = bodyWeight.toString()
                }
            }
        } else {
            SuperSenseLogger.recordError(TAG, "获取用户信息失败, $message")
            // On failure the fields keep their current text and the message appears as a toast.
            Toast.makeText(this, message, Toast.LENGTH_SHORT)
                .show()
        }
    }

    override fun onUpdateCompleted(success: Boolean, message: String?) {
        hideProgress()
        // Failure keeps the screen open so the user can submit again; success closes it.
        if (!success) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT)
                .show()
        } else {
            Toast.makeText(this, R.string.update_success, Toast.LENGTH_SHORT)
                .show()
            finish()
        }
    }

}
