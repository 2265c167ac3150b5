/*
 * Shows a report page in a WebView with pull-to-refresh, and falls back to an empty-report view or
 * an error text. The presenter made here is asked for a link on first setup, on reset and on each
 * swipe, and onGetDataCompleted picks the screen state from the outcome. Unlike the daily report,
 * this fragment does not intercept links, and its client only cancels loads that hit certificate
 * errors. onDestroyView destroys the WebView.
 */
package com.mitezo.pantieskt.ui.fragments

import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mitezo.pantieskt.callback.FetchDataCallback
import com.mitezo.pantieskt.callback.ResetCallback
import com.mitezo.pantieskt.presenter.ReportViewByMonthPresenter
import com.quadalio.sssupersense.R

/**
 * @description 报告页面
 */
class ReportWebFragment: BaseFragment<FetchDataCallback, ReportViewByMonthPresenter>(), FetchDataCallback,
    ResetCallback {
    override fun createPresenter(): ReportViewByMonthPresenter {
        return ReportViewByMonthPresenter()
    }

    /**
     * Each view lookup goes through the nullable view, so a result arriving after the view is gone
     * changes nothing on screen instead of throwing. The rest follows three states: a successful
     * result with a non-empty url loads the WebView, a successful result without one shows the
     * empty-report view, and a failure shows the error text and a toast.
     */
    override fun onGetDataCompleted(
        success: Boolean,
        url: String?,
        errorMsg: String?
    ) {
        val refreshLayout =
            view?.findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout?.setRefreshing(false)
        if (success) {
            val errorTv =
                view?.findViewById<AppCompatTextView>(R.id.errorTv)
            errorTv?.visibility = View.GONE
            // An empty url counts as no report, the same as null.
            if (url != null && !TextUtils.isEmpty(url)) {
                val emptyReportView =
                    view?.findViewById<View>(R.id.emptyReportView)
                emptyReportView?.visibility = View.GONE
                val webView = view?.findViewById<WebView>(R.id.webView)
                webView?.visibility = View.VISIBLE
                view?.findViewById<WebView>(R.id.webView)
                    ?.loadUrl(url)
            } else {
                val emptyReportView =
                    view?.findViewById<View>(R.id.emptyReportView)
                emptyReportView?.visibility = View.VISIBLE
                val webView = view?.findViewById<WebView>(R.id.webView)
                webView?.visibility = View.GONE
            }
        } else {
            val errorTv =
                view?.findViewById<AppCompatTextView>(R.id.errorTv)
            errorTv?.visibility = View.VISIBLE
            val emptyReportView =
                view?.findViewById<View>(R.id.emptyReportView)
            emptyReportView?.visibility = View.GONE
            val webView = view?.findViewById<WebView>(R.id.webView)
            webView?.visibility = View.GONE
            // A null errorMsg falls back to a fixed message.
            Toast.makeText(
                context,
                if (errorMsg == null) "获取数据失败" else errorMsg,
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * Unlike onGetDataCompleted, this uses requireView. It detaches the children of the WebView's
     * parent, clears the WebView and destroys it, so nothing may touch the WebView afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val webView = requireView().findViewById<WebView>(R.id.webView)
        val parent: ViewGroup = webView.parent as ViewGroup
        parent?.removeAllViews()
        webView.removeAllViews()
        webView.destroy()
    }

    /**
     * Reset, the first load and a swipe all make the same getLink request.
     */
    override fun onReset() {
        presenter?.getLink()
    }

    override fun initListeners() {
        presenter?.getLink()
    }

    /**
     * Sets up a non-zooming WebView with JavaScript and DOM storage that fits pages to the screen
     * width, then attaches the clients and the swipe listener.
     */
    override fun initViews() {
        val webView = requireView().findViewById<WebView>(R.id.webView)
        val webSettings = webView.settings
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true
        webSettings.setSupportZoom(false)
        webSettings.defaultTextEncodingName = "utf-8"
        // mixedContentMode needs API 21, and compatibility mode lets the platform decide which
        // insecure subresources a secure page may load.
        if (Build.VERSION.SDK_INT >= 21) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // No url loading is overridden, so every link navigates inside this WebView.
        webView.webViewClient =
            ReportWebClient()
        webView.webChromeClient = WebChromeClient()
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            .setOnRefreshListener {
                presenter?.getLink()
            }
        requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
            .setColorSchemeResources(
                R.color.color_theme,
                R.color.color_theme_2,
                R.color.color_accent
            )
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_report_view
    }

    /**
     * Changes only certificate-error handling and keeps default navigation.
     */
    class ReportWebClient : WebViewClient() {
        override fun onReceivedSslError(
            view: WebView,
            handler: SslErrorHandler?,
            error: SslError
        ) {
            // Every certificate error cancels the request instead of continuing.
            handler?.cancel()
        }
    }
}
