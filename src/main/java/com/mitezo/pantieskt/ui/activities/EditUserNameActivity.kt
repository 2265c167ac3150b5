/*
 * Lets the user type a new user name and hands it back to the calling screen as an activity
 * result. initViews pads the status bar spacer, wires the toolbar back arrow to finish(), and
 * shows the stored nickname from UserStore as the field's hint, so the field itself starts empty.
 * The finish item, inflated from menu_edit, checks the text and returns it under the "newUserName"
 * extra only when it differs from the stored nickname.
 */
package com.mitezo.pantieskt.ui.activities

import android.app.Activity
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class EditUserNameActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    companion object {
        private const val logTag = "EditUserNameActivity"
    }

    override fun isFullscreenLayout(): Boolean {
        return false
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_user_name

    override fun initData() {
    }

    override fun initViews() {
        // 设置全屏效果
        StatusBarUtil.setImmersiveStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(logTag, "status bar height: $statusBarHeight")
            // The cast assumes spaceView sits in a RelativeLayout; any other parent would throw
            // ClassCastException here.
            val layoutParams =
                findViewById<View>(R.id.spaceView).layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = statusBarHeight
            findViewById<View>(R.id.spaceView).layoutParams = layoutParams
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        //初始化用户信息相关控件
        val userInfo = UserStore.getUserInfo()
        if (userInfo != null) {
            findViewById<EditText>(R.id.userNameEt).hint = userInfo.nickname
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val resId = item.itemId
        // An empty field shows a prompt and keeps the screen open, and returning true marks the
        // item as handled.
        if (resId == R.id.finish) {
            if (findViewById<AppCompatEditText>(R.id.userNameEt).text.toString()
                    .isEmpty()
            ) {
                showMessage(content = "请输入用户名")
                return true
            }

            // If no user info is stored, the nickname is null, so any non-empty text counts as
            // changed. Typing the stored name, e.g. stored "Amy" and typed "Amy", finishes without
            // setResult, which leaves the caller the default RESULT_CANCELED.
            if (findViewById<AppCompatEditText>(R.id.userNameEt).text.toString()
                != UserStore.getUserInfo()?.nickname
            ) {
                val data = Intent()
                data.putExtra("newUserName", findViewById<AppCompatEditText>(R.id.userNameEt).text.toString())
                setResult(Activity.RESULT_OK, data)
            }
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun isToolbarEnabled(): Boolean {
        return true
    }

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }
}
