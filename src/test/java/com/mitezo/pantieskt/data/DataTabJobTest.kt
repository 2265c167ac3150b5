/*
 * Drives the data tab from login to the month view over recordings posted to the server. user()
 * logs a fresh phone number in, posts each two-hour recording through RestApi, and fills the
 * grade, count and events maps by day offset from today. It then opens MainActivity on the tests
 * tab. Each test reads the day, week and month pages and compares what they show with strings and
 * colours built from those maps, so the maps must be complete before any check runs. Every wait
 * advances the paused main looper in 16 ms frames between short real sleeps, and polls until the
 * expected value appears or 15 seconds pass.
 */
package com.mitezo.pantieskt.data

import android.graphics.*
import android.os.Looper
import android.os.SystemClock
import android.view.*
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.WithStubServer
import com.mitezo.pantieskt.beans.*
import com.mitezo.pantieskt.net.*
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.fragments.*
import com.mitezo.pantieskt.ui.widget.DayHorizontalSelector
import com.mitezo.pantieskt.ui.widget.chart.WeekDataViewPager
import com.mitezo.pantieskt.util.*
import com.quadalio.sssupersense.R
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.*

/** The data tab (day, week, month views) over recordings uploaded to the stand-in server as the app uploads them. */
@RunWith(RobolectricTestRunner::class)
class DataTabJobTest : WithStubServer() {

    private val looper = shadowOf(Looper.getMainLooper())
    private val today = CommonUtil.parseToday()
    // All three maps are keyed by day offset from today and filled only by user(). A later
    // recording on the same day overwrites that day's grade.
    private val grade = HashMap<Int, Char>()      // by day offset: 'g'ood, 'f'air, 'p'oor
    // Number of recordings per day; a day absent here is one that has no recording at all.
    private val count = HashMap<Int, Int>()
    // Events per day, counted as runs of consecutive '9' readings.
    private val events = HashMap<Int, Int>()
    // A calendar set to today shifted by o days; o may be negative.
    private fun cal(o: Int) = Calendar.getInstance().apply { time = today; add(Calendar.DATE, o) }
    // Offset of the Monday that starts day o's week. DAY_OF_WEEK runs Sunday=1 to Saturday=7, so
    // (dow + 5) % 7 is the number of days since Monday. Example: for a Wednesday (4), (4 + 5) % 7
    // = 2, so mondayOf(0) = -2; a Sunday (1) gives 6.
    private fun mondayOf(o: Int) = o - (cal(o).get(Calendar.DAY_OF_WEEK) + 5) % 7
    // Whole days between d and today: 864e5 is the number of milliseconds in a day, and rounding
    // absorbs an hour gained or lost across a daylight-saving change.
    private fun off(d: Date) = Math.round((d.time - today.time) / 864e5).toInt()
    // Runs one suspending RestApi call to completion on the calling thread.
    private fun <T> api(call: suspend RestApi.() -> T) = runBlocking { NetManager.restApi.call() }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    // Each round sleeps 10 ms of real time so background work can progress, then runs one 16 ms
    // frame of the main looper.
    private fun settle(n: Int = 20) = repeat(n) { Thread.sleep(10); looper.idleFor(Duration.ofMillis(16)) }
    // Polls until actual() equals expect or 15 real seconds pass. The final assertEquals makes a
    // timeout fail with both values shown.
    private fun waitFor(expect: Any, actual: () -> Any?) {
        val end = System.currentTimeMillis() + 15_000
        while (actual() != expect && System.currentTimeMillis() < end) settle(1)
        assertEquals(expect, actual())
    }

