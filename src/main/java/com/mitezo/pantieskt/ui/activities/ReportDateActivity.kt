/*
 * Shows a report page in a WebView whose URL comes from ReportDatePresenter, and passes
 * questionnaire results back to the screen that started it. initData copies the intent extras into
 * the presenter and requests the link. The presenter answers through onGetDataCompleted, which
 * loads the URL or shows an empty or error state. Pull-to-refresh repeats the same request. A
 * tapped link to external.example with "taskId=" in its path opens QuestionnaireActivity, and an
 * OK result from it becomes this activity's result.
 */
package com.mitezo.pantieskt.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import android.widget.Toast
import com.mitezo.pantieskt.callback.TextDataCallback
import com.mitezo.pantieskt.presenter.ReportDatePresenter
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_report_date.*
import java.util.Date

class ReportDateActivity : BaseMvpActivity<TextDataCallback, ReportDatePresenter>(),
    TextDataCallback {

    companion object {
        val TAG = "ReportDateActivity"
        val REQUEST_CODE = 100
    }

    override fun getLayoutId(): Int = R.layout.activity_report_date

    @SuppressLint("SetJavaScriptEnabled", "CheckResult")
    override fun initViews() {
        StatusBarUtil.setImmersiveStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)

        // The spacer takes the status bar's height so the toolbar sits below the immersive status
        // bar; when the height is 0 or less, the layout value is left unchanged.
        if (statusBarHeight > 0) {
            SuperSenseLogger.debug(TAG, "status bar height: $statusBarHeight")
            val layoutParams = spaceView.layoutParams as RelativeLayout.LayoutParams
            layoutParams.height = statusBarHeight
            spaceView.layoutParams = layoutParams
        }
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        val settings = webView.settings
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.setSupportZoom(false)
        settings.defaultTextEncodingName = "utf-8"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                // Any certificate error cancels the load.
                handler?.cancel()
                super.onReceivedSslError(view, handler, error)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url
                SuperSenseLogger.debug(TAG, "url is $uri")
                // Only links to this host with "taskId=" in the path are intercepted; every other
                // link gets the default WebViewClient handling.
                if (uri != null && uri.host == "external.example") {
                    if (uri.path != null && uri.path!!.contains("taskId=")) {
                        // Drops the first 8 characters of the path and treats the rest as the task
                        // id.
                        val taskId = uri.path?.substring(8)
                        SuperSenseLogger.debug(TAG, "taskId is $taskId")
                        if (taskId == null) {
                            return true
                        }
                        val intent = Intent(this@ReportDateActivity, QuestionnaireActivity::class.java)
                        try {
                            // A non-numeric id makes toLong throw; the exception is logged and the
                            // link is still consumed by returning true, so the WebView does not
                            // navigate to it.
                            intent.putExtra("taskId", taskId.toLong())
                            startActivityForResult(intent,
                                REQUEST_CODE
                            )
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

        refreshLayout.setOnRefreshListener {
            presenter.requestLink()
        }
        refreshLayout.setColorSchemeResources(R.color.theme, R.color.theme_dark, R.color.theme_light)
    }

    override fun initData() {
        // Type defaults to 2 when absent; the "date" extra must be present, because the non-null
        // cast throws otherwise.
        val typeNum = intent.getIntExtra("type", 2)
        val date = intent.getSerializableExtra("date") as Date
        val taskId = intent.getLongExtra("taskId", -1L)

        presenter.type = typeNum
        presenter.date = date
        // -1 marks a missing task id, and in that case the presenter's taskId is left as it was.
        if(taskId != -1L) {
            presenter.taskId = taskId
        }

        presenter.requestLink()
    }

    /**
     * Stops the refresh spinner in every case, then shows one of three states: on failure, the
     * error text plus a toast with msg or a fallback text; on success with non-empty data, the
     * WebView loaded with data as a URL; on success with null or empty data, the empty-report
     * view.
     */
    override fun onGetDataCompleted(success: Boolean, data: String?, msg: String?) {
        refreshLayout.isRefreshing = false
        if (success) {
            errorTv?.visibility = View.GONE
            if (data != null && !TextUtils.isEmpty(data)) {
                emptyReportView?.visibility = View.GONE
                webView?.visibility = View.VISIBLE
                webView?.loadUrl(data)
            } else {
                emptyReportView?.visibility = View.VISIBLE
                webView?.visibility = View.GONE
            }
        } else {
            errorTv?.visibility = View.VISIBLE
            emptyReportView?.visibility = View.GONE
            webView?.visibility = View.GONE
            Toast.makeText(this, msg ?: "获取数据失败", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result from the questionnaire that carries data is forwarded; the activity
        // keeps running, so the caller receives the result when this screen finishes.
        if(REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            if(data == null) {
                return
            }
            setResult(Activity.RESULT_OK, data)
        }
    }

    override fun createPresenter(): ReportDatePresenter = ReportDatePresenter()

    fun isNavigationEnabled(): Boolean = true

    override fun onDestroy() {
        super.onDestroy()
        // Every child of the WebView's parent is removed before the WebView is destroyed, which
        // detaches it from the window first; the cast assumes the WebView still has a ViewGroup
        // parent.
        val parent = webView.parent as ViewGroup
        parent.removeAllViews()
        webView.removeAllViews()
        webView.destroy()
    }
}
