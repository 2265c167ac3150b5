/*
 * Pages through weeks, one page per Monday-to-Sunday range, from a start date up to the week
 * holding today. buildWeekRanges produces the ranges oldest first, and page position n always maps
 * to weekRanges[n]. Callers put per-page values into fillData and call refreshPages, which
 * rebuilds every page because getItemPosition reports POSITION_NONE. Selecting a page updates
 * curWeekStartDate and curWeekEndDate and then calls onWeekChangeListener. setStartDate can
 * replace the ranges once.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.mitezo.pantieskt.beans.WeekViewData
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import java.util.Calendar
import java.util.Date
import java.util.LinkedHashMap

class WeekDataViewPager: ViewPager {

    companion object {
        private const val TAG = "WeekDataViewPager"
    }

    /**
     * Holds the range of the selected page and starts as the newest week.
     */
    lateinit var curWeekStartDate: Date
    lateinit var curWeekEndDate : Date
    /**
     * Set by the first setStartDate call so that later calls are ignored.
     */
    private var startDateSet = false

    var onWeekChangeListener: ((startDate: Date, endDate: Date) -> Unit)? = null

    private var weekRanges: List<Array<Date>> = ArrayList()

    /**
     * Keyed by page position; only arrays of exactly seven values draw a chart, and other pages
     * show the empty view.
     */
    var fillData: MutableMap<Int, Array<WeekViewData>> = LinkedHashMap()

    var itemCount = 0

    /**
     * Order matters: the adapter must exist before currentItem can jump to the last page, and the
     * listener is added afterwards so that first jump sends no callback.
     */
    constructor(context: Context) : super(context) {
        var cal = Calendar.getInstance()
        // set start date
        cal.set(2020, 0, 1)
        weekRanges = buildWeekRanges(cal.time, Date())
        itemCount = weekRanges.size
        SuperSenseLogger.debug(TAG, "week count: $itemCount")
        adapter = WeekPagerAdapter()
        currentItem = itemCount - 1
        curWeekStartDate = weekRanges[itemCount - 1][0]
        curWeekEndDate = weekRanges[itemCount - 1][1]
        addOnPageChangeListener(PageChangeListener())
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        var cal = Calendar.getInstance()
        // set start date
        cal.set(2020, 0, 1)
        weekRanges = buildWeekRanges(cal.time, Date())
        itemCount = weekRanges.size
        SuperSenseLogger.debug(TAG, "week count: $itemCount")
        adapter = WeekPagerAdapter()
        currentItem = itemCount - 1
        curWeekStartDate = weekRanges[itemCount - 1][0]
        curWeekEndDate = weekRanges[itemCount - 1][1]
        addOnPageChangeListener(PageChangeListener())
    }

    private fun buildWeekRanges(startDate: Date, endDate: Date): List<Array<Date>> {
        var startCal = Calendar.getInstance()
        startCal.time = startDate
        var endCal = Calendar.getInstance()
        endCal.time = endDate
        // getWeekCountBetweenBothCalendar gets both dates as year, 1-based month and day, plus Monday. Its result is the
        // number of ranges built.
        var weekCount = com.haibin.calendarview.CalendarUtil.getWeekCountBetweenBothCalendar(
            startCal[Calendar.YEAR],
            startCal[Calendar.MONTH] + 1,
            startCal[Calendar.DATE],
            endCal[Calendar.YEAR],
            endCal[Calendar.MONTH] + 1,
            endCal[Calendar.DATE],
            Calendar.MONDAY
        )
        var weekRanges = ArrayList<Array<Date>>()

        // Walks backwards from endDate one week at a time; setting DAY_OF_WEEK to Monday snaps to
        // that week's Monday, and every date keeps the time of day from endDate.
        var cal = Calendar.getInstance()
        cal.firstDayOfWeek = Calendar.MONDAY

        cal.time = endDate

        for (i in 0 until weekCount) {
            cal.set(
                Calendar.DAY_OF_WEEK, cal.firstDayOfWeek
            )
            val start = cal.time
            cal.add(
                Calendar.DAY_OF_MONTH, 6
            )
            val end = cal.time
            var weekRange = arrayOf(start, end)
            weekRanges.add(weekRange)
            // Adding 6 and then subtracting 7 lands on the previous Sunday, inside the week
            // before.
            cal.add(
                Calendar.DAY_OF_MONTH, -7
            )
        }

        // The list is built newest first and reversed so that the oldest week is page 0 and the
        // current week is the last page.
        weekRanges.reverse()
        return weekRanges
    }

    fun refreshPages() {
        // Since getItemPosition returns POSITION_NONE, this destroys and rebuilds every live page
        // so that each re-reads fillData.
        adapter?.notifyDataSetChanged()
    }

    fun nextPage(smoothScroll: Boolean) {
        // Stays on the last page; previousPage likewise stops at page 0.
        if (currentItem != itemCount - 1) {
            setCurrentItem(currentItem + 1, smoothScroll)
        }
    }

    fun previousPage(smoothScroll: Boolean) {
        if (currentItem != 0) {
            setCurrentItem(currentItem - 1, smoothScroll)
        }
    }

    fun setStartDate(startDate: Date) {
        if (startDateSet) {
            return
        }

        weekRanges = buildWeekRanges(startDate, Date())
        itemCount = weekRanges.size
        curWeekStartDate = weekRanges[itemCount - 1][0]
        curWeekEndDate = weekRanges[itemCount - 1][1]
        // The adapter is notified before currentItem is set so that ViewPager sees the new page
        // count before jumping to the last page.
        adapter?.notifyDataSetChanged()
        currentItem = itemCount - 1
        startDateSet = true
    }

    inner class WeekPagerAdapter : PagerAdapter() {
        override fun destroyItem(
            container: ViewGroup,
            position: Int,
            `object`: Any
        ) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int {
            return itemCount
        }

        override fun instantiateItem(
            container: ViewGroup,
            position: Int
        ): Any {
            val rootView = LayoutInflater.from(context).inflate(
                R.layout.m_chart_viewpager, container, false
            )
            val dataRoot = rootView.findViewById<ViewGroup>(R.id.data_root)

            val emptyRoot = rootView.findViewById<ViewGroup>(R.id.empty_view)

            val fillData = fillData[position]
            // A missing, empty or non-seven-sized array falls back to the empty view.
            if (fillData == null || fillData.isEmpty()) {
                dataRoot.visibility = View.GONE
                emptyRoot.visibility = View.VISIBLE
            } else if (fillData.size == 7) {
                dataRoot.visibility = View.VISIBLE
                emptyRoot.visibility = View.GONE

                val weekChart: WeekDataChart = rootView.findViewById(R.id.chart)
                weekChart.setWeekData(fillData)
                weekChart.notifyDataSetChanged()
            } else {
                dataRoot.visibility = View.GONE
                emptyRoot.visibility = View.VISIBLE
            }

            container.addView(rootView)
            return rootView
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getItemPosition(`object`: Any): Int {
            // 更新adapter时不缓存
            return POSITION_NONE
        }
    }

    inner class PageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Updates the stored range before calling the listener, so a listener that reads
            // curWeekStartDate sees the new week.
            val weekRange = weekRanges[position]
            curWeekStartDate = weekRange[0]
            curWeekEndDate = weekRange[1]

            onWeekChangeListener?.apply {
                this.invoke(weekRange[0], weekRange[1])
            }
        }

        override fun onPageScrollStateChanged(state: Int) {

        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }
    }
}
