/*
 * Shows one month at a time in a calendar and limits browsing to the months between a stored
 * earliest date and the month the calendar opens on. Each time the shown month changes, it asks
 * the presenter for that month's body data. Results come back through onGetMonthDataCompleted,
 * which fills the summary card and paints each day with a colored scheme chosen by its score
 * level. The earliest and latest month fields are set once in initViews and then read by the
 * month-change listener to grey out the previous and next buttons at the ends of the range.
 * Tapping a day between the stored minimum date and today asks the parent TabPagerFragment to jump
 * to that date.
 */
package com.mitezo.pantieskt.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.haibin.calendarview.CalendarView
import com.mitezo.pantieskt.beans.WeekOrMonthBodyData
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.ViewByMonthPresenter
import com.mitezo.pantieskt.ui.activities.ReportDateActivity
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.callback.DateCallback
import com.mitezo.pantieskt.callback.MonthDataCallback
import com.quadalio.sssupersense.R
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

/**
 * Implements MonthDataCallback and DateCallback itself, so the presenter's results and the host's
 * date selections are delivered straight back to this fragment.
 */
class ViewByMonthFragment : BaseFragment<MonthDataCallback, ViewByMonthPresenter>(), MonthDataCallback, DateCallback {

    /**
     * Stay 0 until initViews copies in the calendar's opening month, which is the upper bound of
     * the browsable range.
     */
    private var latestYear: Int = 0
    private var latestMonth: Int = 0
    /**
     * These defaults are replaced in initViews before setRange reads them and before the
     * month-change listener compares against them.
     */
    private var earliestYear: Int = 2020
    private var earliestMonth: Int = 1

    override fun createPresenter(): ViewByMonthPresenter {
        return ViewByMonthPresenter()
    }