    /** A new user with 2-hour recordings "dayOffset@hour:readings:grade" (reading '9' an event), on the data tab. */
    private fun user(phone: String, vararg nights: String): TabPagerFragment {
        // Cleared so nothing left by the previous user survives into this login.
        UserStore.clear()
        api { getAuthCode(phone) }
        // Logs in with the SMS code the server recorded for this phone. dataConvert throws a
        // BusinessException unless the reply code is 200.
        val r = api { login(mapOf("telephone" to phone, "authCode" to StubServer.lastSmsCode(phone)).toRequestBody()) }.dataConvert()
        NetManager.saveToken(r.token, r.refreshToken)
        val f = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // Each spec splits on '@' and ':'. For example "-3@3:00000009:p" becomes offset "-3", hour
        // "3", readings "00000009" and grade "p".
        for ((o, hour, readings, g) in nights.map { it.split('@', ':') }) {
            // The recording starts at day o's calendar time plus the given number of hours.
            val start = cal(o.toInt()).timeInMillis + hour.toLong() * 3_600_000
            // The startTimeId returned here ties the reading data posted next to this recording.
            val id = api { addStartReportDate(mapOf("macAddress" to "C0:FF:EE:00:00:21", "operationType" to 0, "startTime" to f.format(start))
                .toRequestBody()) }.dataConvert().startTimeId
            // Each recording ends exactly two hours (7,200,000 ms) after it starts. Each reading
            // character expands to one eight-character group, with '0' and '9' mapping to
            // different groups.
            api { addReportData(mapOf("startTimeId" to id, "endTime" to f.format(start + 7_200_000),
                "bodyDataStr" to readings.replace("0", "00000000").replace("9", "00000900")).toRequestBody()) }.dataConvert()
            val d = o.toInt()
            // Events are counted as runs, not characters: "09990999" gives 2 and "99999999" gives
            // 1.
            grade[d] = g[0]; count[d] = (count[d] ?: 0) + 1; events[d] = (events[d] ?: 0) + Regex("9+").findAll(readings).count()
        }
        val main = launch(MainActivity::class.java)
        // The tab fragment is only usable once its view exists, so the test waits for that before
        // switching tabs.
        waitFor(true) { main.supportFragmentManager.fragments.any { it is TabPagerFragment && it.view != null } }
        main.findViewById<BottomNavigationView>(R.id.bottomNavView).selectedItemId = R.id.menu_tests
        // Returns the TabPagerFragment found among the activity's fragments.
        return main.supportFragmentManager.fragments.first { it is TabPagerFragment } as TabPagerFragment
    }

    // The day page is a child fragment of the tab pager, not of the activity.
    private fun TabPagerFragment.dayPage() = childFragmentManager.fragments.first { it is ViewByDayFragment } as ViewByDayFragment
    // Selects tab i, then returns the view of the first child fragment of type T. requireView
    // throws if that page's view has not been created.
    private inline fun <reified T> TabPagerFragment.page(i: Int) = requireView().findViewById<TabLayout>(R.id.tabLayout)
        .getTabAt(i)!!.select().let { childFragmentManager.fragments.first { it is T }.requireView() }

    /** Days from..to as the day view lists them: "-3*" a recording's chart, "-2" an empty day. */
    private fun expected(from: Int, to: Int) = (from..to).joinToString(" ") { o -> List(count[o] ?: 1) { if (o in count) "$o*" else "$o" }.joinToString(" ") }

    /** The day view: its days, "@" the selected day, and the details shown. */
    private fun ViewByDayFragment.state(): String {
        val v = requireView()
        // Offset of the date selected in the day selector, built from its real year, month and
        // day. It prints as "@null" when no date is selected.
        val d = v.findViewById<DayHorizontalSelector>(R.id.daySelector).currentDate?.run { off(CommonUtil.parseDate("$realYear-$realMonth-$realDay")) }
        // A list entry gets '*' only when its type is TYPE_NORMAL. The when compares View.VISIBLE
        // with each layout's visibility in order, so if both layouts are visible, "score" wins.
        return adapter.wrappers.joinToString(" ") { "${off(it.data.day)}" + if (it.type == DailyDataType.TYPE_NORMAL) "*" else "" } + " @$d" + when (View.VISIBLE) {
                v.findViewById<View>(R.id.scoreLayout).visibility -> " score"
                v.findViewById<View>(R.id.notScoreLayout).visibility -> " notScored"
                else -> "" }
    }

