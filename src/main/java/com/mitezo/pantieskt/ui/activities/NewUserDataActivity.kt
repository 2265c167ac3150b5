/*
 * Collects a new user's birthday, height and weight and submits them, opening MainActivity once
 * the save succeeds. initViews connects the birthday row to a date picker and the height and
 * weight fields to a body-data dialog. Both pickers read the current field text to preset
 * themselves and write their result back into the same fields. On submit, the text is parsed and
 * handed to UserDataPresenter, with a progress overlay shown. The presenter reports back through
 * onGetUserInfoSuccess, which prefills the fields, and onUpdateCompleted, which hides the overlay
 * and either shows an error or moves on.
 */
package com.mitezo.pantieskt.ui.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import com.mitezo.pantieskt.beans.UserInfo
import com.mitezo.pantieskt.presenter.UserDataPresenter
import com.mitezo.pantieskt.ui.widget.BodyDataDialog
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.ui.widget.TimePickerFragment
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.callback.UserDataView
import com.quadalio.sssupersense.R
import java.util.Calendar
import java.util.Date

/**
 * Acts as the UserDataView that its own UserDataPresenter calls back into.
 */
class NewUserDataActivity : BaseMvpActivity<UserDataView, UserDataPresenter>(), UserDataView {
    override fun getLayoutId(): Int {
        return R.layout.activity_new_user_data
    }

    override fun initData() {
        //no-op
    }

    override fun isFullscreenLayout(): Boolean {
        return true
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        StatusBarUtil.setStatusBarStyle(this, false)
        findViewById<RelativeLayout>(R.id.birthdayLayout).setOnClickListener {
            showDatePicker()
        }
        findViewById<AppCompatButton>(R.id.submitBtn).setOnClickListener {
            // Submission stops with a tip dialog if the weight or height text is empty, and weight
            // is checked first.
            val weight: Float
            if (TextUtils.isEmpty(findViewById<AppCompatTextView>(R.id.weightEt).text.toString())) {
                showTipDialog(message = "请选择体重")
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(findViewById<AppCompatTextView>(R.id.heightEt).text.toString())) {
                showTipDialog(message = "请选择身高")
                return@setOnClickListener
            }

            // Height goes through parseInt, so it must be whole-number text such as "175". Text
            // like "175.5" would throw here.
            val height = if (TextUtils.isEmpty(
                    findViewById<AppCompatTextView>(R.id.heightEt)
                        .text.toString()
                )
            ) {
                0
            } else {
                Integer.parseInt(findViewById<AppCompatTextView>(R.id.heightEt).text.toString())
            }

            // Weight is parsed as a float, so "60.5" becomes 60.5f and "60" becomes 60.0f.
            weight = if (TextUtils.isEmpty(
                    findViewById<AppCompatTextView>(R.id.weightEt)
                        .text.toString()
                )
            ) {
                0f
            } else {
                findViewById<AppCompatTextView>(R.id.weightEt).text.toString().toFloat()
            }

            // update user data
            showProgress()
            // The birthday is sent exactly as shown, for example "1995.03.07". It may be empty,
            // because only height and weight are checked above.
            presenter?.updateUserInfo(
                findViewById<AppCompatTextView>(R.id.birthdayTv).text
                    .toString(), height, weight
            )
        }
        findViewById<LinearLayout>(R.id.bodyDataLayout).setOnClickListener {
            showBodyDataPicker()
        }
        findViewById<AppCompatTextView>(R.id.heightEt).setOnClickListener {
            showBodyDataPicker()
        }
        findViewById<AppCompatTextView>(R.id.weightEt).setOnClickListener {
            showBodyDataPicker()
        }
    }

    override fun createPresenter(): UserDataPresenter {
        return UserDataPresenter()
    }

    private fun showBodyDataPicker() {
        val dialog = BodyDataDialog()
        // The dialog returns whole numbers, so both fields always hold integer text after a pick.
        dialog.onSelectedListener = { weight: Int, height: Int ->
            if (findViewById<View?>(R.id.heightEt) != null)
                findViewById<TextView>(R.id.heightEt).text = height.toString()
            if (findViewById<View?>(R.id.weightEt) != null)
                findViewById<TextView>(R.id.weightEt).text = weight.toString()
        }
        if (findViewById<View?>(R.id.heightEt) != null) {
            val hStr =
                findViewById<AppCompatTextView>(R.id.heightEt).text.toString()
            // The dialog is preset from the current text. Height uses parseInt, while weight goes
            // through a float first, so "60.5" becomes 60.
            if (!TextUtils.isEmpty(hStr)) dialog.setHeight(
                Integer.parseInt(
                    hStr
                )
            )
        }

        if (findViewById<View?>(R.id.weightEt) != null) {
            val wStr =
                findViewById<AppCompatTextView>(R.id.weightEt).text.toString()
            if (!TextUtils.isEmpty(wStr)) dialog.setWeight(
                wStr.toFloat().toInt()
            )
        }

        dialog.show(
            supportFragmentManager,
            "BodyDataPickerDialog"
        )
    }

