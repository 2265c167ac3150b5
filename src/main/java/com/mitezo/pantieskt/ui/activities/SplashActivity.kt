/*
 * Decides where the app goes at launch and shows the user agreement on first use. When the
 * activity is brought to the front and the stored data is complete, initViews sends a reconnect
 * broadcast and finishes at once. Otherwise it waits one second on a background dispatcher, then
 * calls routeToNextScreen on the main thread. With no token, that method shows the agreement
 * dialog or opens LoginActivity, depending on a "show_user_agreement" flag in preferences named
 * after the package. With a token, it asks the presenter for init data, and the presenter's answer
 * arrives in onActionCompleted, which leads on to MainActivity or to a logout.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.mitezo.pantieskt.db.AppDataBaseHelper
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.RestorePresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.callback.ActionCallback
import com.quadalio.sssupersense.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SplashActivity : BaseMvpActivity<ActionCallback, RestorePresenter>(), ActionCallback,
    CoroutineScope by CoroutineScope(Dispatchers.Default) {
    /**
     * Held so that onDestroy can cancel the delayed routing; it is set only in the delayed branch
     * of initViews and stays null when the activity finished straight away.
     */
    private var routeJob: Job? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun createPresenter(): RestorePresenter {
        return RestorePresenter()
    }
    override fun isFullscreenLayout(): Boolean {
        return true
    }

    private fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing after the start removes the splash screen from the back stack, so Back from
        // MainActivity does not return here.
        finish()
    }

    private fun routeToNextScreen() {
        //判断token是否为空，为空去登录，不为空去主页
        if (TextUtils.isEmpty(NetManager.getToken())) {
            val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
            val showUserAgreement = prefs.getBoolean("show_user_agreement", true)
            // A preference that was never written reads as true, so the dialog appears until the
            // user accepts it once.
            if (showUserAgreement) {
                showUserAgreementDialog()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            }
        } else {
            // initViews has already finished in the brought-to-front case when data is complete,
            // so here the flag normally comes with missing data; the else branch covers data that
            // became complete during the one-second delay.
            if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                SuperSenseLogger.debug(tag, "从后台切换到前台")
                if (UserStore.isMinDateMissing) {
                    SuperSenseLogger.debug(tag, "程序从后台恢复!!!")
                    // The result comes back through onActionCompleted.
                    presenter?.getInitData()
                } else {
                    finish()
                }
            } else {
                SuperSenseLogger.debug(tag, "-------------auto login-------------")
                presenter?.getInitData()
            }
        }
    }

    private fun showUserAgreementDialog() {
        val dialog = MessageDialog()
        // Not cancelable, so Back cannot dismiss the dialog without a choice being made.
        dialog.isCancelable = false
        dialog.setMessageCentered(false)
        dialog.setTitle(getString(R.string.user_agreement_tips))
        
        val agreementText = getString(R.string.user_agreement_dialog_content)
        val spannable = android.text.SpannableStringBuilder(agreementText)
        
        val agreementPhrase = "《服务协议》"
        val privacyPhrase = "《隐私政策》"
        // Spans go on the first occurrence of each phrase, so both phrases must appear verbatim in
        // the string resource.
        val agreementIndex = agreementText.indexOf(agreementPhrase)
        val privacyIndex = agreementText.indexOf(privacyPhrase)
        
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
            agreementIndex,
            agreementIndex + agreementPhrase.length,
            android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // This click span covers the same range as the colour span above.
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@SplashActivity, UserAgreementActivity::class.java))
                }
                override fun updateDrawState(ds: android.text.TextPaint) {
                    // Replacing the default drawing, without calling super, keeps the
                    // ForegroundColorSpan colour and drops the link underline.
                    ds.isUnderlineText = false
                }
            },
            agreementIndex,
            agreementIndex + agreementPhrase.length,
            android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        
        spannable.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary)),
            privacyIndex,
            privacyIndex + privacyPhrase.length,
            android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@SplashActivity, PrivacyPolicyActivity::class.java))
                }
                override fun updateDrawState(ds: android.text.TextPaint) {
                    ds.isUnderlineText = false
                }
            },
            privacyIndex,
            privacyIndex + privacyPhrase.length,
            android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        
        dialog.setMessage(spannable)
        dialog.setOkButton(getString(R.string.user_agreement_dialog_ok)) {
            // commit() writes synchronously, so the flag is stored before the activity finishes;
            // on the next launch without a token the app goes straight to LoginActivity.
            getSharedPreferences(packageName, Context.MODE_PRIVATE)
                .edit()
                .putBoolean("show_user_agreement", false)
                .commit()
            startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
            finish()
        }
        dialog.setCancelButton(getString(R.string.user_agreement_dialog_cancel)) {
            // Declining writes nothing, so the dialog shows again on the next launch.
            finish()
        }
        dialog.show(supportFragmentManager, "")
    }

    override fun initViews() {
        if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && !UserStore.isMinDateMissing) {
            //从后台切换到前台
            SuperSenseLogger.debug(tag, "从后台恢复，且数据完整")
            val intent = Intent()
            // The broadcast carries only this action and no extras.
            intent.action = "mitezo.pantieskt.action.tryConnect"
            sendBroadcast(intent)
            finish()
        } else {
            // 创建协程来处理异步操作
            routeJob = launch {
                // The delay suspends on Dispatchers.Default rather than blocking the main thread;
                // cancelling routeJob during it stops routing.
                kotlinx.coroutines.delay(1000)

                // 使用主线程调度器进行UI相关操作
                withContext(Dispatchers.Main) {
                    routeToNextScreen()
                }
            }
        }
    }


    companion object {
        private val tag = "SplashActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving during the splash delay ends the routing; the failure clean-up in
        // onActionCompleted is left to finish.
        routeJob?.cancel()
    }

    override fun initData() {

    }

    /**
     * The presenter calls this after getInitData; each path reaches the finish() at the end, so
     * the splash screen never stays open after a result.
     */
    override fun onActionCompleted(result: Boolean) {
        if (result) {
            UserStore.recordEvent(this, "app_start")
            SuperSenseLogger.debug(tag, "init success")
            if ((intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                //从后台切换到前台
                SuperSenseLogger.debug(tag, "从后台恢复，且拉取数据完成")
                finish()
            } else {
                SuperSenseLogger.debug(tag, "正常模式启动，且拉取数据完成")
                openMainActivity()
            }
        } else {
            SuperSenseLogger.debug(tag, "init fail")
            // 使用协程来处理异步数据库操作
            launch (Dispatchers.IO) {// 在IO线程中执行数据库操作
                AppDataBaseHelper.getInstance()?.clearDayData()
                AppDataBaseHelper.getInstance()?.clearWeekData()
                AppDataBaseHelper.getInstance()?.clearMonthData()

                withContext(Dispatchers.Main) {// 切换到主线程执行UI相关操作
                    CommonUtil.logout()
                }
            }


            // Called at once, without waiting for the database coroutine above.
            presenter?.logout()
        }
        finish()
    }

}
