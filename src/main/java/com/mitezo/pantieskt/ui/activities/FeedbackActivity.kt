/*
 * Shows the feedback web page in a WebView and turns the page's closing signals into app actions.
 * initData loads the page with the token from NetManager.getToken() in its query string. initViews
 * sets up the status bar spacer, the toolbar back arrow, and the WebView settings and clients.
 * Every link the page tries to open is caught by shouldOverrideUrlLoading, where two operation
 * URLs either close the screen or log the user out. onDestroy detaches and destroys the WebView.
 */
package com.mitezo.pantieskt.ui.activities

import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class FeedbackActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    companion object {
        val logTag = "FeedbackActivity"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_feedback
    }

    override fun initData() {
        val url = "https://external.service.example/feedback.html?token=${NetManager.getToken()}"
        // Only the part before '?' is logged, so the token in the query does not reach the log.
        SuperSenseLogger.debug(logTag, "url is ${url.substringBefore('?')}")
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    override fun initViews() {
        // 设置全屏效果
        StatusBarUtil.setImmersiveStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(MoreSettingsActivity.TAG, "status bar height: $statusBarHeight")
            val layoutParams =
                findViewById<View>(R.id.spaceView).layoutParams as LinearLayout.LayoutParams
            layoutParams.height = statusBarHeight
            findViewById<View>(R.id.spaceView).layoutParams = layoutParams
        }

        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }

        findViewById<WebView>(R.id.webView).settings.apply {
            useWideViewPort = true //将图片调整到适合webView的大小
            loadWithOverviewMode = true // 缩放至屏幕的大小
            domStorageEnabled = true
            javaScriptEnabled = true
            //禁止放大缩小
            setSupportZoom(false)
            //设置编码格式
            defaultTextEncodingName = "utf-8"
            // mixedContentMode exists only from API 21, hence the version check; on those versions
            // HTTP resources inside an HTTPS page are blocked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }

        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Any certificate error cancels the load instead of proceeding.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }

            // Returning true for every URL means the WebView never navigates on its own.
            // operation=0 finishes this screen, operation=1 calls CommonUtil.logout(), and any
            // other URL is only logged and ignored. A null request becomes the string "null",
            // which matches neither.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest?
            ): Boolean {
                val url = request?.url.toString()
                SuperSenseLogger.debug(logTag, "url is $url")
                if ("https://external.service.example/operation=0" == url) {
                    SuperSenseLogger.debug(logTag, "正常关闭")
                    finish()
                } else if ("https://external.service.example/operation=1" == url) {
                    SuperSenseLogger.debug(logTag, "异常关闭")
                    CommonUtil.logout()
                }
                return true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        val webView = findViewById<WebView>(R.id.webView)
        // The WebView is detached before destroy(); removeAllViews() on the parent also drops any
        // siblings the WebView has there.
        val parent: ViewGroup = webView.parent as ViewGroup
        parent.removeAllViews()
        webView.clearHistory()
        webView.clearCache(true)
        webView.removeAllViews()
        webView.destroy()
    }


    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

}
