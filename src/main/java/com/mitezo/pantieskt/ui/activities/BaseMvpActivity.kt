/*
 * Base activity that binds a presenter to its view and fixes a shared startup and teardown
 * sequence. onCreate registers the activity with ActivityCollector, applies the optional layout
 * flags and inflates getLayoutId. It then creates the presenter, binds this activity as its view
 * and runs the presenter's initData, all before the subclass's initViews and initData. onDestroy
 * undoes the registration and releases the presenter, and onPause and onResume report page time to
 * MobclickAgent when tracking is on. Every dialog helper builds a MessageDialog with an OK button
 * and shows it through the support fragment manager.
 */
package com.mitezo.pantieskt.ui.activities

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mitezo.pantieskt.manager.ActivityCollector
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

/**
 * 基础Activity类（MVP模式）
 */
abstract class BaseMvpActivity<V, T : BasePresenter<V>> : AppCompatActivity() {

    /**
     * Class name of the concrete subclass, used as the log tag for lifecycle messages.
     */
    private val tag: String = this.javaClass.simpleName

    /**
     * 页面初始化
     */
    abstract fun initViews()

    /**
     * 初始化数据接口
     */
    abstract fun initData()

    /**
     * 获取页面布局
     */
    @LayoutRes
    abstract fun getLayoutId(): Int

    /**
     * 创建Presenter
     */
    abstract fun createPresenter(): T

    // presenter
    private var mPresenter: T? = null

    /**
     * 显示对话框
     */
    fun showDialog(
        title: String = getString(R.string.def_title),
        message: String,
        cancelable: Boolean = true,
        okText: String = getString(R.string.msg_dialog_ok),
        listener: ((View) -> Unit)? = null
    ) {
        val dialog = MessageDialog()
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        dialog.setOkButton(okText, true, listener)
        // Each call adds a new dialog fragment, so repeated calls stack dialogs rather than
        // replacing one.
        dialog.show(supportFragmentManager, "")
    }

    /**
     * 显示提示信息（content 与 message 同义）
     */
    fun showMessage(message: String? = null, okListener: ((View) -> Unit)? = null, content: String? = message) {
        // content defaults to message, so either argument works; when both are null the dialog
        // shows an empty message under the default title.
        showDialog(message = content ?: "", listener = okListener)
    }

    /**
     * 显示消息对话框，cancelableCallback 在对话框关闭后回调
     */
    fun showMessageDialog(
        message: String,
        cancelable: Boolean = true,
        cancelableCallback: (() -> Unit)? = null,
        listener: ((View) -> Unit)? = null
    ) {
        val dialog = MessageDialog()
        dialog.setTitle(getString(R.string.def_title))
        dialog.setMessage(message)
        dialog.setCancelable(cancelable)
        dialog.setOkButton(getString(R.string.msg_dialog_ok), true, listener)
        // The callback is tied to the dialog's ON_DESTROY event, so it runs when the dialog
        // fragment is destroyed, whichever way it was closed.
        cancelableCallback?.let { callback ->
            dialog.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) callback()
            })
        }
        dialog.show(supportFragmentManager, "")
    }

    /**
     * 显示提示对话框
     */
    fun showTipDialog(message: String) {
        showDialog(message = message)
    }

    protected open fun isFullscreenLayout(): Boolean {
        return true
    }

    private fun setImmersiveLayout() {
        val decorView: View = findViewById(android.R.id.content)
        decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
    }

    /**
     * Read this only after onCreate has assigned mPresenter.
     */
    val presenter: T
        get() = mPresenter as T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 推送
        PushAgent.getInstance(this).onAppStart()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        SuperSenseLogger.debug(tag, "onCreate")
        //管理Activity
        ActivityCollector.addActivity(this)
        if (isFullscreenLayout()) {
            setImmersiveLayout()
        }
        setContentView(getLayoutId())
        // The presenter is created and bound before initViews and initData, so subclasses can use
        // presenter from either one.
        mPresenter = createPresenter()
        mPresenter?.setView(this as V)
        mPresenter?.initData()
        initViews()
        initData()
    }

    /**
     * Return false to skip both MobclickAgent calls; onPause and onResume check the same flag, so
     * the pair stays matched.
     */
    open fun isTrackingEnabled(): Boolean {
        return true
    }

    /**
     *
     * 销毁
     */
    override fun onDestroy() {
        super.onDestroy()
        SuperSenseLogger.debug(tag, "onDestroy")
        ActivityCollector.removeActivity(this)
        mPresenter?.clearView()
        mPresenter?.onDestroy()
    }

    /**
     * 跳转
     */
    override fun onPause() {
        super.onPause()
        SuperSenseLogger.debug(tag, "onPause")
        if (isTrackingEnabled()) {
            MobclickAgent.onPause(this)
        }
    }

    /**
     * 重新打开
     */
    override fun onResume() {
        super.onResume()
        SuperSenseLogger.debug(tag, "onResume")
        if (isTrackingEnabled()) {
            MobclickAgent.onResume(this)
        }
    }

}
