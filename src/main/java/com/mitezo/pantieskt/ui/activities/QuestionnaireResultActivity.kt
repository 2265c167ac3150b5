/*
 * Displays the questionnaire result page whose address arrives in the url extra, set by
 * QuestionnaireActivity after a successful submit. initViews sets up the WebView with a nested
 * client for certificate errors. initData loads the url, or shows a dialog that closes the screen
 * if the url is missing. onDestroy detaches and destroys the WebView.
 */
package com.mitezo.pantieskt.ui.activities

import android.net.http.SslError
import android.os.Build
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_questionnaire_result.*

class QuestionnaireResultActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    override fun getLayoutId(): Int {
        return R.layout.activity_questionnaire_result
    }

    fun isStatusBarTransparent(): Boolean {
        return true
    }

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

    override fun initViews() {
        StatusBarUtil.setTranslucent(this, true)
        // Only a positive status bar height resizes the spacer, and the cast requires the spacer's
        // parent to be a RelativeLayout.
        StatusBarUtil.getStatusBarHeight(this).let {
            if (it > 0) {
                SuperSenseLogger.debug(LOG_TAG, "status bar height: $it")
                val lp = spaceView.layoutParams as RelativeLayout.LayoutParams
                lp.height = it
                spaceView.layoutParams = lp
            }
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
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
        webView.webViewClient = ResultWebViewClient()
        webView.webChromeClient = WebChromeClient()
    }

    override fun initData() {
        val url: String? = intent.getStringExtra("url")
        if (url != null) {
            webView.loadUrl(url)
        } else {
            // Without a url there is nothing to show, so cancelling the dialog finishes the
            // activity.
            showMessageDialog(
                    message = "初始化失败",
                    cancelableCallback = {
                        this@QuestionnaireResultActivity.finish()
                    })
        }
    }

    // Nested WebViewClient whose only override passes certificate errors on to the default
    // handling.
    class ResultWebViewClient : WebViewClient() {
        // the default handling cancels loading on certificate errors
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            super.onReceivedSslError(view, handler, error)
        }
    }

    override fun onDestroy() {
        // The WebView is removed from its parent, along with the parent's other children, before
        // destroy. Unlike the privacy screen, history and cache are left in place.
        super.onDestroy()

        (webView.parent as ViewGroup).removeAllViews()

        webView.removeAllViews()

        webView.destroy()
    }

    companion object {
        private val LOG_TAG = "QuestionnaireResultActivity"
    }

}
