/*
 * Shows the service agreement page in a WebView under a toolbar. initViews makes the status bar
 * transparent, gives a spacer view the status bar's height, sets up the back navigation and
 * configures the WebView. initData then loads the page into that same WebView. onDestroy detaches
 * the WebView and releases it.
 */
package com.mitezo.pantieskt.ui.activities

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class UserAgreementActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_user_agreement
    }

    override fun createPresenter(): BasePresenter<Any> {
        // The screen has no presenter logic, so a placeholder satisfies the base class.
        return PlaceholderPresenter()
    }

    override fun initData() {
        val webView = findViewById<WebView>(R.id.webView)
        webView.loadUrl("https://www.appvendor.example/serviceAgreement.html")
    }

    override fun initViews() {
        StatusBarUtil.setStatusBarTransparent(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)
        // The spacer takes the status bar height so that the toolbar sits below the transparent
        // status bar; with a height of 0 the layout's own height is kept.
        if (statusBarHeight > 0) {
            // Logs under MoreSettingsActivity's tag.
            SuperSenseLogger.debug(MoreSettingsActivity.TAG, "status bar height: $statusBarHeight")
            val spaceView = findViewById<View>(R.id.spaceView)
            val layoutParams = spaceView.layoutParams as LinearLayout.LayoutParams
            layoutParams.height = statusBarHeight
            spaceView.layoutParams = layoutParams
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        // Together with loadWithOverviewMode, this fits the page to the screen width.
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.defaultTextEncodingName = "utf-8"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http resources on an https page; the setter exists only from Lollipop on,
            // hence the version check.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        findViewById<WebView>(R.id.webView).webChromeClient = WebChromeClient()
    }

    override fun onDestroy() {
        super.onDestroy()
        val webView = findViewById<WebView>(R.id.webView)
        // The WebView is taken out of its parent before it is cleared and destroyed; destroy()
        // comes last because the view cannot be used after it.
        val parent = webView.getParent() as ViewGroup
        parent.removeAllViews()
        webView.clearHistory()
        webView.clearCache(true)
        webView.removeAllViews()
        webView.destroy()
    }
}
