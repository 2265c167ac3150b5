/*
 * Shows a month calendar running from the month of UserStore.minDate to the current month, marks
 * each day with report information loaded one month at a time, and opens ReportDateActivity for a
 * tapped day that has a report. Loading starts in initData with today's month and runs again in
 * the month-change listener. ReportDateSelectorPresenter answers through onGetDataCompleted, which
 * turns each day item into a scheme on the CalendarView. For a tapped day, findDaySelectorItem on
 * the presenter supplies the item. The previous and next buttons scroll the view, and their
 * enabled state follows the pager position. An OK result from ReportDateActivity is passed on as
 * this activity's result.
 */
package com.mitezo.pantieskt.ui.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.widget.RelativeLayout
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.beans.ReportDateSelectorBean
import com.mitezo.pantieskt.callback.ReportDateCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.ReportDateSelectorPresenter
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_report_dt_selector.*
import java.util.Calendar

class ReportDateSelectorActivity :
    BaseMvpActivity<ReportDateCallback, ReportDateSelectorPresenter>(), ReportDateCallback {

    companion object {
        val TAG = "ReportDateSelectorActivity"
        val REQUEST_CODE = 101
    }

    override fun getLayoutId(): Int = R.layout.activity_report_dt_selector

    @SuppressLint("ClickableViewAccessibility", "SetTextI18n")
    override fun initViews() {
        StatusBarUtil.setImmersiveStatusBar(this, true)
        val statusBarHeight = StatusBarUtil.getStatusBarHeight(this)

        // Pads the top spacer to the status bar height so the toolbar clears the immersive status
        // bar.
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

        val minDate = UserStore.minDate
        val minCalendar = Calendar.getInstance()
        minCalendar.time = minDate

        val minYear = minCalendar.get(Calendar.YEAR)
        // Calendar.MONTH is 0-based while CalendarView uses 1-based months, hence the +1.
        val minMonth = minCalendar.get(Calendar.MONTH) + 1

        calendarView.let {
            val curYear = it.curYear
            val curMonth = it.curMonth
            // When the only month in range is the current one there is nothing to scroll to, so
            // both arrows start disabled.
            if (curYear - minYear == 0 && curMonth - minMonth == 0) {
                applyPrevButtonState(false)
                applyNextButtonState(false)
            }
            // The range runs from day 1 of the minimum month to the last day of the current month;
            // if the current month is a leap-year February, the range ends on the 29th.
            it.setRange(
                minYear,
                minMonth,
                1,
                curYear,
                curMonth,
                getMonthDayCount(curYear, curMonth)
            )
            showTitle(curYear, curMonth)

            it.setOnMonthChangeListener(object : CalendarView.OnMonthChangeListener {
                override fun onMonthChange(year: Int, month: Int) {
                    showTitle(year, month)
                    // Page 0 is the earliest month in range and the last page is the latest, so
                    // the previous arrow is disabled on page 0 and the next arrow on the last
                    // page.
                    val vpMonth = calendarView.monthViewPager
                    val current = vpMonth.currentItem
                    applyPrevButtonState(current != 0)
                    applyNextButtonState(current != vpMonth.itemCount - 1)

                    // 将data传到控制器里
                    minCalendar.set(Calendar.DAY_OF_MONTH, 1)
                    // minCalendar is reused here after minYear and minMonth were read, so changing
                    // it does not move the range; day 1 together with month - 1 gives the first
                    // day of the shown month.
                    minCalendar.set(Calendar.YEAR, year)
                    minCalendar.set(Calendar.MONTH, month - 1)
                    val date = minCalendar.time
                    val dateStr = CommonUtil.formatMonth(date)

                    // 获取对应月的数据
                    showLoading()
                    // Each month change fetches that month's data behind the loading indicator,
                    // which onGetDataCompleted hides.
                    presenter.loadData(dateStr)
                }
            })

            it.setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
                // One Calendar is reused for every click; inside the callback, this.calendar is
                // this field, while it is the day selected in the view.
                private val calendar: Calendar = Calendar.getInstance()

                override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {
                }

                override fun onCalendarSelect(
                    calendar: com.haibin.calendarview.Calendar?,
                    isClick: Boolean
                ) {
                    // Selections not made by a click are ignored, so only taps open a report.
                    if (!isClick) {
                        return
                    }
                    calendar?.let {
                        this.calendar.set(Calendar.YEAR, it.year)
                        this.calendar.set(Calendar.MONTH, it.month - 1)
                        this.calendar.set(Calendar.DAY_OF_MONTH, it.day)
                        // The day goes through CommonUtil's format and then its parse to produce
                        // the Date passed to findDaySelectorItem.
                        val dateStr = CommonUtil.formatDate(this.calendar.time)
                        val date = CommonUtil.parseDate(dateStr)

                        val dayItem = presenter.findDaySelectorItem(date)
                        // Tapping a day with no item, or with an item whose reportType is -1, does
                        // nothing.
                        if (dayItem != null) {
                            if (dayItem.reportType == -1) {
                                return
                            }
                            SuperSenseLogger.debug(TAG, "onclick: ${it.year}-${it.month}-${it.day}")

                            val intent = Intent(this@ReportDateSelectorActivity,
                                ReportDateActivity::class.java)
                            intent.putExtra("type", dayItem.reportType)
                            // The item's dateStr value is sent as the "date" extra, which
                            // ReportDateActivity reads back as a Date.
                            intent.putExtra("date", dayItem.dateStr)
                            startActivityForResult(intent,
                                REQUEST_CODE
                            )
                        }
                    }
                }

            })

            lastMonthBtn.setOnClickListener { _ ->
                calendarView.scrollToPre()
            }

            nextMonthBtn.setOnClickListener { _ ->
                calendarView.scrollToNext()
            }
        }
    }

    override fun initData() {
        showLoading()
        // The first load is for the month of today.
        presenter.loadData(CommonUtil.formatMonth(CommonUtil.parseToday()))
    }

    override fun onGetDataCompleted(success: Boolean, data: ReportDateSelectorBean?, msg: String?) {
        // The loading indicator is hidden on success and on failure alike; success with null data
        // draws nothing.
        hideLoading()
        if (success) {
            data?.let {
                val calendar = Calendar.getInstance()
                val todayStr = CommonUtil.parseToday()

                for (item in it.daySelectorList.orEmpty()) {
                    // Items without a date are skipped; for the rest, the reusable Calendar is set
                    // to read the year, month and day.
                    calendar.time = item.dateStr ?: continue
                    // Dates are compared as exact values with the Date from parseToday; an equal
                    // date gets the dark marker with a fixed text and no bottom label, and the
                    // loop moves on.
                    if (item.dateStr.compareTo(todayStr) == 0) {
                        // 今日
                        val scheme =
                            buildDayScheme(
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH) + 1,
                                calendar.get(Calendar.DAY_OF_MONTH),
                                Color.parseColor("#2C2C2C"),
                                "今",
                                Color.WHITE,
                                "",
                                Color.WHITE
                            )
                        calendarView.addSchemeDate(scheme)
                        continue
                    }

                    var color = Color.WHITE
                    var dotColor = Color.WHITE
                    // Later dates get dark text with a transparent dot; earlier dates take their
                    // dot and text colours from reportType 0, 1, 2 or any other value.
                    if (item.dateStr.compareTo(todayStr) > 0) {
                        // 未来日期
                        color = Color.parseColor("#2C2C2C")
                        dotColor = Color.TRANSPARENT
                    } else {
                        when (item.reportType) {
                            0 -> dotColor = Color.parseColor("#3779FF") // 周报
                            1 -> dotColor = Color.parseColor("#00C3A1")// 月报
                            2 -> dotColor = Color.parseColor("#CCDDFF")
                            else -> dotColor = Color.parseColor("#F0F0F0")
                        }
                        when (item.reportType) {
                            0 -> color = Color.WHITE // 周报
                            1 -> color = Color.WHITE // 月报
                            2 -> color = Color.parseColor("#3779FF")
                            else -> color = Color.parseColor("#9F9F9F")
                        }
                    }

                    // The bottom label and its background colour are set only for reportType 0 and
                    // 1; every other type gets an empty label on white.
                    val scheme = buildDayScheme(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH),
                        dotColor,
                        "${calendar.get(Calendar.DAY_OF_MONTH)}",
                        color,
                        when (item.reportType) {
                            0 -> "周报"
                            1 -> "月报"
                            else -> ""
                        },
                        bedColor = when (item.reportType) {
                            0 -> Color.parseColor("#3779FF") // 周报
                            1 -> Color.parseColor("#00C3A1")// 月报
                            else -> Color.WHITE
                        }
                    )
                    calendarView.addSchemeDate(scheme)
                }
            }
        } else {
            // On failure a dialog shows msg, or a fallback text when msg is null.
            showMessageDialog(message = msg ?: "获取数据失败")
        }
    }

    override fun createPresenter(): ReportDateSelectorPresenter = ReportDateSelectorPresenter()

    fun isNavigationEnabled(): Boolean = true

    fun hideLoading() {
        progressBar?.hide()
    }

    fun showLoading() {
        progressBar?.show()
    }

    /**
     * Sets a calendar to day 1 of the given 1-based month, then to that month's actual maximum,
     * and returns that day: a leap-year February gives 29, another February 28, and April 30.
     */
    private fun getMonthDayCount(year: Int, curMonth: Int): Int {
        val tempCalendar = Calendar.getInstance()
        tempCalendar.set(year, curMonth - 1, 1)
        tempCalendar.set(
            Calendar.DATE,
            tempCalendar.getActualMaximum(Calendar.DATE)
        )
        return tempCalendar[Calendar.DAY_OF_MONTH]
    }

    private fun buildDayScheme(
        year: Int, month: Int, day: Int,
        botColor: Int, content: String, color: Int,
        botContent: String, bedColor: Int
    ): com.haibin.calendarview.Calendar {
        // Builds one marker with three layers in a fixed order: index 0 holds color and content,
        // index 1 holds botColor with no text, and index 2 holds bedColor and botContent.
        val scheme = com.haibin.calendarview.Calendar()
        scheme.year = year
        scheme.month = month
        scheme.day = day
        scheme.addScheme(0, color, content)
        scheme.addScheme(1, botColor, "")
        scheme.addScheme(2, bedColor, botContent)
        return scheme
    }

    private fun showTitle(year: Int, month: Int) {
        titleTv.text = getString(R.string.release_time, year, month)
    }

    private fun applyPrevButtonState(enable: Boolean) {
        // A disabled button takes no clicks, and its icon and label are tinted with disColor;
        // enabling it restores enabledColor.
        lastMonthBtn.isEnabled = enable
        val enabledColor = Color.parseColor("#2C2C2C")
        val disColor = Color.parseColor("#c0c0c0")

        if (enable) {
            lastMonthIv.drawable.setTint(enabledColor)
            lastMonthTv.setTextColor(enabledColor)
        } else {
            lastMonthIv.drawable.setTint(disColor)
            lastMonthTv.setTextColor(disColor)
        }
    }

    private fun applyNextButtonState(enable: Boolean) {
        nextMonthBtn.isEnabled = enable
        val enabledColor = Color.parseColor("#2C2C2C")
        val disColor = Color.parseColor("#c0c0c0")

        if (enable) {
            nextMonthIv.drawable.setTint(enabledColor)
            nextMonthTv.setTextColor(enabledColor)
        } else {
            nextMonthIv.drawable.setTint(disColor)
            nextMonthTv.setTextColor(disColor)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards an OK result from ReportDateActivity that carries data as this activity's own
        // result; without data nothing is set.
        if(REQUEST_CODE == requestCode && resultCode == Activity.RESULT_OK) {
            if(data == null) {
                return
            }
            setResult(Activity.RESULT_OK, data)
        }
    }
}
