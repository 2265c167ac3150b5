/*
 * Runs the second step of account deletion: it shows the phone number that receives a verification
 * code, lets the user request that code, and asks for confirmation before sending the entered code
 * to the presenter. Presenter results come back through onGetVerifyCodeCompleted and
 * onCancelAccountCompleted, and both hide the progress overlay first. A successful code request
 * starts a 60-second CountDownHelper. The countingDown flag it shares with the click handler
 * ignores new requests until the timer finishes. onDestroy cancels the timer.
 */
package com.mitezo.pantieskt.ui.activities

import android.os.CountDownTimer
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.callback.AccountCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.CancelAccountPresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CancelAccountStep2Activity : BaseMvpActivity<AccountCallback, CancelAccountPresenter>(), AccountCallback, CoroutineScope {

    /**
     * Backs coroutineContext, so the launch calls inside CountDownHelper run in this main-thread
     * scope.
     */
    private val scope: CoroutineScope = MainScope()
    override fun createPresenter(): CancelAccountPresenter {
        return CancelAccountPresenter()
    }

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    override fun initViews() {
        StatusBarUtil.setLightStatusBar(this, true)
        val statusBarHeight: Int = StatusBarUtil.getStatusBarHeight(this)
        // Only a positive height resizes spaceView. The cast requires spaceView's parent to be a
        // RelativeLayout, or it throws ClassCastException.
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            val lp: RelativeLayout.LayoutParams =
                findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            lp.height = statusBarHeight
            findViewById<View>(R.id.spaceView).layoutParams = lp
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        // Falls back to a fixed literal when there is no stored user info or its telephone is
        // null.
        findViewById<AppCompatTextView>(R.id.phoneTv).text =
            getString(R.string.text_verify_code_receive_phone, UserStore.getUserInfo()?.telephone ?: "未知")
        findViewById<AppCompatTextView>(R.id.getVerifyCodeBtn).setOnClickListener {
            // Taps do nothing while a countdown runs. The presenter's answer arrives in
            // onGetVerifyCodeCompleted, which hides the loading overlay.
            if (!countingDown) {
                showLoading()
                presenter?.getVerifyCode()
            }
        }
        findViewById<AppCompatButton>(R.id.completedBtn).setOnClickListener {
            val verifyCode: String? = findViewById<AppCompatEditText>(R.id.verifyCodeEt)?.text?.toString()
            // A missing or empty code field shows a prompt instead of the confirmation dialog, so
            // the presenter never receives an empty code.
            if (verifyCode.isNullOrEmpty()) {
                showDialog(message = "请输入验证码")
            } else {
                showCancelConfirmDialog(verifyCode)
            }
        }
    }

    override fun initData() {

    }

    override fun getLayoutId(): Int = R.layout.activity_cancel_account_step2

    override fun onCancelAccountCompleted(success: Boolean, message: String?) {
        hideLoading()
        if (success) {
            // The dialog is not cancelable, so the user must go through its callback, which logs
            // out and closes this screen.
            showDialog(message = getString(R.string.cancel_account_success), cancelable = false) {
                CommonUtil.logout()
                finish()
            }
        } else {
            showDialog(message = message ?: getString(R.string.cancel_account_fail))
        }
    }

    override fun onGetVerifyCodeCompleted(success: Boolean, message: String?) {
        hideLoading()
        if (success) {
            // Success locks the request button for the countdown. Failure clears the flag so the
            // user can retry at once.
            countingDown = true
            startCountDown()
        } else {
            countingDown = false
            showDialog(message = message ?: "获取验证码失败")
        }
    }

    private fun showCancelConfirmDialog(code: String) {
        val dialog = MessageDialog()
        dialog.setTitle(getString(R.string.message_tip))
        dialog.setMessage(getString(R.string.message_delete_account_confirm))
        dialog.setCancelButton(getString(R.string.msg_dialog_cancel))
        // Only the OK button sends the code. Its result returns through onCancelAccountCompleted.
        // The cancel button just closes the dialog.
        dialog.setOkButton(getString(R.string.msg_dialog_ok)) {
            showLoading()
            presenter?.cancelAccount(code)
            dialog.dismiss()
        }
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, "")
    }

    private var countDownTimer: CountDownTimer? = null
    private var countingDown = false
    private fun startCountDown() {
        // 60000 ms with a 1000 ms interval gives roughly one label update per second for a minute.
        countDownTimer = CountDownHelper(60000, 1000)
        countDownTimer?.start()
    }

    fun stopCountDown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun showLoading() {
        findViewById<ProgressLayout>(R.id.progressBar)?.show()
    }

    fun hideLoading() {
        findViewById<ProgressLayout>(R.id.progressBar)?.hide()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops onTick and onFinish from updating views after the activity is
        // destroyed.
        stopCountDown()
    }

    inner class CountDownHelper(millisInFuture: Long, countDownInterval: Long)
        : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * Restores the button label and clears countingDown, so the next tap can request a new
         * code.
         */
        override fun onFinish() {
            launch {
                withContext(Dispatchers.Main) {
                    findViewById<AppCompatTextView>(R.id.getVerifyCodeBtn).text = getString(R.string.text_get_verify_code)
                    countingDown = false
                }
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            launch {
                withContext(Dispatchers.Main) {
                    // Integer division rounds down: 59500 ms remaining gives 59, so the label
                    // shows whole seconds.
                    val countDown = millisUntilFinished / 1000
                    findViewById<AppCompatTextView>(R.id.getVerifyCodeBtn).text = getString(R.string.text_count_down, countDown)
                }
            }
        }
    }

    companion object {
        private const val TAG = "CancelAccountStep2Activity"
    }
}
