package com.mitezo.pantieskt.report

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.ui.activities.QuestionnaireResultActivity
import com.mitezo.pantieskt.ui.activities.ReportDateActivity
import com.mitezo.pantieskt.ui.activities.ReportDateSelectorActivity
import com.mitezo.pantieskt.ui.fragments.DayReportFragment
import com.mitezo.pantieskt.ui.fragments.ReportFragment
import com.mitezo.pantieskt.ui.fragments.ReportWebFragment
import com.mitezo.pantieskt.ui.fragments.SimpleReportWebFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.formatDate
import com.mitezo.pantieskt.util.formatDateTime
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.net.URL
import java.text.SimpleDateFormat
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

    private fun click(webView: WebView, url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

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

        // The calendar button: the selector marks today, and picking it opens that report.
        report.requireView().findViewById<View>(R.id.dateSelectorIv).performClick()
        val selectorIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ReportDateSelectorActivity::class.java.name, selectorIntent.component!!.className)
        val selector = Robolectric.buildActivity(ReportDateSelectorActivity::class.java, selectorIntent).setup().get()
        val calendarView = selector.findViewById<CalendarView>(R.id.calendarView)
        val marks = CalendarView::class.java.getDeclaredField("mSchemeDates").apply { isAccessible = true }
            .get(calendarView) as Map<*, *>
        // Every day of the month gets its mark, today its own.
        val today = await("marks") { marks[SimpleDateFormat("yyyyMMdd").format(Date())] as com.haibin.calendarview.Calendar? }
        assertEquals("今", today.schemes[0].scheme)
        assertEquals(java.util.Calendar.getInstance().getActualMaximum(java.util.Calendar.DAY_OF_MONTH), marks.size)
        CalendarView::class.java.getDeclaredMethod("onDayClick", com.haibin.calendarview.Calendar::class.java)
            .apply { isAccessible = true }.invoke(calendarView, today)
        val dateIntent = shadowOf(selector).nextStartedActivity
        assertEquals(ReportDateActivity::class.java.name, dateIntent.component!!.className)
        val dated = Robolectric.buildActivity(ReportDateActivity::class.java, dateIntent).setup().get()
        val datedUrl = await("picked report") { shadowOf(dated.findViewById<WebView>(R.id.webView)).lastLoadedUrl }
        assertTrue(datedUrl, datedUrl.contains("date=${formatDate(Date())}"))

        // The day report's link opens the questionnaire for that recording.
        assertTrue(click(webView(day.requireView()), link))
        val askIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(taskId, askIntent.getLongExtra("taskId", -1))
        val ask = Robolectric.buildActivity(QuestionnaireActivity::class.java, askIntent).setup().get()
        val pager = ask.findViewById<ViewPager>(R.id.contentVp)
        await("questions") { pager.adapter?.takeIf { it.count == 5 } }
        for (i in 0 until 5) {
            shadowOf(Looper.getMainLooper()).idle()
            val page = (ask.supportFragmentManager.fragments.filter { it.arguments?.getInt("position", -1) == i }
                .single() as Fragment).requireView()
            page.findViewById<ViewGroup>(R.id.answerListLayout).getChildAt(0).performClick()
            page.findViewById<View>(if (i < 4) R.id.nextQuestionBtn else R.id.completeBtn).performClick()
            if (i < 4) assertEquals(i + 1, pager.currentItem)
        }
        await("result") { if (ask.isFinishing) true else null }
        val result = shadowOf(ask).nextStartedActivity
        assertEquals(QuestionnaireResultActivity::class.java.name, result.component!!.className)
        assertTrue(result.getStringExtra("url")!!.contains("questionnaire-result?"))
        assertEquals(Activity.RESULT_OK, shadowOf(ask).resultCode)
        assertEquals(taskId, shadowOf(ask).resultIntent.getLongExtra("taskId", -1))
        // Answered: the day report no longer offers the questionnaire.
        assertTrue(!URL(dayUrl).readText().contains(link))
    }

    @Test
    fun failuresShowTheirMessage() {
        // Not logged in: loading the questionnaire fails with the server's message; submitting without a task fails.
        val ask = Robolectric.buildActivity(QuestionnaireActivity::class.java, Intent()).setup().get()
        val message = await("load failure") { dialogMessage(ask) }
        assertTrue(message, message.contains("token"))
        ask.submitAnswers()
        assertEquals("提交失败", dialogMessage(ask))
        assertNull(shadowOf(ask).nextStartedActivity)
        // A link with no number opens nothing but is still taken over.
        val day = Robolectric.buildActivity(ReportDateActivity::class.java, Intent().putExtra("date", Date())).setup().get()
        assertTrue(click(day.findViewById(R.id.webView), "https://external.example/taskId=x"))
        assertNull(shadowOf(day).nextStartedActivity)
    }
}