    override fun initViews() {
        // The title is filled once here from the calendar's current month, and the month-change
        // listener rewrites it for every later month.
        requireView().findViewById<AppCompatTextView>(R.id.currentMonthNameTv).text =
            getString(
                R.string.month_title_format, requireView().findViewById<CalendarView>(R.id.calendarView).curYear,
                requireView().findViewById<CalendarView>(R.id.calendarView).curMonth
            )
        // Scrolling changes the shown month, so the listener registered below handles the title,
        // the data request and the button states; this handler only moves the calendar.
        requireView().findViewById<LinearLayout>(R.id.lastMonthBtn).setOnClickListener {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToPre(true)
        }
        requireView().findViewById<LinearLayout>(R.id.nextMonthBtn).setOnClickListener {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToNext(true)
        }
        // Starts disabled because the calendar opens on the newest reachable month; the listener
        // enables it again once the user moves back.
        requireView().findViewById<LinearLayout>(R.id.nextMonthBtn).isEnabled = false
        // latestYear/latestMonth take the month the calendar opens on, which is the newest month
        // that can be reached. earliestYear/earliestMonth below take the month of the stored
        // minimum date, or of today. The month-change listener relies on this pairing.
        latestYear = requireView().findViewById<CalendarView>(R.id.calendarView).curYear
        latestMonth = requireView().findViewById<CalendarView>(R.id.calendarView).curMonth
        val calendar = Calendar.getInstance()

        val date = UserStore.minDate
        // With no stored minimum date, today is used, so the range shrinks to a single month
        // whenever the calendar opens on today's month.
        if (date == null) {
            calendar.time = CommonUtil.parseToday()
        } else {
            calendar.time = date
        }
        earliestYear = calendar[Calendar.YEAR]
        // Calendar.MONTH is zero-based while CalendarView months are one-based, so 1 is added; a
        // MONTH value of 2 is stored as 3.
        earliestMonth = calendar[Calendar.MONTH] + 1

        // Browsing is limited to the months from the stored date up to the current month
        requireView().findViewById<CalendarView>(R.id.calendarView).setRange(
            earliestYear,
            earliestMonth,
            1,
            latestYear,
            latestMonth,
            getDaysInMonth(latestYear, latestMonth)
        )

        // Only the single-month case is handled at start. In every other case the buttons keep
        // their layout state until the first month change, apart from the next button disabled
        // above.
        if (latestYear - earliestYear == 0 && latestMonth - earliestMonth == 0) {
            updateLastMonthButton(false)
            updateNextMonthButton(false)
        }


        onMonthUpdated()

        // Pads the month to two digits so the request key has the form year-MM: month 3 becomes
        // "03", and month 11 stays "11".
        val month: String =
            if (requireView().findViewById<CalendarView>(R.id.calendarView).curMonth < 10) {
                "0" + (requireView().findViewById<CalendarView>(R.id.calendarView).curMonth)
            } else {
                requireView().findViewById<CalendarView>(R.id.calendarView).curMonth.toString()
            }

        // Requests the opening month; the reply arrives later in onGetMonthDataCompleted.
        presenter?.getMonthData(requireView().findViewById<CalendarView>(R.id.calendarView).curYear.toString() + "-" + month)

        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnMonthChangeListener { year, month ->

                requireView().findViewById<AppCompatTextView>(R.id.currentMonthNameTv).text =
                    getString(R.string.month_title_format, year, month)
                // Cancels the presenter's current job before the request for the newly shown month
                // is made.
                presenter?.cancelJob()
                val monthString: String = if (month < 10) "0$month" else month.toString()
                presenter?.getMonthData(year.toString() + "-" + monthString)

                // A button is disabled exactly when the new month equals its end of the range, so
                // both checks depend on the fields set earlier in initViews.
                if (year == earliestYear && month == earliestMonth) {
                    updateLastMonthButton(false)
                } else {
                    updateLastMonthButton(true)
                }

                if (year == latestYear && month == latestMonth) {
                    updateNextMonthButton(false)
                } else {
                    updateNextMonthButton(true)
                }
            }


        requireView().findViewById<CalendarView>(R.id.calendarView).setOnCalendarSelectListener(
            object : CalendarView.OnCalendarSelectListener {
                override fun onCalendarSelect(
                    calendar: com.haibin.calendarview.Calendar?,
                    isClick: Boolean
                ) {
                    // Null selections and selections not made by a click are ignored, so only the
                    // user's taps can lead to a jump.
                    if (calendar == null) {
                        return
                    }

                    if (!isClick) {
                        return
                    }

                    // getInstance starts from the current moment, and only year, month and day are
                    // replaced; the library's one-based month is turned back into a zero-based one
                    // by the line below.
                    val tempCalendar = Calendar.getInstance()
                    tempCalendar[Calendar.YEAR] = calendar.year
                    tempCalendar[Calendar.MONTH] = calendar.month - 1
                    tempCalendar[Calendar.DATE] = calendar.day

                    val selectedDate = tempCalendar.time
                    val selectedDateString =
                        CommonUtil.formatDate(selectedDate)
                    // The minimum date below goes through the same format-and-parse round trip, so
                    // both sides of each comparison are built the same way.
                    val selected = CommonUtil.parseDate(selectedDateString)

                    // Days after today are ignored.
                    if (selected.compareTo(CommonUtil.parseToday()) > 0) {
                        return
                    }

                    // Days before the stored minimum date are ignored; when no minimum is stored,
                    // only the future-day check applies.
                    val minDate = UserStore.minDate
                    minDate?.let {
                        if (selected.compareTo(
                                CommonUtil.parseDate(
                                    CommonUtil.formatDate(
                                        minDate
                                    )
                                )
                            ) < 0
                        ) {
                            return
                        }
                    }

                    // If the parent is not a TabPagerFragment, the as? cast gives null and the
                    // jump is skipped.
                    SuperSenseLogger.debug(TAG, "jump to " + CommonUtil.formatDate(selected))
                    (parentFragment as? TabPagerFragment)?.jumpToDate(selected)
                }

                override fun onCalendarOutOfRange(
                    calendar: com.haibin.calendarview.Calendar?
                ) {
                }
            })
    }

    override fun initListeners() {
    }

    /**
     * Returns the number of days in a month given with a one-based month: for month 2 the result
     * is 28 or 29, and for month 4 it is 30.
     */
    private fun getDaysInMonth(year: Int, month: Int): Int {
        val calendar = Calendar.getInstance()
        // Setting the day to 1 together with the year and month keeps a current day such as 31
        // from rolling the calendar into the following month.
        calendar[year, month - 1] = 1 // Note: zero based!
        calendar[Calendar.DAY_OF_MONTH] = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        return calendar[Calendar.DAY_OF_MONTH]
    }

    private fun onMonthUpdated() {

    }

    /**
     * Expects a one-based month. The color is set both as the scheme color and on the added
     * scheme, and when type is null a fixed default label is used instead.
     */
    private fun buildScheme(year: Int, month: Int, day: Int, color: Int, type: String?): com.haibin.calendarview.Calendar {
        val scheme = com.haibin.calendarview.Calendar()
        scheme.year = year
        scheme.month = month
        scheme.day = day
        scheme.schemeColor = color
        scheme.addScheme(color, if (type == null) "未监测" else type)
        return scheme
    }

