/*
 * Shows a web page whose address the presenter fetches for the subclass's page type. initViews
 * sets up the toolbar title and status bar spacing, and configures a WebView with JavaScript and
 * DOM storage on, zoom off and mixed content blocked. initData then shows the progress bar and
 * asks the presenter for the link. The presenter answers through onGetLinkCompleted, which either
 * loads the URL or shows a non-cancelable error dialog whose OK button closes the activity.
 * onDestroy blanks, detaches and destroys the WebView before the base teardown runs.
 */
package com.mitezo.pantieskt.ui.activities

import android.net.http.SslError
import android.os.Build
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.mitezo.pantieskt.callback.LinkCallback
import com.mitezo.pantieskt.presenter.CommonWebViewPresenter
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_web_link.*
import java.io.Serializable

abstract class CommonWebActivity : BaseMvpActivity<LinkCallback, CommonWebViewPresenter>(),
    LinkCallback {

    companion object {
        private const val TAG = "CommonWebActivity"
    }

    /**
     * 页面类型
     */
    enum class PageType : Serializable {
        TYPE_ABOUT,//关于页面类型
        TYPE_TIPS,//tips页面类型
        TYPE_MANUAL//操作指南类型
    }

    /**
     * 获取页面类型
     */
    abstract fun getPageType(): PageType

    /**
     * Maps each page type to its toolbar title string.
     */
    private fun getTitleText(): String {
        return when (getPageType()) {
            PageType.TYPE_ABOUT -> getString(R.string.settings_about_us)
            PageType.TYPE_TIPS -> getString(R.string.settings_health_tips)
            PageType.TYPE_MANUAL -> getString(R.string.settings_instructions)
            else -> getString(R.string.settings_about_us)
        }
    }

    private class SslCheckingWebViewClient : WebViewClient() {

        /**
         * The error dialog comes only from onGetLinkCompleted, so a load cancelled here leaves the
         * WebView empty and shows no dialog.
         */
        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // 证书校验失败时中止加载
            handler?.cancel()
        }

    }

    /**
     * 展示错误对话框
     */
    private fun showErrorDialog(text: String) {
        val dialog = MessageDialog()
        dialog.setTitle(getString(R.string.def_title))
        dialog.setMessage(text)
        dialog.setOkButton(getString(R.string.msg_dialog_ok)) {
            finish()
        }
        // Non-cancelable, so the only way out is OK, which finishes the activity.
        dialog.setCancelable(false)
        dialog.show(supportFragmentManager, "")
    }

    override fun initData() {
        showProgress()
        presenter.getWebLink(getPageType())
    }

    override fun initViews() {
        StatusBarUtil.setTranslucentStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            // The cast requires spaceView to sit in a RelativeLayout; its height is set to the
            // status bar height so the toolbar clears the translucent bar.
            val params = spaceView.layoutParams as RelativeLayout.LayoutParams
            params.height = statusBarHeight
            spaceView.layoutParams = params
        }
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener {
            finish()
        }
        supportActionBar?.setTitle(getTitleText())
        webView.settings.apply {
            useWideViewPort = true //将网页内容宽度自适应屏幕宽度
            loadWithOverviewMode = true //缩放至屏幕大小
            domStorageEnabled = true
            javaScriptEnabled = true
            //设置webview不支持缩放
            setSupportZoom(false)
            defaultTextEncodingName = "utf-8"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and later, HTTP resources inside an HTTPS page are blocked.
                mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        webView.webViewClient = SslCheckingWebViewClient()
        webView.webChromeClient = WebChromeClient()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_web_link
    }

    override fun isFullscreenLayout(): Boolean {
        return true
    }

    override fun createPresenter(): CommonWebViewPresenter {
        return CommonWebViewPresenter()
    }

    fun hideProgress() {
        progressBar?.hide()
    }

    fun showProgress() {
        progressBar?.show()
    }

    override fun onDestroy() {
        webView?.apply {
            // Loading empty content and clearing history stops the current page before the view is
            // removed from its parent and destroyed; the cast assumes the WebView still has a
            // ViewGroup parent.
            loadDataWithBaseURL(null, "", "text/html", "utf-8", null)
            clearHistory()
            (parent as ViewGroup).removeView(this)
            destroy()
        }
        // super.onDestroy runs last, so the presenter is released after the WebView.
        super.onDestroy()
    }

    override fun onGetLinkCompleted(success: Boolean, link: String?, errorMessage: String?) {
        hideProgress()
        // A successful result with a null link counts as a failure, and a null errorMessage falls
        // back to a fixed text.
        if (success && link != null) {
            SuperSenseLogger.debug(TAG, "link: $link")
            webView.loadUrl(link)
        } else {
            showErrorDialog(errorMessage ?: "初始化失败")
        }
    }

}
