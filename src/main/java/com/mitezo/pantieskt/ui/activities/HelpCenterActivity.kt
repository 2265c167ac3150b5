/*
 * Shows the help center list and opens the matching screen for each row. initViews pads the status
 * bar spacer, wires the toolbar back arrow to finish(), and then gives the guide, instructions and
 * FAQ rows their click handlers.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class HelpCenterActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    override fun getLayoutId(): Int = R.layout.activity_help_center

    override fun initData() {
    }

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

    override fun initViews() {
        // 设置全屏效果
        StatusBarUtil.setImmersiveStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug("HelpCenterActivity", "status bar height: $statusBarHeight")
            // This cast succeeds only if spaceView's parent is a RelativeLayout.
            val layoutParams =
                findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = statusBarHeight
            findViewById<View>(R.id.spaceView).layoutParams = layoutParams
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<RelativeLayout>(R.id.itemGuide).setOnClickListener {
            val intent = Intent(this, GuideActivity::class.java)
            // With this flag, GuideActivity's skip button closes the guide without its exit
            // dialog.
            intent.putExtra("isStartFromHelperCenter", true)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.itemInstructions).setOnClickListener {
            val intent = Intent(this, ManualActivity::class.java)
            startActivity(intent)
        }

        // The FAQ row gets a listener that does nothing, so the row is clickable but opens
        // nothing.
        findViewById<RelativeLayout>(R.id.itemFAQ).setOnClickListener(NoOpClickListener)
    }

    //简单的点击实现，不做处理
    private object NoOpClickListener : View.OnClickListener {
        /**
         * Ignores the view and does nothing; because the listener is an object, one shared
         * instance serves every row that uses it.
         */
        override fun onClick(view: View?) {

        }
    }
}
