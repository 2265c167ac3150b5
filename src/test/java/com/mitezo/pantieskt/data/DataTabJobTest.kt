package com.mitezo.pantieskt.data

import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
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
    private val sessions = HashMap<Int, Int>()     // day offset -> recordings
    private fun day(o: Int): Date = Calendar.getInstance().run { time = today; add(Calendar.DATE, o); time }
    private fun off(d: Date) = Math.round((d.time - today.time) / 86_400_000.0).toInt()
    private fun <T> api(call: suspend RestApi.() -> T) = runBlocking { NetManager.restApi.call() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(10); looper.idleFor(Duration.ofMillis(16)) }
    }

    private fun settle() = repeat(20) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(16)) }

    private fun login(phone: String) {
        UserStore.clear()
        api { getAuthCode(phone) }
        val r = api { login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()) }.dataConvert()
        NetManager.saveToken(r.token, r.refreshToken)
    }

    /** A recording from [o]'s day at [from] h for 2 h (7 h from 22 h), a reading per char: '9' an event reading. */
    private fun night(o: Int, from: Int, readings: String, grade: Char) {
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val start = day(o).time + from * 3_600_000L
        val id = api { addStartReportDate(mapOf("macAddress" to "C0:FF:EE:00:00:21", "operationType" to 0,
            "startTime" to f.format(Date(start))).toRequestBody()) }.dataConvert().startTimeId
        api { addReportData(mapOf("firmwareVersion" to "1.0", "hardwareVersion" to "1.0", "startTimeId" to id, "bodyDataStr" to
            readings.map { if (it == '9') "00000900" else "00000000" }.joinToString(""),
            "endTime" to f.format(Date(start + (if (from == 22) 7 else 2) * 3_600_000L))).toRequestBody()) }.dataConvert()
        val d = if (from == 22) o + 1 else o
        sessions[d] = (sessions[d] ?: 0) + 1; level[d] = grade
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

    private fun monthView(calendar: CalendarView) = calendar.monthViewPager.let { p ->
        (0 until p.childCount).map { p.getChildAt(it) }.single { it.left == p.currentItem * p.width } }

    /** The month on screen, its 1st in cell [first]: day of month -> colour of the circle drawn under it. */
    private fun marks(calendar: CalendarView, first: Int): Map<Int, Int> {
        val month = monthView(calendar)
        val w = month.width / 7; val h = month.height / 6
        val drawn = HashMap<Int, Int>()
        month.draw(object : Canvas() {
            override fun drawCircle(cx: Float, cy: Float, r: Float, p: Paint) { drawn[(cy.toInt() + 16) / h * 7 + cx.toInt() / w + 1 - first] = p.color }
        })
        return drawn
    }

    private fun MainActivity.dataTab(): TabPagerFragment {
        waitFor("the data tab") { supportFragmentManager.fragments.any { it is TabPagerFragment && it.view != null } }
        findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.menu_tests
        return supportFragmentManager.fragments.first { it is TabPagerFragment } as TabPagerFragment
    }

    @Test
    fun dataTabShowsDaysWeeksAndMonth() {
        login("13800000021")
        night(-1, 22, "09990999", 'g'); night(-3, 0, "00000009", 'p'); night(-3, 3, "00000009", 'p')
        night(-7, 1, "09990000", 'f'); night(-13, 1, "99999999", 'g')
        val taskId = api { getDailyBodyData(CommonUtil.formatDate(today)) }.dataConvert().single().id
        api { showScore(mapOf("taskId" to taskId).toRequestBody()) }.dataConvert()
        val tab = Robolectric.buildActivity(MainActivity::class.java).setup().get().dataTab()
        val dayPage = tab.childFragmentManager.fragments.first { it is ViewByDayFragment } as ViewByDayFragment
        val dv = dayPage.requireView()

        // Day view: the last ten days, a chart per recording, today's scored recording in the details.
        waitFor("today's details") { dayPage.shows(R.id.scoreLayout) }
        assertEquals(expected(-10, 0), dayPage.days())
        assertEquals(0, dayPage.selected())
        assertEquals("2", text(dv, R.id.totalTimesTv))
        assertEquals("100", text(dv, R.id.cardHealthValueTv))

        // Dragging past the first day loads the earlier days (down to the first one with data).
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

        // Week view: this week's range, one bar per day coloured by its grade, the week's events; then the week before.
        val tabs = tab.requireView().findViewById<TabLayout>(R.id.tabLayout)
        tabs.getTabAt(1)!!.select()
        val wv = (tab.childFragmentManager.fragments.first { it is WeekDataFragment }).requireView()
        val weeks = wv.findViewById<WeekDataViewPager>(R.id.weekDataViewPager)
        val colours = mapOf('g' to "#00C3A1", 'f' to "#FF9D1D", 'p' to "#FF5B5B")
        var monday = -((Calendar.getInstance().apply { time = today }.get(Calendar.DAY_OF_WEEK) + 5) % 7)
        repeat(2) {
            waitFor("week $monday") { weeks.fillData[weeks.currentItem] != null && text(wv, R.id.currentWeekNameTv).contains(SimpleDateFormat("MM月dd日").format(day(monday))) }
            assertEquals(true, text(wv, R.id.currentWeekNameTv).contains(SimpleDateFormat("MM月dd日").format(day(monday + 6))))
            assertEquals((0..6).map { android.graphics.Color.parseColor(colours[level[monday + it]] ?: "#F0F0F0") },
                weeks.fillData[weeks.currentItem]!!.map { it.fillColor })
            assertEquals((0..6).sumOf { mapOf(0 to 2, -3 to 2, -7 to 1, -13 to 1)[monday + it] ?: 0 }.toString(), text(wv, R.id.totalTimesTv))
            wv.findViewById<View>(R.id.lastWeekBtn).performClick()
            monday -= 7
        }

        // Month view: each day of this month marked by its grade; tapping today shows it in the day view.
        tabs.getTabAt(2)!!.select()
        val calendar = tab.requireView().findViewById<CalendarView>(R.id.calendarView)
        val c = Calendar.getInstance().apply { time = today }
        val first = Calendar.getInstance().apply { time = day(1 - c.get(Calendar.DATE)) }.get(Calendar.DAY_OF_WEEK) - 1
        val ids = mapOf('g' to R.color.hopeGreen, 'f' to R.color.cautionOrange, 'p' to R.color.despairRed)
        val month = (1..c.getActualMaximum(Calendar.DATE)).associateWith {
            ContextCompat.getColor(tab.requireContext(), ids[level[it - c.get(Calendar.DATE)]] ?: R.color.disableColor) }
        waitFor("the month's marks") { marks(calendar, first) == month }
        val cell = c.get(Calendar.DATE) - 1 + first
        val view = monthView(calendar)
        val w = view.width / 7f; val h = view.height / 6f
        touch(view, (cell / 7 + 0.5f) * h, (cell % 7 + 0.5f) * w, (cell % 7 + 0.5f) * w)
        waitFor("today again") { dayPage.days() == expected(-10, 0) && dayPage.selected() == 0 && dayPage.shows(R.id.scoreLayout) }
        assertEquals(0, tab.requireView().findViewById<androidx.viewpager.widget.ViewPager>(R.id.contentVp).currentItem)
    }
}
