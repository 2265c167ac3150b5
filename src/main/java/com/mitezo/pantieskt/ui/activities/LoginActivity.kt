/*
 * Runs a sign-in screen that uses a phone number and a one-time code. The presenter sends the code
 * request and the login request, and reports back through the LoginCallback methods implemented
 * here. A 60-second CountDownTimer and the canRequestCaptcha flag lock the get-code button between
 * requests, and resetCaptchaButton unlocks it when a request or a login fails. A successful login
 * records an event, opens NewUserDataActivity or MainActivity depending on the registration flag,
 * and then finishes this screen.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.view.inputmethod.InputMethodManager
import com.mitezo.pantieskt.OaidHelper
import com.mitezo.pantieskt.callback.LoginCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.LoginPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Job

class LoginActivity : BaseMvpActivity<LoginCallback, LoginPresenter>(), LoginCallback {

    private var countDownTimer: CountDownTimer? = null
    /**
     * Lock for the get-code button. It becomes false when a request starts, and goes back to true
     * either through the timer's onFinish toggle or when resetCaptchaButton sets it directly.
     */
    private var canRequestCaptcha = true

    private var countDownJob: Job? = null

    private fun requestCaptcha() {
        // The phone field is read at call time; the click handler has already rejected an empty
        // value before this runs.
        presenter?.getAuthCode(phoneNumberEt.text.toString())
    }

    override fun initData() {
        OaidHelper.init(applicationContext)
    }

    override fun initViews() {
        // Gives the phone field focus and asks the input method to show the keyboard, so the user
        // can type without tapping first.
        phoneNumberEt.apply {
            isFocusable = true
            isFocusableInTouchMode = true
            requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(this, 0)
        }
        loginBtn.setOnClickListener {
            // The code is checked before the phone number, so when both fields are empty the user
            // is asked for the code first.
            val verifyCode = captchaEt.text.toString()
            if (TextUtils.isEmpty(verifyCode)) {
                showMessage(message = getString(R.string.login_captcha_input_title))
                return@setOnClickListener
            }

            val phoneNumber = phoneNumberEt.text.toString()
            if (TextUtils.isEmpty(phoneNumber)) {
                showMessage(message = getString(R.string.login_phone_input_title))
                return@setOnClickListener
            }

            // Loading stays visible until onLoginCompleted calls hideLoading, which it does for
            // both success and failure.
            StatusBarUtil.hideSoftInput(this, captchaEt)
            showLoading()
            presenter?.login(phoneNumber, verifyCode)
        }

        getCaptchaBtn.setOnClickListener {
            if (TextUtils.isEmpty(phoneNumberEt.text.toString())) {
                showMessage(message = getString(R.string.login_phone_input_title))
                return@setOnClickListener
            }
            if (!canRequestCaptcha) {
                return@setOnClickListener
            }
            captchaEt.requestFocus()
            // The early return above means the flag is true here, so negating it sets it to false
            // and locks the button.
            canRequestCaptcha = !canRequestCaptcha
            requestCaptcha()
            // Counts down 60000 ms in steps of 1000 ms. When it ends, onFinish toggles the lock
            // back and restores the button label.
            countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
                override fun onFinish() {
                    canRequestCaptcha = !canRequestCaptcha
                    getCaptchaBtn.text = getString(R.string.get_captcha)
                }

                override fun onTick(millisUntilFinished: Long) {
                    // Integer division drops the remainder, so 59999 ms left shows as 59.
                    val seconds = millisUntilFinished / 1000
                    getCaptchaBtn.text = getString(R.string.retry_authcode, seconds)
                    countDownJob = null
                }
            }
            countDownTimer?.start()
        }
    }

    fun resetCaptchaButton() {
        // The timer is cancelled before the flag is forced to true, so a later onFinish cannot
        // toggle it back to false.
        countDownTimer?.cancel()
        countDownTimer = null
        canRequestCaptcha = true
        getCaptchaBtn?.text = getString(R.string.get_captcha)
    }

    override fun createPresenter(): LoginPresenter {
        return LoginPresenter()
    }

    fun isStatusBarEnabled(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login
    }

    fun hideLoading() {
        progressBar?.hide()
    }

    fun showLoading() {
        progressBar?.show()
    }

    //region LoginCallback Implementation

    override fun onGetAuthCodeCompleted(isSuccess: Boolean, message: String?) {
        // Nothing else is needed on success, because the countdown started by the click is already
        // running.
        if (isSuccess) {
            return
        }
        val failMessage = getString(R.string.login_get_captcha_fail)
        // Falls back to the generic failure text when the server message is null or empty.
        val msg = if (message == null || TextUtils.isEmpty(message)) failMessage else message
        showMessage(message = msg)
        SuperSenseLogger.recordErrorWithException(TAG, "", Exception(msg))
        // Unlocks the button at once, so the user can request another code without waiting out the
        // countdown.
        resetCaptchaButton()
    }

    override fun onLoginCompleted(isSuccess: Boolean, isRegisted: Boolean, error: String?) {
        hideLoading()
        // Either branch opens another activity and finishes this one, so the user cannot navigate
        // back to the login screen.
        if (isSuccess) {
            UserStore.recordEvent(this, "app_start")
            if (isRegisted) {
                startActivity(Intent(this, NewUserDataActivity::class.java))
            } else {
                startActivity(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            // Cancels the countdown too, so its onFinish does not flip the gate back to false.
            resetCaptchaButton()
            SuperSenseLogger.recordErrorWithException(TAG, "", Exception("登录失败, $error"))
            // When the error is null, the generic login-failure string is shown instead.
            val errMsg = error ?: getString(R.string.login_fail)
            showMessage(message = errMsg)
        }
    }


    //endregion

    companion object {

        private const val TAG = "LoginActivity"

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the timer so that onTick and onFinish no longer write to the button after the
        // activity is destroyed.
        countDownTimer?.cancel()
        countDownJob?.cancel()
        SuperSenseLogger.debug(TAG, "countDownJob is cancel")
    }
}
