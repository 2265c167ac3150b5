/*
 * Shows the first step of account cancellation: a tips text that includes the stored user's
 * telephone, and a button that moves on to CancelAccountStep2Activity. The next button finishes
 * this screen after starting step 2, so going back from step 2 does not return here. A
 * PlaceholderPresenter is used and initData loads nothing.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class CancelAccountActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {
    override fun getLayoutId(): Int = R.layout.activity_cancel_account

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

    override fun initData() {
    }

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
        // The toolbar arrow simply closes the screen without asking.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        val tvTips = findViewById<AppCompatTextView>(R.id.accountTipsTv)
        // Falls back to a fixed label when there is no stored user or the telephone is null.
        tvTips.text = getString(R.string.cancelAccountStep1Tips, UserStore.getUserInfo()?.telephone ?: "当前")
        val btnNext = findViewById<AppCompatButton>(R.id.nextBtn)
        btnNext.setOnClickListener {
            val intent = Intent(this, CancelAccountStep2Activity::class.java)
            // The activity finishes right after starting step 2, so it leaves the back stack.
            startActivity(intent)
            finish()
        }
    }

    companion object {
        private const val TAG = "CancelAccountActivity"
    }
}
