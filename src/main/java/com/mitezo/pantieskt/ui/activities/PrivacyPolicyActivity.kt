/*
 * Shows the privacy policy as a web page below a toolbar. initViews makes the status bar
 * translucent, sizes a spacer to it and sets up the WebView; initData then loads the fixed policy
 * page. The base activity is relied on to call these two in that order. onDestroy tears the
 * WebView down after the activity's own teardown, clearing history and cache on the way.
 */
package com.mitezo.pantieskt.ui.activities

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.LinearLayout
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_privacy_policy.*

class PrivacyPolicyActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {
    override fun getLayoutId(): Int {
        return R.layout.activity_privacy_policy
    }

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

    override fun initViews() {
        StatusBarUtil.setTranslucent(this, true)

        // A height of zero or less leaves the spacer at its layout size. A positive height, say 72
        // px, becomes the spacer's height, so the toolbar starts below the translucent status bar.
        StatusBarUtil.getStatusBarHeight(this).let {
            if (it > 0) {
                SuperSenseLogger.debug(MoreSettingsActivity.TAG, "status bar height: $it")
                val lp = spaceView.layoutParams as LinearLayout.LayoutParams
                lp.height = it
                spaceView.layoutParams = lp
            }
        }

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        webView.settings.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            domStorageEnabled = true
            javaScriptEnabled = true
            setSupportZoom(false)
            defaultTextEncodingName = "utf-8"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            }
        }
        webView.webChromeClient = WebChromeClient()
    }

    override fun initData() {
        webView.loadUrl("https://www.app-vendor.example/privacy.html")
    }

    override fun onDestroy() {
        super.onDestroy()

        (webView.parent as ViewGroup).removeAllViews()

        webView.clearHistory()

        webView.clearCache(true)

        webView.removeAllViews()

        webView.destroy()
    }
}