    /** A finger down at the first x, moved through the others, up at the last. */
    private fun touch(v: View, y: Float, vararg xs: Float) = xs.forEachIndexed { i, x ->
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), if (i == 0) 0 else if (i == xs.size - 1) 1 else 2, x, y, 0)) }

    /** Waits for the week from day [m]: its dates in the title, a bar per day coloured by its grade, the week's events. */
    private fun checkWeek(wv: View, m: Int) {
        val pager = wv.findViewById<WeekDataViewPager>(R.id.weekDataViewPager)
        val f = SimpleDateFormat("MM月dd日")
        val colours = mapOf('g' to "#00C3A1", 'f' to "#FF9D1D", 'p' to "#FF5B5B")
        // The expected value is a triple: the first and last dates of the week in the title, seven
        // bar colours by grade (days without a grade expect #F0F0F0), and the week's total events
        // as text.
        waitFor(listOf("${f.format(cal(m).time)} ${f.format(cal(m + 6).time)}", (0..6).map { Color.parseColor(colours[grade[m + it]] ?: "#F0F0F0") },
            "${(0..6).sumOf { events[m + it] ?: 0 }}")) {
            // Picks every month-day date out of the title text and reads the fill colours of the
            // bars on the pager's current page.
            listOf(Regex("\\d+月\\d+日").findAll(text(wv, R.id.currentWeekNameTv)).joinToString(" ") { it.value },
                pager.fillData[pager.currentItem]?.map { it.fillColor }, text(wv, R.id.totalTimesTv)) }
    }

    /** Waits for every day of day [o]'s month to be marked by its grade (the circles drawn), then taps day [o]. */
    private fun tapInMonth(mv: View, o: Int) {
        val pager = mv.findViewById<CalendarView>(R.id.calendarView).monthViewPager
        // Day of the month of day o.
        val dom = cal(o).get(Calendar.DATE)
        // Column of the month's first day, with Sunday as 0. o + 1 - dom is the offset of that
        // first day.
        val first = cal(o + 1 - dom).get(Calendar.DAY_OF_WEEK) - 1
        val ids = mapOf('g' to R.color.hopeGreen, 'f' to R.color.cautionOrange, 'p' to R.color.despairRed)
        var month: View? = null
        // Expects one circle colour for every day of the month, taken from that day's grade, or
        // disableColor if the day has none.
        waitFor((1..cal(o).getActualMaximum(Calendar.DATE)).associateWith { ContextCompat.getColor(mv.context, ids[grade[o + it - dom]] ?: R.color.disableColor) }) {
            // Pushes a running scroll forward; without it, scrollX would not move between polls.
            pager.computeScroll() // as each frame does, until the pager rests
            // The month page being shown is the child whose left edge equals the pager's scrollX.
            month = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.left == pager.scrollX && it.width > 0 }
            HashMap<Int, Int>().also { drawn ->
                month?.draw(object : Canvas() {
                    // Maps each circle's centre to a day of the month: row = (y + 16) / (height /
                    // 6), column = x / (width / 7), day = row * 7 + column + 1 - first. Example:
                    // with first = 3, a circle in row 0, column 3 is day 1.
                    override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { drawn[(y.toInt() + 16) / (month!!.height / 6) * 7 + x.toInt() / (month!!.width / 7) + 1 - first] = p.color }
                })
            }
        }
        // Grid cell of day o, counted from the top-left cell.
        val cell = dom - 1 + first
        // Touches the centre of that cell. Passing the same x twice sends a down and then an up
        // with no move.
        month!!.let { touch(it, (cell / 7 + 0.5f) * it.height / 6, (cell % 7 + 0.5f) * it.width / 7, (cell % 7 + 0.5f) * it.width / 7) }
    }

    @Test
    fun dataTabShowsDaysWeeksAndMonth() {
        // One recording today with two events, two poor ones three days back, a fair one at -7 and
        // a good one at -13.
        val tab = user("13800000021", "0@1:09990999:g", "-3@0:00000009:p", "-3@3:00000009:p", "-7@1:09990000:f", "-13@1:99999999:g")
        val page = tab.dayPage()
        val v = page.requireView()
        // Day view: the last ten days, a chart per recording, today's in the details (scored when asked).
        waitFor(expected(-10, 0) + " @0 notScored") { page.state() }
        // This button opens a confirm dialog. It is the newest child fragment, and its OK button
        // switches the details to the scored view.
        v.click(R.id.changeToScoreBtn); settle(2)
        (page.childFragmentManager.fragments.last() as DialogFragment).requireView().click(R.id.okBtn)
        // The expected event total of 2 matches the two runs of '9' in today's readings.
        waitFor(expected(-10, 0) + " @0 score 100 2") { page.state() + " " + text(v, R.id.cardHealthValueTv) + " " + text(v, R.id.totalTimesTv) }
        // Dragging past the first day loads earlier days (down to the first with data) and shows the day before: empty.
        val rv = v.findViewById<RecyclerView>(R.id.dayDataListRv)
        val refresh = v.findViewById<View>(R.id.refreshLayout)
        rv.scrollToPosition(0); settle()
        // touch sends the first x as ACTION_DOWN (0), the middle ones as ACTION_MOVE (2) and the
        // last as ACTION_UP (1). Here the finger moves right from the list's first day, pulling it
        // past its start.
        touch(refresh, 100f, 10f, 60f, 300f, 600f, 900f)
        waitFor(expected(-13, 0) + " @-11") { page.state() }
        // Picking the first day in the selector, then dragging past the last day loads later days.
        val picker = v.findViewById<RecyclerView>(R.id.dayRv)
        picker.scrollToPosition(0); settle()
        picker.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Choosing -13 changes which days the list holds: it now runs from -13 to -3.
        waitFor(expected(-13, -3) + " @-13 notScored") { page.state() }
        rv.scrollToPosition(rv.adapter!!.itemCount - 1); settle()
        // The reverse gesture: the finger moves left past the last loaded day.
        touch(refresh, 100f, 310f, 260f, 0f, -300f, -600f)
        waitFor(expected(-13, 0) + " @-2") { page.state() }
        // Week view: this week, then the week before.
        val wv = tab.page<WeekDataFragment>(1)
        checkWeek(wv, mondayOf(0))
        wv.click(R.id.lastWeekBtn)
        checkWeek(wv, mondayOf(0) - 7)
        // Month view: tapping today shows it in the day view.
        tapInMonth(tab.page<ViewByMonthFragment>(2), 0)
        // After the tap in the month view, the tab pager must be back on page 0 (the day view),
        // with today selected and scored.
        waitFor(expected(-10, 0) + " @0 score 0") { page.state() + " " + tab.requireView().findViewById<ViewPager>(R.id.contentVp).currentItem }
    }

    @Test
    fun weeksAndMonthsPageBackToTheFirstRecording() {
        // Two recordings seven days apart, far enough back to need more than one page of weeks and
        // months.
        val tab = user("13800000022", "-40@1:99999999:g", "-33@1:00000009:p")
        // Clicks the button while it stays enabled and returns the number of clicks. The sequence
        // ends when takeIf yields null because the button is disabled.
        fun pageBack(v: View, id: Int) = generateSequence { v.findViewById<View>(id).takeIf { it.isEnabled }?.performClick() }.count()
        // Counts months as year * 12 + month, so a difference between two values is the number of
        // month boundaries between the two days.
        fun month(o: Int) = cal(o).run { get(Calendar.YEAR) * 12 + get(Calendar.MONTH) }
        val wv = tab.page<WeekDataFragment>(1)
        // The back button must stop, disabled, at the week of the first recording: one click per
        // week between that week and this one.
        assertEquals((mondayOf(0) - mondayOf(-40)) / 7, pageBack(wv, R.id.lastWeekBtn))
        checkWeek(wv, mondayOf(-40))
        // The week's summary reads its level as the month's does: a good week green, a poor one red, each with its tip.
        fun summary() = wv.findViewById<TextView>(R.id.cardHealthValueTv).currentTextColor to text(wv, R.id.healthSummaryTv).replace(Regex("\\d+%"), "N%")
        // Percentages have been replaced with N% by summary(), so only the wording and the colour
        // are checked.
        assertEquals(ContextCompat.getColor(wv.context, R.color.hopeGreen) to "本周状态：良好 优于 N% 的同龄用户，请继续保持。", summary())
        wv.click(R.id.nextWeekBtn)
        checkWeek(wv, mondayOf(-33))
        assertEquals(ContextCompat.getColor(wv.context, R.color.despairRed) to "本周状态：异常 本周状态较差，建议多加关注。", summary())
        val mv = tab.page<ViewByMonthFragment>(2)
        // The month view likewise pages back one month at a time to the month of the first
        // recording.
        assertEquals(month(0) - month(-40), pageBack(mv, R.id.lastMonthBtn))
        tapInMonth(mv, -40)
        // Tapping -40 in the month view loads the day view from that day onward, with -40
        // selected.
        waitFor(expected(-40, -30) + " @-40 notScored") { tab.dayPage().state() }
    }
}
