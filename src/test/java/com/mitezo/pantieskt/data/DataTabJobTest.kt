package com.mitezo.pantieskt.data

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.beans.DailyDataType
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.RestApi
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.fragments.*
import com.mitezo.pantieskt.ui.widget.DayHorizontalSelector
import com.mitezo.pantieskt.ui.widget.chart.WeekDataViewPager
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.toRequestBody
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** The data tab (day, week, month) over nights uploaded to the stand-in server as the app uploads them. */
@RunWith(RobolectricTestRunner::class)
class DataTabJobTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubServer.start(); System.setProperty("api.base_url", StubServer.baseUrl) }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }

    private val looper = shadowOf(Looper.getMainLooper())
    private val today = CommonUtil.parseToday()
    private val level = HashMap<Int, Char>()       // day offset -> 'g'ood / 'f'air / 'p'oor
    private val sessions = HashMap<Int, Int>()
    private val events = HashMap<Int, Int>()
    private fun day(o: Int): Date = Calendar.getInstance().run { time = today; add(Calendar.DATE, o); time }
    private fun mondayOf(o: Int) = o - (Calendar.getInstance().apply { time = day(o) }.get(Calendar.DAY_OF_WEEK) + 5) % 7
    private fun off(d: Date) = Math.round((d.time - today.time) / 86_400_000.0).toInt()
    private fun <T> api(call: suspend RestApi.() -> T) = runBlocking { NetManager.restApi.call() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; settle(1) }
    }

    private fun settle(n: Int = 20) = repeat(n) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(16)) }

    /** Logs in a new user and uploads its recordings: (day offset, start hour, readings ('9' an event reading), grade). */
    private fun user(phone: String, vararg nights: Pair<Pair<Int, Int>, Pair<String, Char>>): TabPagerFragment {
        UserStore.clear()
        api { getAuthCode(phone) }
        val r = api { login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()) }.dataConvert()
        NetManager.saveToken(r.token, r.refreshToken)
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        for ((at, data) in nights) {
            val start = day(at.first).time + at.second * 3_600_000L
            val id = api { addStartReportDate(mapOf("macAddress" to "C0:FF:EE:00:00:21", "operationType" to 0,
                "startTime" to f.format(Date(start))).toRequestBody()) }.dataConvert().startTimeId
            api { addReportData(mapOf("firmwareVersion" to "1.0", "hardwareVersion" to "1.0", "startTimeId" to id,
                "bodyDataStr" to data.first.map { if (it == '9') "00000900" else "00000000" }.joinToString(""),
                "endTime" to f.format(Date(start + 7_200_000L))).toRequestBody()) }.dataConvert()
            val d = off(CommonUtil.parseDate(CommonUtil.formatDate(Date(start + 7_200_000L))))
            sessions[d] = (sessions[d] ?: 0) + 1; level[d] = data.second
            events[d] = (events[d] ?: 0) + Regex("9+").findAll(data.first).count()
        }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the data tab") { main.supportFragmentManager.fragments.any { it is TabPagerFragment && it.view != null } }
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.menu_tests
        return main.supportFragmentManager.fragments.first { it is TabPagerFragment } as TabPagerFragment
    }

    private fun expected(from: Int, to: Int) = (from..to).joinToString(" ") { o -> sessions[o]?.let { n -> List(n) { "$o*" }.joinToString(" ") } ?: "$o" }
    private fun ViewByDayFragment.days() =
        adapter.wrappers.joinToString(" ") { "${off(it.data.day)}" + if (it.type == DailyDataType.TYPE_NORMAL) "*" else "" }
    private fun ViewByDayFragment.selected() = requireView().findViewById<DayHorizontalSelector>(R.id.daySelector).currentDate!!
        .let { off(CommonUtil.parseDate("%d-%02d-%02d".format(it.realYear, it.realMonth, it.realDay))) }
    private fun ViewByDayFragment.shows(id: Int) = requireView().findViewById<View>(id).visibility == View.VISIBLE
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun touch(v: View, y: Float, vararg xs: Float) = xs.forEachIndexed { i, x ->
        val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == xs.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
    }

    /** Waits for the week from day [monday]: its range, a bar per day coloured by its grade, its events. */
    private fun checkWeek(wv: View, monday: Int) {
        val weeks = wv.findViewById<WeekDataViewPager>(R.id.weekDataViewPager)
        val f = SimpleDateFormat("MM月dd日")
        waitFor("week $monday") { weeks.fillData[weeks.currentItem] != null &&
            text(wv, R.id.currentWeekNameTv).let { it.contains(f.format(day(monday))) && it.contains(f.format(day(monday + 6))) } }
        val colours = mapOf('g' to "#00C3A1", 'f' to "#FF9D1D", 'p' to "#FF5B5B")
        assertEquals((0..6).map { Color.parseColor(colours[level[monday + it]] ?: "#F0F0F0") }, weeks.fillData[weeks.currentItem]!!.map { it.fillColor })
        assertEquals((0..6).sumOf { events[monday + it] ?: 0 }.toString(), text(wv, R.id.totalTimesTv))
    }

    /** The month on screen, once the pager has come to rest (computeScroll: what each drawn frame does). */
    private fun monthView(calendar: CalendarView) = calendar.monthViewPager.let { p ->
        p.computeScroll(); (0 until p.childCount).map { p.getChildAt(it) }.firstOrNull { it.left == p.scrollX && it.width > 0 } }

    /** Waits for each day of day [o]'s month to be marked by its grade (circle colours as drawn), then taps day [o]. */
    private fun tapInMonth(calendar: CalendarView, o: Int) {
        val c = Calendar.getInstance().apply { time = day(o) }
        val dom = c.get(Calendar.DATE)
        val first = Calendar.getInstance().apply { time = day(o + 1 - dom) }.get(Calendar.DAY_OF_WEEK) - 1
        val ids = mapOf('g' to R.color.hopeGreen, 'f' to R.color.cautionOrange, 'p' to R.color.despairRed)
        val month = (1..c.getActualMaximum(Calendar.DATE)).associateWith {
            ContextCompat.getColor(calendar.context, ids[level[o + it - dom]] ?: R.color.disableColor) }
        val drawn = HashMap<Int, Int>()
        waitFor("the marks of $o") {
            val v = monthView(calendar) ?: return@waitFor false
            drawn.clear()
            v.draw(object : Canvas() {
                override fun drawCircle(cx: Float, cy: Float, r: Float, p: Paint) {
                    drawn[(cy.toInt() + 16) / (v.height / 6) * 7 + cx.toInt() / (v.width / 7) + 1 - first] = p.color }
            })
            drawn == month
        }
        val v = monthView(calendar)!!
        val cell = dom - 1 + first
        touch(v, (cell / 7 + 0.5f) * v.height / 6, (cell % 7 + 0.5f) * v.width / 7, (cell % 7 + 0.5f) * v.width / 7)
    }

    private fun TabPagerFragment.dayPage() = childFragmentManager.fragments.first { it is ViewByDayFragment } as ViewByDayFragment
    private inline fun <reified T> TabPagerFragment.page(i: Int) =
        requireView().findViewById<TabLayout>(R.id.tabLayout).getTabAt(i)!!.select().let { childFragmentManager.fragments.first { it is T }.requireView() }

    @Test
    fun dataTabShowsDaysWeeksAndMonth() {
        val tab = user("13800000021", (0 to 1) to ("09990999" to 'g'), (-3 to 0) to ("00000009" to 'p'),
            (-3 to 3) to ("00000009" to 'p'), (-7 to 1) to ("09990000" to 'f'), (-13 to 1) to ("99999999" to 'g'))
        val dayPage = tab.dayPage()
        val dv = dayPage.requireView()

        // Day view: the last ten days, a chart per recording, today's in the details (score shown once asked for).
        waitFor("today's details") { dayPage.shows(R.id.notScoreLayout) }
        assertEquals(expected(-10, 0), dayPage.days())
        assertEquals(0, dayPage.selected())
        dv.findViewById<View>(R.id.changeToScoreBtn).performClick(); settle(2)
        (dayPage.childFragmentManager.fragments.last() as DialogFragment).requireView().findViewById<View>(R.id.okBtn).performClick()
        waitFor("today's score") { dayPage.shows(R.id.scoreLayout) && text(dv, R.id.cardHealthValueTv) == "100" }
        assertEquals("2", text(dv, R.id.totalTimesTv))

        // Dragging past the first day loads earlier days (down to the first with data) and shows the day before, empty.
        val rv = dv.findViewById<RecyclerView>(R.id.dayDataListRv)
        val refresh = dv.findViewById<View>(R.id.refreshLayout)
        rv.scrollToPosition(0); settle()
        touch(refresh, 100f, 10f, 60f, 300f, 600f, 900f)
        waitFor("earlier days") { dayPage.days() == expected(-13, 0) }
        settle()
        assertEquals(-11, dayPage.selected())
        assertEquals(false, dayPage.shows(R.id.scoreLayout) || dayPage.shows(R.id.notScoreLayout))

        // Picking the first day in the selector, then dragging past the last day loads the later ones.
        val picker = dv.findViewById<RecyclerView>(R.id.dayRv)
        picker.scrollToPosition(0); settle()
        picker.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitFor("the first day") { dayPage.days() == expected(-13, -3) && dayPage.shows(R.id.notScoreLayout) }
        rv.scrollToPosition(rv.adapter!!.itemCount - 1); settle()
        touch(refresh, 100f, 310f, 260f, 0f, -300f, -600f)
        waitFor("later days") { dayPage.days() == expected(-13, 0) }
        settle()
        assertEquals(-2, dayPage.selected())
        assertEquals(false, dayPage.shows(R.id.scoreLayout) || dayPage.shows(R.id.notScoreLayout))

        // Week view: this week, then the week before.
        val wv = tab.page<WeekDataFragment>(1)
        val monday = mondayOf(0)
        checkWeek(wv, monday)
        wv.findViewById<View>(R.id.lastWeekBtn).performClick()
        checkWeek(wv, monday - 7)

        // Month view: tapping today shows it in the day view.
        tapInMonth(tab.page<ViewByMonthFragment>(2).findViewById(R.id.calendarView), 0)
        waitFor("today again") { dayPage.days() == expected(-10, 0) && dayPage.selected() == 0 && dayPage.shows(R.id.scoreLayout) }
        assertEquals(0, tab.requireView().findViewById<ViewPager>(R.id.contentVp).currentItem)
    }

    @Test
    fun weeksAndMonthsPageBackToTheFirstRecording() {
        val tab = user("13800000022", (-40 to 1) to ("99999999" to 'g'))
        val wv = tab.page<WeekDataFragment>(1)
        val back = wv.findViewById<View>(R.id.lastWeekBtn)
        var n = 0
        while (back.isEnabled) { back.performClick(); n++ }
        assertEquals((mondayOf(0) - mondayOf(-40)) / 7, n)
        checkWeek(wv, mondayOf(-40))

        val mv = tab.page<ViewByMonthFragment>(2)
        val months = Calendar.getInstance().let { c -> c.time = day(-40); val m = c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH)
            c.time = today; c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH) - m }
        n = 0
        while (mv.findViewById<View>(R.id.lastMonthBtn).isEnabled) { mv.findViewById<View>(R.id.lastMonthBtn).performClick(); n++ }
        assertEquals(months, n)
        tapInMonth(mv.findViewById(R.id.calendarView), -40)
        val dayPage = tab.dayPage()
        waitFor("the first recording") { dayPage.days() == expected(-40, -30) && dayPage.selected() == -40 && dayPage.shows(R.id.notScoreLayout) }
    }
}