    /**
     * When isCheck is false, the title, the card and the report link are all hidden. Otherwise the
     * card is filled, and the report link is shown only when showReport is 1.
     */
    private fun updateSummary(data: WeekOrMonthBodyData) {
        if (!data.isCheck) {
            requireView().findViewById<AppCompatTextView>(R.id.monthSummaryTitleTv).visibility =
                View.GONE
            requireView().findViewById<CardView>(R.id.summaryCv).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.monthSummaryTitleTv).visibility =
                View.VISIBLE
            requireView().findViewById<CardView>(R.id.summaryCv).visibility = View.VISIBLE
            if (data.showReport == 1) {
                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                    View.VISIBLE

                val firstDate = Calendar.getInstance()
                // The tip text names the month of the first daily entry.
                firstDate.time = data.bodyDataDailyList!!.first().day
                val month: Int = firstDate.get(Calendar.MONTH) + 1

                requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv).text =
                    getString(
                        R.string.reportTipsText,
                        month
                    )

                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout)
                    .setOnClickListener {
                        // Read when the link is clicked, from the data captured here: the last
                        // daily entry's day is passed as the "date" extra, together with type 1.
                        val lastDate =
                            data.bodyDataDailyList!!.last().day

                        val reportIntent = Intent(context, ReportDateActivity::class.java)
                        reportIntent.putExtra("type", 1)
                        reportIntent.putExtra("date", lastDate)
                        startActivity(reportIntent)
                    }
            } else {
                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                    View.GONE
            }

            requireView().findViewById<AppCompatTextView>(R.id.totalTimesTv).text =
                data.erectionTotal.toString()
            // The average is divided by 60 and rounded up, so 125 gives 2.08, which is shown as 3.
            requireView().findViewById<AppCompatTextView>(R.id.averageTimeTv).text =
                ceil(data.avgErectionDuration / 60.0f).toInt().toString()
            requireView().findViewById<AppCompatTextView>(R.id.cardHealthValueTv).text =
                data.score.toInt().toString()

            val color: Int
            // Level 0 maps to red, level 1 to orange, and any other value to green. The same color
            // is used for the score number and for the level name in the caption.
            when (data.scoreLevel) {

                0 -> color = ContextCompat.getColor(requireContext(), R.color.despairRed)
                1 -> color = ContextCompat.getColor(requireContext(), R.color.cautionOrange)
                else -> color = ContextCompat.getColor(requireContext(), R.color.hopeGreen)
            }

            requireView().findViewById<AppCompatTextView>(R.id.cardHealthValueTv)
                .setTextColor(color)

            val caption =
                getString(R.string.health_level_month_caption)
            val levelName = data.scoreLevelName!!

            val builder =
                SpannableStringBuilder(caption)
            builder.append(levelName)
            // The span covers only the level name: with a 10-character caption and a 2-character
            // name, it runs from 10 to 12. Because the span is exclusive at its end, the space
            // appended next stays uncolored.
            builder.setSpan(
                ForegroundColorSpan(color),
                caption.length,
                caption.length + levelName.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            builder.append(" ")

            // Each level appends its own tip text. Only the top branch adds the comparison
            // percentage and a closing tip.
            when (data.scoreLevel) {

                0 -> {
                    builder.append(getString(R.string.card_4_tips9))
                    requireView().findViewById<AppCompatTextView>(R.id.healthSummaryTv)
                        .text = builder
                }
                1 -> {
                    builder.append(getString(R.string.card_4_tips10))
                    requireView().findViewById<AppCompatTextView>(R.id.healthSummaryTv)
                        .text = builder
                }
                else -> {
                    builder.append(getString(R.string.card_4_tips11))
                    builder.append(" ")
                    // The start is recorded after the space, so the percent span covers only the
                    // number and the sign. toInt truncates, so 87.6 is shown as "87%".
                    val rateStart = builder.length
                    val rate: String =
                        data.compareWithUser.toInt().toString() + "%"
                    builder.append(rate)
                    builder.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.percentColor
                            )
                        ),
                        rateStart,
                        rateStart + rate.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.append(" ")

                    builder.append(getString(R.string.card_4_tips12))

                    requireView().findViewById<AppCompatTextView>(R.id.healthSummaryTv)
                        .text = builder
                }
            }
        }
    }

    /**
     * Sets both the enabled state and the tint of the icon and the label, so the button looks
     * disabled as well as being disabled.
     */
    private fun updateLastMonthButton(enable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.lastMonthBtn).isEnabled = enable
        val dark = Color.parseColor("#2C2C2C")
        val light = Color.parseColor("#c0c0c0")
        if (enable) {
            requireView().findViewById<AppCompatImageView>(R.id.lastMonthIv).drawable.setTint(dark)
            requireView().findViewById<AppCompatTextView>(R.id.lastMonthTv).setTextColor(dark)
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.lastMonthIv).drawable.setTint(light)
            requireView().findViewById<AppCompatTextView>(R.id.lastMonthTv).setTextColor(light)
        }
    }

    private fun updateNextMonthButton(enable: Boolean) {
        requireView().findViewById<LinearLayout>(R.id.nextMonthBtn).isEnabled = enable

        val dark = Color.parseColor("#2C2C2C")
        val light = Color.parseColor("#c0c0c0")
        if (enable) {
            requireView().findViewById<ImageView>(R.id.nextMonthIv).drawable.setTint(dark)
            requireView().findViewById<AppCompatTextView>(R.id.nextMonthTv).setTextColor(dark)
        } else {
            requireView().findViewById<ImageView>(R.id.nextMonthIv).drawable.setTint(light)
            requireView().findViewById<AppCompatTextView>(R.id.nextMonthTv).setTextColor(light)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.view_report_bt_month_h
    }

    /**
     * On failure, the message is shown as a toast and nothing else changes; on success with null
     * data, nothing is updated.
     */
    override fun onGetMonthDataCompleted(isSuccess: Boolean, data: WeekOrMonthBodyData?, message: String?) {
        hideLoading()
        if (!isSuccess) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            return
        }
        data?.let {
            updateSummary(it)
            data.bodyDataDailyList?.let {
                val calendar = Calendar.getInstance()

                // Each daily entry becomes a scheme on the calendar for its own year, month and
                // day, with the month turned one-based.
                for (item in it) {
                    calendar.time = item.day
                    val dayColor: Int
                    // Unlike the summary card, level -1 gets its own disabled color here; the
                    // other levels share the card's mapping.
                    when (item.scoreLevel) {

                        -1 -> dayColor = ContextCompat.getColor(requireContext(), R.color.disableColor)
                        0 -> dayColor = ContextCompat.getColor(requireContext(), R.color.despairRed)
                        1 -> dayColor = ContextCompat.getColor(requireContext(), R.color.cautionOrange)
                        else -> dayColor = ContextCompat.getColor(requireContext(), R.color.hopeGreen)
                    }
                    val scheme = buildScheme(
                        calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1,
                        calendar[Calendar.DAY_OF_MONTH], dayColor, item.scoreLevelName
                    )
                    requireView().findViewById<CalendarView>(R.id.calendarView).addSchemeDate(scheme)
                }
            }

        }
    }

    private fun hideLoading() {

    }

    companion object {
        /**
         * Used as the tag for SuperSenseLogger output from the day-tap handler.
         */
        val TAG = "ViewByMonthFragment"
    }

    /**
     * If the pager is already on its last page, the current month is fetched again directly.
     * Otherwise the calendar scrolls to today, and the resulting month change goes through the
     * month-change listener.
     */
    override fun onDateSelected(date: Date) {
        if (requireView().findViewById<CalendarView>(R.id.calendarView).monthViewPager.currentItem == requireView().findViewById<CalendarView>(R.id.calendarView).monthViewPager.itemCount - 1) {
            onMonthUpdated()
            val month: String = if (requireView().findViewById<CalendarView>(R.id.calendarView).curMonth < 10) {
                "0" + (requireView().findViewById<CalendarView>(R.id.calendarView).curMonth)
            } else {
                requireView().findViewById<CalendarView>(R.id.calendarView).curMonth.toString()
            }
            presenter?.getMonthData(requireView().findViewById<CalendarView>(R.id.calendarView).curYear.toString() + "-" + month)
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = CommonUtil.parseToday()
            // The month is turned one-based here because scrollToCalendar takes CalendarView
            // months.
            requireView().findViewById<CalendarView>(R.id.calendarView).scrollToCalendar(
                calendar[Calendar.YEAR],
                calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH],
                true, true
            )
        }
    }
}
