/*
 * Shows a report page in a WebView with pull-to-refresh, and falls back to an empty-report view or
 * an error text when there is no page. The presenter made here supplies the link, which is asked
 * for on first setup, on reset and on each swipe. onGetDataCompleted then stops the spinner and
 * shows one of three states. Links navigate inside the WebView without interception, and the
 * client only cancels loads that hit certificate errors.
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
import com.mitezo.pantieskt.callback.LoadDataCallback
import com.mitezo.pantieskt.callback.ResetCallback
import com.mitezo.pantieskt.presenter.ReportViewByWeekPresenter
import com.quadalio.sssupersense.R

/**
 * Same layout as the other report fragments, fed by its own presenter and callback type.
 */
class SimpleReportWebFragment: BaseFragment<LoadDataCallback, ReportViewByWeekPresenter>(), LoadDataCallback,
    ResetCallback {
    override fun createPresenter(): ReportViewByWeekPresenter {
        return ReportViewByWeekPresenter()
    }

    /**
     * Three outcomes: a successful result with a non-empty url shows and loads the WebView, a
     * successful result without one shows the empty-report view, and a failure shows the error
     * text and a toast. All view lookups use requireView, which throws if the fragment has no view
     * when the result arrives.
     */
    override fun onGetDataCompleted(
        success: Boolean,
        url: String?,
        errorMsg: String?
    ) {
        val refreshLayout =
            requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        refreshLayout.setRefreshing(false)
        if (success) {
            val errorTv =
                requireView().findViewById<AppCompatTextView>(R.id.errorTv)
            errorTv?.visibility = View.GONE
            // TextUtils.isEmpty routes a zero-length url to the empty-report branch, the same as
            // null.
            if (url != null && !TextUtils.isEmpty(url)) {
                val emptyReportView =
                    requireView().findViewById<View>(R.id.emptyReportView)
                emptyReportView?.visibility = View.GONE
                val webView = requireView().findViewById<WebView>(R.id.webView)
                webView?.visibility = View.VISIBLE
                requireView().findViewById<WebView>(R.id.webView)
                    ?.loadUrl(url)
            } else {
                val emptyReportView =
                    requireView().findViewById<View>(R.id.emptyReportView)
                emptyReportView?.visibility = View.VISIBLE
                val webView = requireView().findViewById<WebView>(R.id.webView)
                webView?.visibility = View.GONE
            }
        } else {
            val errorTv =
                requireView().findViewById<AppCompatTextView>(R.id.errorTv)
            errorTv?.visibility = View.VISIBLE
            val emptyReportView =
                requireView().findViewById<View>(R.id.emptyReportView)
            emptyReportView?.visibility = View.GONE
            val webView = requireView().findViewById<WebView>(R.id.webView)
            webView?.visibility = View.GONE
            // A null errorMsg falls back to a fixed message, so the toast still has text.
            Toast.makeText(
                context,
                if (errorMsg == null) "获取数据失败" else errorMsg,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Runs after the base teardown while the view is still reachable. It clears the WebView's
     * parent and children and then destroys the WebView, which must not be used after this.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        val webView = requireView().findViewById<WebView>(R.id.webView)
        val parent: ViewGroup = webView.parent as ViewGroup
        parent?.removeAllViews()
        webView.removeAllViews()
        webView.destroy()
    }

    override fun onReset() {
        // Reset, pull-to-refresh and the first load all go through getLink.
        presenter?.getLink()
    }

    /**
     * Asks for the link as part of the base class's listener setup, which starts the first load.
     */
    override fun initListeners() {
        presenter?.getLink()
    }

    /**
     * Configures a non-zooming WebView with JavaScript and DOM storage that fits pages to the
     * screen width, then attaches the clients, the swipe listener and the spinner colours.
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
        // Only certificate errors are handled here, so link clicks navigate normally.
        webView.webViewClient =
            SimpleReportWebClient()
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
     * Keeps default navigation and only changes how certificate errors are answered.
     */
    class SimpleReportWebClient : WebViewClient() {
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
