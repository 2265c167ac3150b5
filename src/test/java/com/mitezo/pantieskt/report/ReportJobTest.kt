package com.mitezo.pantieskt.report

import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.ui.activities.ReportDateSelectorActivity
import com.mitezo.pantieskt.ui.fragments.DayReportFragment
import com.mitezo.pantieskt.ui.fragments.ReportFragment
import com.mitezo.pantieskt.ui.fragments.ReportWebFragment
import com.mitezo.pantieskt.ui.fragments.SimpleReportWebFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil.formatDate
import com.mitezo.pantieskt.util.CommonUtil.formatDateTime
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.net.URL
import java.util.Date

/** The report tab, the date selector, a picked report and the questionnaire, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            StubServer.start()
            System.setProperty("api.base_url", StubServer.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = StubServer.stop()
    }

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Logs in and uploads a scored two-hour recording ending now, as the record screens would. */
    private fun recordedNight(): Long = runBlocking {
        val api = NetManager.restApi
        api.getAuthCode("13800000015")
        val login = api.login(mapOf("telephone" to "13800000015", "authCode" to StubServer.lastSmsCode("13800000015"))
            .toRequestBody()).dataConvert()
        NetManager.saveToken(login.token, login.refreshToken)
        val now = Date()
        val start = api.addStartReportDate(mapOf("macAddress" to "C0:FF:EE:00:00:15", "operationType" to 0,
            "startTime" to formatDateTime(Date(now.time - 7_200_000))).toRequestBody()).dataConvert().startTimeId!!
        api.addReportData(mapOf("firmwareVersion" to "1.0", "hardwareVersion" to "1.0", "startTimeId" to start,
            "bodyDataStr" to "0000090000000001", "endTime" to formatDateTime(now)).toRequestBody()).dataConvert()
        val taskId = api.getDailyBodyData(formatDate(now)).dataConvert().first().id
        api.showScore(mapOf("taskId" to taskId).toRequestBody()).dataConvert()
        taskId
    }

    private fun webView(root: View): WebView = root.findViewById(R.id.webView)

    private fun dialogMessage(activity: FragmentActivity): String? =
        activity.supportFragmentManager.fragments.filterIsInstance<MessageDialog>().lastOrNull()?.let { d ->
            MessageDialog::class.java.getDeclaredField("message").apply { isAccessible = true }.get(d)?.toString()
        }

    @Test
    fun reportsLeadToTheQuestionnaireAndBack() {
        val taskId = recordedNight()
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).also { it.get().setTheme(R.style.AppTheme) }
            .setup().get()
        val report = ReportFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, report).commitNow()
        val pages = report.childFragmentManager.fragments
        // Each page loads the URL the server gave for it.
        for (type in listOf(DayReportFragment::class, SimpleReportWebFragment::class, ReportWebFragment::class)) {
            val page = pages.first { type.isInstance(it) }
            val url = await("${type.simpleName} url") { shadowOf(webView(page.requireView())).lastLoadedUrl }
            assertTrue(url, url.startsWith(StubServer.baseUrl + "report?"))
        }
        val day = pages.first { it is DayReportFragment }
        val dayUrl = shadowOf(webView(day.requireView())).lastLoadedUrl
        assertTrue(dayUrl.contains("type=2") && dayUrl.contains("recently=1"))
        val link = "https://external.questionnaire.example/taskId=$taskId"
        assertTrue(URL(dayUrl).readText().contains(link))

        // The calendar button opens the date selector.
        report.requireView().findViewById<View>(R.id.dateSelectorIv).performClick()
        val selectorIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ReportDateSelectorActivity::class.java.name, selectorIntent.component!!.className)
    }

    @Test
    fun failuresShowTheirMessage() {
        // Not logged in: loading the questionnaire fails with the server's message.
        val ask = Robolectric.buildActivity(QuestionnaireActivity::class.java, Intent()).setup().get()
        val message = await("load failure") { dialogMessage(ask) }
        assertTrue(message, message.contains("token"))
    }
}