    /**
     * Birthday text in "yyyy.MM.dd" or "yyyy-MM-dd" is split into three numbers. Text that fits
     * neither split leaves year, month and day null, and then no date is preset.
     */
    private fun showDatePicker() {
        var year: Int? = null
        var month: Int? = null
        var day: Int? = null
        val birthday = findViewById<AppCompatTextView>(R.id.birthdayTv).text.toString()
        if (!TextUtils.isEmpty(birthday)) {
            var array = birthday.split(".")
            if (array.size != 3) {
                array = birthday.split("-")
            }
            if (array.size == 3) {
                try {
                    year = array[0].toInt()
                    month = array[1].toInt()
                    // Calendar months count from 0, so "1995.03.07" gives year 1995, month 2 and
                    // day 7.
                    month = month - 1
                    day = array[2].toInt()
                } catch (e: Exception) {
                    SuperSenseLogger.recordErrorWithException(TAG, "", e)
                    // When any part fails to parse, the picker falls back to 1 January 1990.
                    year = 1990
                    month = 0
                    day = 1
                }
            }
        }
        val datePicker = TimePickerFragment()
        // The chosen Date is written as "yyyy.MM.dd" with zero-padded month and day. For example,
        // 7 March 1995 becomes "1995.03.07", which showDatePicker can split on "." again.
        datePicker.dateCallback = { value: Date ->
            var month: String
            var day: String
            val c = Calendar.getInstance()
            c.time = value
            month = (c[Calendar.MONTH] + 1).toString()
            if (month.length == 1) month = "0$month"
            day = c[Calendar.DATE].toString()
            if (day.length == 1) day = "0$day"
            val text = c[Calendar.YEAR].toString() + "." + month + "." + day
            if (findViewById<View?>(R.id.birthdayTv) != null) {
                findViewById<TextView>(R.id.birthdayTv).text = text
            }
        }
        if (year != null && month != null && day != null) {
            // This is Kotlin's indexed-set operator, which calls selectedDate.set(year, month,
            // day), and it happens only when all three parts are known.
            datePicker.selectedDate[year, month!!] = day!!
        }
        datePicker.show(
            supportFragmentManager,
            "DatePickerDialog"
        )
    }

    fun hideProgress() {
        val progressLayout = findViewById<ProgressLayout>(R.id.progressBar)
        progressLayout?.hide()
    }

    /**
     * Only non-empty or non-zero values overwrite the fields. Height is truncated to an integer,
     * so 175.6 shows as "175" and still passes parseInt on submit. Weight keeps its float text,
     * such as "60.0".
     */
    override fun onGetUserInfoSuccess(
        success: Boolean,
        userInfo: UserInfo?,
        msg: String?
    ) {
        hideProgress()
        if (success) {
            if (userInfo != null) {
                if (!TextUtils.isEmpty(userInfo.birthday) && findViewById<View?>(R.id.birthdayTv) != null) {
                    findViewById<TextView>(R.id.birthdayTv).text =
                        userInfo.birthday
                }
                if (userInfo.userHeight != 0f && findViewById<View?>(R.id.heightEt) != null) {
                    findViewById<TextView>(R.id.heightEt).text =
                        userInfo.userHeight.toInt().toString()
                }
                if (userInfo.bodyWeight != 0f && findViewById<View?>(R.id.weightEt) != null) {
                    findViewById<TextView>(R.id.weightEt).text =
                        userInfo.bodyWeight.toString()
                }
            }
        } else {
            // On failure, msg is logged and shown in a toast as is, even when it is null.
            SuperSenseLogger.recordError(TAG, "获取用户信息失败, $msg")
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    fun showProgress() {
        val progressLayout = findViewById<ProgressLayout>(R.id.progressBar)
        progressLayout?.show()
    }

    override fun onUpdateCompleted(success: Boolean, msg: String?) {
        hideProgress()
        if (!success) { // 处理保存失败
            // On failure, the user stays on this screen and sees the presenter's message, or the
            // user_info_save_fail string when msg is null.
            showTipDialog(message = msg ?: getString(R.string.user_info_save_fail))
        } else { //保存成功 跳转到首页
            Toast.makeText(this, R.string.user_info_save_success, Toast.LENGTH_SHORT).show()
            // MainActivity is started before finish(), so going back from the main screen does not
            // return here.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    companion object {
        private val TAG = "NewUserDataActivity"
    }
}
