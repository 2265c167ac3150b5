package com.mitezo.pantieskt.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.haibin.calendarview.CalendarView
import com.haibin.calendarview.MonthView
import com.mitezo.pantieskt.beans.DailyDataType
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.ui.fragments.TabPagerFragment
import com.mitezo.pantieskt.ui.fragments.ViewByDayFragment
import com.mitezo.pantieskt.ui.fragments.WeekDataFragment
import com.mitezo.pantieskt.ui.widget.DayHorizontalSelector
import com.mitezo.pantieskt.ui.widget.chart.WeekDataViewPager
import com.mitezo.pantieskt.util.CommonUtil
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/** The data tab with several nights uploaded to the stand-in server as the app uploads them. */
@RunWith(RobolectricTestRunner::class)
class DataTabTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() { StubServer.start(); System.setProperty("api.base_url", StubServer.baseUrl) }

        @AfterClass @JvmStatic
        fun stopServer() = StubServer.stop()
    }

    private val today = CommonUtil.parseToday()
    private fun day(offset: Int): Date = Calendar.getInstance().run { time = today; add(Calendar.DAY_OF_MONTH, offset); time }
    private fun at(offset: Int, hour: Int) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(day(offset).time + hour * 3600_000L)

    private fun upload(from: String, to: String, hex: String) = runBlocking {
        val api = NetManager.restApi
        val id = api.addStartReportDate(mapOf("macAddress" to "AA:BB:CC:DD:EE:FF", "operationType" to 0, "startTime" to from)
            .toRequestBody()).dataConvert().startTimeId!!
        api.addReportData(mapOf("firmwareVersion" to "1", "hardwareVersion" to "1", "startTimeId" to id,
            "bodyDataStr" to hex, "endTime" to to).toRequestBody()).dataConvert()
        id
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle()
        }
        repeat(40) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun dataTabShowsDaysWeeksAndMonth() {
        val events = "00000000".repeat(2) + "00000900".repeat(4) + "00000000".repeat(2)
        runBlocking {
            NetManager.restApi.getAuthCode("13800000001")
            val login = NetManager.restApi.login(mapOf("telephone" to "13800000001",
                "authCode" to StubServer.lastSmsCode("13800000001")).toRequestBody()).dataConvert()
            NetManager.saveToken(login.token, login.refreshToken)
        }
        val lastNight = upload(at(-1, 22), at(0, 5), events)        // today, scored below
        upload(at(-3, 0), at(-3, 2), events); upload(at(-3, 3), at(-3, 5), events)   // two sessions on one day
        upload(at(-14, 22), at(-13, 5), events)                      // before the first ten days
        runBlocking {
            NetManager.restApi.showScore(mapOf("taskId" to lastNight).toRequestBody()).dataConvert()
            UserStore.setUserInfo(NetManager.restApi.getUserInfo().dataConvert())
        }

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val tab = TabPagerFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, tab).commitNow()
        val pages = tab.childFragmentManager.fragments
        val dayPage = pages.filterIsInstance<ViewByDayFragment>().single()
        val dv = dayPage.requireView()
        val selector = dv.findViewById<DayHorizontalSelector>(R.id.daySelector)
        fun shown(id: Int) = dv.findViewById<View>(id).visibility == View.VISIBLE
        fun onDay(d: Date) = selector.currentDate!!.let { it.realDay == Calendar.getInstance().apply { time = d }.get(Calendar.DAY_OF_MONTH) }

        // Day view: the last ten days and today, a chart per session, today's scored session in the details.
        waitFor("day data") { dayPage.adapter.wrappers.isNotEmpty() && shown(R.id.scoreLayout) }
        val wrappers = dayPage.adapter.wrappers
        assertEquals(day(-10), wrappers.first().data.day)
        assertEquals(12, wrappers.size)
        assertEquals(listOf(0, 1), wrappers.filter { it.data.day == day(-3) }.map { it.data.order })
        assertEquals(DailyDataType.TYPE_EMPTY, wrappers.single { it.data.day == day(-1) }.type)
        assertTrue(onDay(today))
        assertEquals("1", dv.findViewById<TextView>(R.id.totalTimesTv).text.toString())
        assertEquals("100", dv.findViewById<TextView>(R.id.cardHealthValueTv).text.toString())

        // Paging to earlier days: a drag past the first chart loads ten more and shows the day before, empty.
        val rv = dv.findViewById<RecyclerView>(R.id.dayDataListRv)
        rv.scrollToPosition(0); shadowOf(Looper.getMainLooper()).idle()
        val refresh = dv.findViewById<View>(R.id.refreshLayout)
        touch(refresh, MotionEvent.ACTION_DOWN, 10f, 100f)
        for (x in 60..900 step 60) touch(refresh, MotionEvent.ACTION_MOVE, x.toFloat(), 100f)
        touch(refresh, MotionEvent.ACTION_UP, 900f, 100f)
        waitFor("earlier days") { dayPage.adapter.wrappers.first().data.day == day(-20) }
        assertTrue(dayPage.adapter.wrappers.any { it.data.day == day(-13) && it.type == DailyDataType.TYPE_NORMAL })
        assertTrue(onDay(day(-11)))

        // Week view: this week's range, a coloured bar per day (today's good night green).
        val week = pages.filterIsInstance<WeekDataFragment>().single().requireView()
        val pager = week.findViewById<WeekDataViewPager>(R.id.weekDataViewPager)
        waitFor("week data") { pager.fillData[pager.currentItem] != null }
        val fmt = SimpleDateFormat("MM月dd日")
        assertTrue(week.findViewById<TextView>(R.id.currentWeekNameTv).text.contains(fmt.format(pager.curWeekEndDate)))
        val bars = pager.fillData[pager.currentItem]!!
        assertEquals(7, bars.size)
        val todayIndex = ((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7)
        assertEquals(0xFF00C3A1.toInt(), bars[todayIndex].fillColor)

        // Month view: today is marked; tapping it jumps the day view back to today.
        val calendarView = pages.last().requireView().findViewById<CalendarView>(R.id.calendarView)
        val monthView = (0 until calendarView.monthViewPager.childCount).map { calendarView.monthViewPager.getChildAt(it) }
            .filterIsInstance<MonthView>().first { it.left == calendarView.monthViewPager.scrollX }
        monthView.draw(Canvas(Bitmap.createBitmap(monthView.width, monthView.height, Bitmap.Config.ARGB_8888)))
        val cal = Calendar.getInstance()
        val cell = cal.get(Calendar.DAY_OF_MONTH) - 1 + cal.apply { set(Calendar.DAY_OF_MONTH, 1) }.get(Calendar.DAY_OF_WEEK) - 1
        val w = monthView.width / 7f; val h = monthView.height / 6f
        touch(monthView, MotionEvent.ACTION_DOWN, (cell % 7 + 0.5f) * w, (cell / 7 + 0.5f) * h)
        touch(monthView, MotionEvent.ACTION_UP, (cell % 7 + 0.5f) * w, (cell / 7 + 0.5f) * h)
        waitFor("jump to today") { onDay(today) && shown(R.id.scoreLayout) }
        assertEquals(0, (tab.requireView().findViewById<View>(R.id.contentVp) as androidx.viewpager.widget.ViewPager).currentItem)
    }
}
