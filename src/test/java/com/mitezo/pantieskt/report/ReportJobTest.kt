/*
 * Drives the report feature end to end in Robolectric against StubServer. recordedNight records
 * and scores one night through the REST API, and the first test then hosts ReportFragment in a
 * bare AppCompatActivity. From there it follows each started intent from the tab to the date
 * selector, a dated report, the questionnaire and its result. Every check that follows an
 * asynchronous load goes through await, which spins the main looper until a lookup returns
 * non-null. Each activity is opened from the intent the previous screen started, so the steps must
 * run in the order written. The second test covers a refused load and a refused submit by reading
 * the newest MessageDialog's text.
 */
package com.mitezo.pantieskt.report

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.net.Uri
import android.os.Looper
import android.view.*
import android.webkit.*
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.ui.activities.*
import com.mitezo.pantieskt.ui.fragments.*
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.CommonUtil.formatDate
import com.mitezo.pantieskt.util.CommonUtil.formatDateTime
import com.mitezo.pantieskt.util.CommonUtil.formatMonth
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.lang.reflect.Proxy
import java.net.URL
import java.util.Calendar
import java.util.Date

/** The report tab, the date selector, a picked report and the questionnaire, on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ReportJobTest : WithStubServer() {

    /**
     * Polls for up to 20 s and returns the first non-null value, or fails naming what it waited
     * for. Before each lookup it idles the main Looper so that posted callbacks, including network
     * answers delivered to the main thread, have run.
     */
    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            // The 10 ms sleep gives background threads, such as pending HTTP calls, time to
            // progress between idles.
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** Logs in, uploads a scored recording ending now and loads the user, as the app does. */
    private fun recordedNight(): Long = runBlocking {
        // The phone is fixed, so each call logs the same user in again.
        val (api, phone) = NetManager.restApi to "13800000015"
        api.getAuthCode(phone)
        // lastSmsCode reads the code the server issued for the getAuthCode call just above, so
        // that call must come first.
        val login = api.login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()).dataConvert()
        NetManager.saveToken(login.token, login.refreshToken)
        val now = Date()
        // The start lies 7,200,000 ms (two hours) before now, so the uploaded night runs two hours
        // and ends at now. The !! fails the test if the server returns no startTimeId.
        val start = api.addStartReportDate(mapOf("macAddress" to "C0:FF:EE:00:00:15", "operationType" to 0,
            "startTime" to formatDateTime(Date(now.time - 7_200_000))).toRequestBody()).dataConvert().startTimeId!!
        api.addReportData(mapOf("startTimeId" to start, "bodyDataStr" to "0000090000000001", "endTime" to formatDateTime(now))
            .toRequestBody()).dataConvert()
        // first() takes today's first daily record. Its id is the taskId that is scored here and
        // later compared with the questionnaire intents.
        val taskId = api.getDailyBodyData(formatDate(now)).dataConvert().first().id
        api.showScore(mapOf("taskId" to taskId).toRequestBody()).dataConvert()
        // Stores the user so that screens reading UserStore find one; the date selector step later
        // edits its minDate.
        UserStore.setUserInfo(api.getUserInfo().dataConvert())
        taskId
    }

    /**
     * Every report screen has one WebView under R.id.webView. Callers pass a fragment's view or an
     * activity's decor view.
     */
    private fun webView(root: View): WebView = root.findViewById(R.id.webView)

    /**
     * The reified type lets callers write open<X>(intent) in place of passing the class.
     */
    private inline fun <reified A : Activity> open(intent: Intent) = launch(A::class.java, intent)

    /**
     * Draws the view into a Canvas over a 1×1 bitmap whose drawText records each string instead of
     * painting it. The result is the view's texts in draw order.
     */
    private fun drawnTexts(v: View) = mutableListOf<String>().also { t ->
        v.draw(object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { t += text }
        })
    }

    /**
     * Drains the activity's started intents until one targets QuestionnaireResultActivity.
     * generateSequence stops at the first null, so this returns null once the queue is empty. Any
     * other intents drained along the way are consumed.
     */
    private fun resultOpened(a: Activity) = generateSequence { shadowOf(a).nextStartedActivity }
        .firstOrNull { it.component?.className == QuestionnaireResultActivity::class.java.name }

    /**
     * Waits until exactly five QuestionnaireFragment pages have views, then sorts them by their
     * "position" argument so that index i is question i. With fewer than five pages it keeps
     * waiting.
     */
    private fun questions(a: FragmentActivity) = await("questions") {
        a.supportFragmentManager.fragments.filterIsInstance<QuestionnaireFragment>().filter { it.view != null }
            .sortedBy { it.requireArguments().getInt("position") }.takeIf { it.size == 5 }
    }

    /**
     * Returns the newest MessageDialog's message text, or null while no dialog has a view, which
     * makes it usable inside await.
     */
    private fun dialogMessage(a: FragmentActivity) = a.supportFragmentManager.fragments
        .filterIsInstance<MessageDialog>().lastOrNull()?.view?.findViewById<TextView>(R.id.messageTv)?.text?.toString()

    @Test
    fun reportsLeadToTheQuestionnaireAndBack() {
        // The scored night must exist before the tab's first loads.
        val taskId = recordedNight()
        // Intents started by the report screens are read from this host's shadow.
        val host = launch(AppCompatActivity::class.java) { setTheme(R.style.AppTheme) }
        val report = ReportFragment()
        // commitNow creates the view and the child pages at once, so childFragmentManager already
        // lists them on the next line.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, report).commitNow()
        val pages = report.childFragmentManager.fragments
        // Each page loads the URL the server gave for it.
        for (type in listOf(DayReportFragment::class, SimpleReportWebFragment::class, ReportWebFragment::class)) {
            val page = pages.first { type.isInstance(it) }
            // lastLoadedUrl stays null until the page has fetched its URL from the server, hence
            // the wait.
            val url = await("${type.simpleName} url") { shadowOf(webView(page.requireView())).lastLoadedUrl }
            assertTrue(url, url.startsWith(StubServer.baseUrl + "report?"))
            // Pulling asks the server again; its answer stops the spinner.
            val pull = page.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshLayout).apply { isRefreshing = true }
            (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(pull)
                as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            // Setting isRefreshing alone calls no listener, so the test reads the private
            // mListener and calls onRefresh itself. Each page then has to clear the spinner when
            // the new answer arrives.
            await("${type.simpleName} refreshed") { true.takeIf { !pull.isRefreshing } }
        }
        val day = pages.first { it is DayReportFragment }
        val dayUrl = shadowOf(webView(day.requireView())).lastLoadedUrl
        // The day page is requested with type=2 and recently=1.
        assertTrue(dayUrl.contains("type=2") && dayUrl.contains("recently=1"))
        val link = "https://external.questionnaire.example/taskId=$taskId"
        // Fetches the day page's HTML straight from the server. It must carry this taskId's
        // questionnaire link, which later drives shouldOverrideUrlLoading.
        assertTrue(URL(dayUrl).readText().contains(link))

        // The calendar button opens the date selector, marking the days as the server lists them.
        report.requireView().findViewById<View>(R.id.dateSelectorIv).performClick()
        // The selector is started for a result, so it shows up in the result queue.
        val selectorIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(ReportDateSelectorActivity::class.java.name, selectorIntent.component!!.className)
        val selector = open<ReportDateSelectorActivity>(selectorIntent)
        // This month's days are fetched directly to build the expected marks.
        val days = runBlocking { NetManager.restApi.getDateRangeReport(formatMonth(Date())).dataConvert() }.daySelectorList!!
        val today = days.single { formatDate(it.dateStr!!) == formatDate(Date()) }
        // Today draws only its today mark. Every other day draws the mark for reportType 0 or 1,
        // nothing for other types, and then its day number without a leading zero, so the 05th
        // draws "5".
        val marks = days.flatMap { d -> if (d === today) listOf("今") else
            listOfNotNull(mapOf(0 to "周报", 1 to "月报")[d.reportType], formatDate(d.dateStr!!).takeLast(2).trimStart('0')) }
        val pager = selector.findViewById<CalendarView>(R.id.calendarView).monthViewPager
        // The month pager keeps several pages; the first one that draws any text is taken as the
        // month on screen.
        val month = await("marks") { (0 until pager.childCount).map(pager::getChildAt).firstOrNull { drawnTexts(it).any() } }
        assertEquals(marks, drawnTexts(month))

        // A day without a report opens nothing; today opens its report.
        val lead = Calendar.getInstance().apply { time = days[0].dateStr }.get(Calendar.DAY_OF_WEEK) - 1
        // Taps the cell of days[i] in a grid of 7 columns and 6 rows. With lead 3 and i 10, the
        // tap lands in column 13 % 7 = 6 and row 13 / 7 = 1, at the cell centre (6.5 × w/7, 1.5 ×
        // h/6).
        fun pick(i: Int): Intent? {
            val (x, y) = ((lead + i) % 7 + 0.5f) * (month.width / 7) to ((lead + i) / 7 + 0.5f) * (month.height / 6)
            // Actions 0 and 1 are ACTION_DOWN and ACTION_UP, which together make one tap.
            for (a in 0..1) month.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, y, 0))
            // Returns null when the tap started nothing.
            return shadowOf(selector).nextStartedActivityForResult?.intent
        }
        // The first day with reportType -1 has no report, so tapping it must start nothing.
        assertNull(pick(days.indexOfFirst { it.reportType == -1 }))
        val picked = pick(days.indexOf(today))!!
        assertEquals(ReportDateActivity::class.java.name, picked.component!!.className)
        val dated = open<ReportDateActivity>(picked)
        val datedUrl = await("picked report") { shadowOf(webView(dated.window.decorView)).lastLoadedUrl }
        // The trailing & makes the type value match only as a whole, so type=1 does not match
        // type=10.
        assertTrue(datedUrl, datedUrl.contains("report?") && datedUrl.contains("type=${today.reportType}&"))
        // The report page loads no plain-http content.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView(dated.window.decorView).settings.mixedContentMode)

        // Paging back loads the month shown, also when the first day of use is a 31st.
        UserStore.getUserInfo()!!.minDate = Calendar.getInstance().apply { set(get(Calendar.YEAR) - 1, Calendar.JANUARY, 31) }.time
        // The same selector intent is opened again, now with minDate set to 31 January of last
        // year.
        val paged = open<ReportDateSelectorActivity>(selectorIntent)
        // onPage tracks the month expected on screen. Because it sits on day 1, each add of -1
        // month lands in the previous month.
        val onPage = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        // selectorBean holds the last month the presenter loaded and stays null before the first
        // load.
        var loaded = await("this month") { paged.presenter.selectorBean }
        repeat(3) {
            paged.findViewById<View>(R.id.lastMonthBtn).performClick()
            onPage.add(Calendar.MONTH, -1)
            val before = loaded
            // The identity check accepts only a newly loaded bean, never the month already shown.
            loaded = await("month before") { paged.presenter.selectorBean?.takeIf { b -> b !== before } }
            // The first listed day must fall in the month that was stepped to.
            assertEquals(formatMonth(onPage.time), formatMonth(loaded.daySelectorList!!.first().dateStr!!))
        }

        // The day page's link opens the questionnaire: one page per question.
        val web = webView(day.requireView())
        // The WebResourceRequest is a dynamic proxy that answers each call with the link's Uri.
        // The client must return true, which means it handles the link itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) }
                as WebResourceRequest))
        // The link starts QuestionnaireActivity for a result from the host, carrying the taskId
        // taken from the link.
        val askIntent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(taskId, askIntent.getLongExtra("taskId", -1))
        val ask = open<QuestionnaireActivity>(askIntent)
        val steps = questions(ask)
        // Each number is the index of the answer row clicked in that question's list.
        val answers = listOf(4, 2, 1, 0, 1) // scores 5 + 4 + 3 + 1 + 5
        steps.forEachIndexed { i, page ->
            assertEquals(i, ask.findViewById<ViewPager>(R.id.contentVp).currentItem)
            // Each page picks its answer and then moves on. The last page uses completeBtn, which
            // submits the answers.
            page.requireView().findViewById<ViewGroup>(R.id.answerListLayout).getChildAt(answers[i]).performClick()
            page.requireView().findViewById<View>(if (i < 4) R.id.nextQuestionBtn else R.id.completeBtn).performClick()
        }
        // The server stored the answers, its page shows, the caller gets the taskId.
        val shown = await("submit") { resultOpened(ask) }
        val resultUrl = shown.getStringExtra("url")!!
        // The server's result page must show the total of the five scores, 18.
        assertTrue(URL(resultUrl).readText().contains("得分 18"))
        val result = open<QuestionnaireResultActivity>(shown)
        assertEquals(resultUrl, shadowOf(webView(result.window.decorView)).lastLoadedUrl)
        // The questionnaire finishes with RESULT_OK.
        assertTrue(ask.isFinishing && shadowOf(ask).resultCode == Activity.RESULT_OK)
        assertEquals(taskId, shadowOf(ask).resultIntent.getLongExtra("taskId", -1))

        // Closing the report tab destroys each page's WebView.
        val webs = pages.map { webView(it.requireView()) }
        host.supportFragmentManager.beginTransaction().remove(report).commitNow()
        // The size check ensures that all three pages were covered.
        assertTrue(webs.size == 3 && webs.all { shadowOf(it).wasDestroyCalled() })
    }

    @Test
    fun failuresShowTheirMessage() {
        // Not logged in: the load fails with the server's message.
        val ask = open<QuestionnaireActivity>(Intent())
        val message = await("load failure") { dialogMessage(ask) }
        assertTrue(message, message.contains("token"))

        // A submit the server refuses (no such recording): a fixed message.
        val ask2 = open<QuestionnaireActivity>(Intent().putExtra("taskId", recordedNight() + 100))
        val last = questions(ask2).last().requireView()
        // Only the last question is answered before completing.
        last.findViewById<ViewGroup>(R.id.answerListLayout).getChildAt(0).performClick()
        last.findViewById<View>(R.id.completeBtn).performClick()
        assertEquals("提交失败", await("submit failure") { dialogMessage(ask2) })
        // A refused submit neither finishes the screen nor opens the result.
        assertFalse(ask2.isFinishing || resultOpened(ask2) != null)
    }
}
