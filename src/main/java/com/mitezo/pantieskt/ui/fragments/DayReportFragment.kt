/*
 * Shows a report page in a WebView with pull-to-refresh, and falls back to an empty-report view or
 * an error text when there is nothing to show. The presenter made here is asked for a link on
 * first setup, on reset and on each swipe, and onGetDataCompleted turns the outcome into one of
 * three screen states. Links to the questionnaire host are intercepted and open
 * QuestionnaireActivity for a result, and a successful return hands the task id to MainActivity.
 * initViews configures the WebView and onDestroyView tears it down.
 */
package com.mitezo.pantieskt.ui.fragments

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mitezo.pantieskt.callback.ReadDataCallback
import com.mitezo.pantieskt.callback.ResetCallback
import com.mitezo.pantieskt.presenter.ReportViewByDayPresenter
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

/**
 * @description 当日统计flagment
 */
class DayReportFragment: BaseFragment<ReadDataCallback, ReportViewByDayPresenter>(), ReadDataCallback,
    ResetCallback {
    /**
     * Builds the presenter that every getLink call in this class goes through.
     */
    override fun createPresenter(): ReportViewByDayPresenter {
        return ReportViewByDayPresenter()
    }

    /**
     * Stops the swipe spinner, then shows exactly one of three states: a successful result with a
     * non-empty url shows and loads the WebView, a successful result without one shows the
     * empty-report view, and a failure shows the error text and a toast. requireView throws if the
     * fragment has no view when this runs.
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
            // TextUtils.isEmpty sends a zero-length url to the empty-report branch, the same as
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
            // A null errorMsg is replaced by a fixed message.
            Toast.makeText(
                context,
                if (errorMsg == null) "获取数据失败" else errorMsg,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Only a result for REQUEST_CODE with RESULT_OK and a non-null intent goes further. A missing
     * taskId extra arrives as -1, and the refresh is passed on only when the host activity is
     * MainActivity.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 返回刷新
        if (REQUEST_CODE == requestCode && Activity.RESULT_OK == resultCode) {
            if (intent == null) {
                return
            }
            val taskId = intent.getLongExtra("taskId", -1)
            val activity: Activity? = this.activity
            if (activity is MainActivity) {
                activity.refreshOnTimeTick(taskId)
            }
        }
    }

    /**
     * Detaches the children of the WebView's parent, clears the WebView's own children and then
     * destroys it, so the WebView must not be used after this.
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
     * A reset asks for the link again, the same request as the first load.
     */
    override fun onReset() {
        presenter?.getLink()
    }

    override fun initListeners() {
        presenter?.getLink()
    }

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
        webView.webViewClient = object: WebViewClient() {
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler?,
                error: SslError
            ) {
                // Every certificate error cancels the request instead of continuing.
                handler?.cancel()
            }

            // Returning true stops the WebView from navigating. Only questionnaire-host links
            // whose path contains the taskId marker are taken over, and every other url gets the
            // default handling.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri: Uri? = request?.url
                SuperSenseLogger.debug(TAG, "url is $uri")
                if (uri != null && "external.questionnaire.example" == uri.host) {
                    val path = uri.path
                    if (path != null && path.contains("taskId=")) {
                        // Drops eight characters, the length of "/taskId=", so the path
                        // "/taskId=42" gives "42". The id is read this way only when the marker
                        // starts the path.
                        val taskId = uri.path?.substring(8)
                        SuperSenseLogger.debug(TAG, "taskId is $taskId")
                        if (taskId == null) {
                            return true
                        }
                        val intent = Intent(context, QuestionnaireActivity::class.java)
                        try {
                            // toLong throws on a non-numeric id such as "abc". The catch logs it,
                            // and the link is still consumed by the return below.
                            intent.putExtra("taskId", taskId.toLong())
                            startActivityForResult(intent, REQUEST_CODE)
                        } catch (e: Exception) {
                            SuperSenseLogger.recordException(TAG, e)
                        }
                        return true
                    }
                }
                return super.shouldOverrideUrlLoading(view, request)
            }
        }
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
    companion object {
        val TAG = "ReportViewByDayFragment"
        /**
         * Ties the launch in shouldOverrideUrlLoading to the check in onActivityResult.
         */
        val REQUEST_CODE = 100
    }
}
