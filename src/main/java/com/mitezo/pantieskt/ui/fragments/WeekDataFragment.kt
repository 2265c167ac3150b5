/*
 * Shows one week of body data at a time: a pager of weeks, a title with previous and next arrows,
 * and a summary card. When the week changes, the pager's listener cancels the presenter's pending
 * job, updates the title and the arrow states, and requests that week's range. The presenter
 * answers through onGetWeekDataCompleted. That method fills the card through bindSummary and
 * stores the per-day bars in the pager's fillData at the index of the current page, then redraws.
 * The request and the stored result are tied only by currentItem, so the page must not change
 * between them without cancelling the request.
 */
package com.mitezo.pantieskt.ui.fragments

import android.content.Intent
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.mitezo.pantieskt.beans.WeekOrMonthBodyData
import com.mitezo.pantieskt.beans.WeekViewData
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.ViewByWeekPresenter
import com.mitezo.pantieskt.ui.activities.ReportDateActivity
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.callback.DateCallback
import com.mitezo.pantieskt.callback.WeekDataCallback
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.fragment_view_by_week.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.math.ceil

/**
 * 周视图Fragment
 */
class WeekDataFragment : BaseFragment<WeekDataCallback, ViewByWeekPresenter>(), WeekDataCallback, DateCallback {
    override fun getLayoutId(): Int {
        return R.layout.fragment_view_by_week
    }

    override fun createPresenter(): ViewByWeekPresenter {
        return ViewByWeekPresenter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun initViews() {
        val minDate: Date? = UserStore.minDate
        // When minDate is null, setStartDate is not called.
        if (minDate != null) weekDataViewPager.setStartDate(minDate)
    }

    override fun initListeners() {
        val initialTitle = buildWeekTitle(
            weekDataViewPager.curWeekStartDate,
            weekDataViewPager.curWeekEndDate
        )
        // The initial title comes from the pager's current week. Only the enabled state of the
        // next button is set here; its icon and text colours stay as laid out until the listener
        // or the single-page branch runs.
        currentWeekNameTv.text = initialTitle
        nextWeekBtn.isEnabled = false

        // The pending job is cancelled first because a result is always written to
        // fillData[currentItem]. A late answer for the previous week would otherwise be stored on
        // the newly shown page.
        weekDataViewPager.onWeekChangeListener = { weekStartDate, weekEndDate ->
            presenter?.cancelJob()
            val title = buildWeekTitle(weekStartDate, weekEndDate)
            currentWeekNameTv.text = title

            val enabledIconColor = Color.parseColor("#2C2C2C")
            val disabledIconColor = Color.parseColor("#C9C9C9")

            SuperSenseLogger.debug(
                "ViewByWeekFragment",
                "current item position: " + weekDataViewPager.currentItem
            )
            if (weekDataViewPager.currentItem == 0) {
                // Page 0 is the first page, so there is nothing to go back to.
                lastWeekBtn.isEnabled = false
                lastWeekIv.drawable.setTint(disabledIconColor)
                lastWeekTv.setTextColor(disabledIconColor)
            } else {
                lastWeekBtn.isEnabled = true
                lastWeekIv.drawable.setTint(enabledIconColor)
                lastWeekTv.setTextColor(enabledIconColor)
            }

            if (weekDataViewPager.currentItem == weekDataViewPager.itemCount - 1) {
                // The last index is itemCount - 1. For example, with 5 pages, item 4 greys out the
                // next arrow.
                nextWeekBtn.isEnabled = false
                nextWeekIv.drawable.setTint(disabledIconColor)
                nextWeekTv.setTextColor(disabledIconColor)
            } else {
                nextWeekBtn.isEnabled = true
                nextWeekIv.drawable.setTint(enabledIconColor)
                nextWeekTv.setTextColor(enabledIconColor)
            }

            showLoading()
            presenter?.getWeekData(formatIsoDate(weekStartDate), formatIsoDate(weekEndDate, true))
        }

        // The listener recolours the arrows only when the week changes. With a single page, both
        // arrows are greyed here directly.
        if (weekDataViewPager.itemCount == 1) {
            val disabledIconColor = Color.parseColor("#C9C9C9")
            lastWeekBtn.isEnabled = false
            lastWeekIv.drawable.setTint(disabledIconColor)
            lastWeekTv.setTextColor(disabledIconColor)
            nextWeekBtn.isEnabled = false
            nextWeekIv.drawable.setTint(disabledIconColor)
            nextWeekTv.setTextColor(disabledIconColor)
        }
        lastWeekBtn.setOnClickListener { weekDataViewPager.previousPage(smoothScroll = true) }
        nextWeekBtn.setOnClickListener { weekDataViewPager.nextPage(true) }

        // This is the first request, for the week the pager shows at start-up, made before any
        // page change.
        showLoading()
        presenter?.getWeekData(
            formatIsoDate(weekDataViewPager.curWeekStartDate),
            formatIsoDate(weekDataViewPager.curWeekEndDate, true)
        )
    }

    override fun onGetWeekDataCompleted(
        success: Boolean,
        data: WeekOrMonthBodyData?,
        errorMessage: String?
    ) {
        // Loading is hidden on every response. A failure shows errorMessage as a toast and stops,
        // and a successful null result changes nothing.
        hideLoading()
        if (!success) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
            return
        }
        if (data == null) return

        // 根据周数据更新报告区块
        // 根据每天的BodyDataDly的数据更新周视图中的时间轴数据
        bindSummary(data)
        // When isCheck is false, the current page gets an empty array, so it draws no bars instead
        // of keeping earlier ones.
        if (!data.isCheck) {
            weekDataViewPager.fillData[weekDataViewPager.currentItem] = arrayOf()
            weekDataViewPager.refreshPages()
            return
        }
        val bodyDataDailyList = data.bodyDataDailyList
        val weekViewDatas: List<WeekViewData>? = bodyDataDailyList?.map {
            // Levels 0 and 1 and the group 2 to 4 each get a fill and background colour pair. Any
            // other level gets the same grey for both.
            val colorPairs: Pair<Int, Int> = when (it.scoreLevel) {
                0 -> Pair(Color.parseColor("#FF5B5B"), Color.parseColor("#FFCCCC"))
                1 -> Pair(Color.parseColor("#FF9D1D"), Color.parseColor("#FFE4C1"))
                2, 3, 4 -> Pair(Color.parseColor("#00C3A1"), Color.parseColor("#CEF2EC"))
                else -> Pair(Color.parseColor("#F0F0F0"), Color.parseColor("#F0F0F0"))
            }
            // The bar height is erectionDuration divided by 60.
            WeekViewData(
                yValue = (it.erectionDuration / 60).toFloat(),
                fillColor = colorPairs.first,
                bgColor = colorPairs.second
            )
        }

        // 更新数据到时间轴上面
        if (weekViewDatas != null) {
            // When bodyDataDailyList is null, the page keeps its previous bars.
            weekDataViewPager.fillData[weekDataViewPager.currentItem] = weekViewDatas.toTypedArray()
            weekDataViewPager.refreshPages()
        }
    }

    /**
     * The selected date is not read. On the last page the current week is reloaded. Otherwise the
     * method only scrolls to the last page and makes no request itself.
     */
    override fun onDateSelected(date: Date) {
        if (weekDataViewPager.currentItem == weekDataViewPager.itemCount - 1) {
            showLoading()
            presenter?.getWeekData(
                formatIsoDate(weekDataViewPager.curWeekStartDate),
                formatIsoDate(weekDataViewPager.curWeekEndDate, true)
            )
        } else {
            weekDataViewPager.setCurrentItem(weekDataViewPager.itemCount - 1, true)
        }
    }

    /**
     * 构造周标题
     */
    private fun buildWeekTitle(weekStartDate: Date, weekEndDate: Date): String {
        val startTxt: String = formatMonthDay(weekStartDate)
        val endTxt: String = formatMonthDay(weekEndDate)
        // Both dates are passed as the two format arguments of the current_week_date string.
        return getString(R.string.current_week_date, startTxt, endTxt)
    }

    private fun formatMonthDay(date: Date): String {
        // A new formatter is created on each call with the default locale. A single-digit month or
        // day is zero-padded.
        val dateFormat = SimpleDateFormat("MM月dd日")
        return dateFormat.format(date)
    }

    fun showLoading() {
        //todo show loading
    }

    /**
     * 根据服务器返回情况需要hide loading
     */
    fun hideLoading() {
        //todo hide loading
    }

    /**
     * When isCheck is false, the card, its title and the report link are all hidden and nothing
     * else is bound.
     */
    private fun bindSummary(weekData: WeekOrMonthBodyData) {
        if (!weekData.isCheck) {
            monthSummaryTitleTv.visibility = View.GONE
            summaryCv.visibility = View.GONE
            jumpToReportLayout.visibility = View.GONE
            return
        }

        monthSummaryTitleTv.visibility = View.VISIBLE
        summaryCv.visibility = View.VISIBLE
        if (weekData.showReport == 1) {
            jumpToReportLayout.visibility = View.VISIBLE

            val calendar = Calendar.getInstance()
            // bodyDataDailyList and its first and last entries are asserted non-null here. An
            // empty list throws from first().
            calendar.time = weekData.bodyDataDailyList!!.first().day
            // Calendar.MONTH counts from 0, hence the + 1.
            val startMonth = calendar[Calendar.MONTH] + 1
            val startDesc = startMonth.toString() + "月" + calendar[Calendar.DATE] + "日"
            calendar.time = weekData.bodyDataDailyList!!.last().day
            val endMonth = calendar[Calendar.MONTH] + 1
            // The end month is repeated only when it differs. For example, day 30 of month 1 to
            // day 5 of month 2 gives "1月30日" and "2月5日". Days 1 to 7 of month 3 give "3月1日" and
            // "7日".
            val endDesc = if (startMonth == endMonth) {
                calendar[Calendar.DATE].toString() + "日"
            } else {
                endMonth.toString() + "月" + calendar[Calendar.DATE] + "日"
            }

            reportTipsTv.text = getString(R.string.have_week_report_tips, startDesc, endDesc)
            jumpToReportLayout.setOnClickListener {
                // The last day is read again when the link is clicked. It is sent with type 0 to
                // ReportDateActivity.
                val endDate: Date = weekData.bodyDataDailyList!!.last().day!!
                val intent = Intent(context, ReportDateActivity::class.java)
                intent.putExtra("type", 0)
                intent.putExtra("date", endDate)
                startActivity(intent)
            }
        } else {
            jumpToReportLayout.visibility = View.GONE
        }

        totalTimesTv.text = weekData.erectionTotal.toString()
        // The average is divided by 60 and rounded up, so 61 gives 2 and 0 gives 0.
        averageTimeTv.text = ceil((weekData.avgErectionDuration / 60.0f)).toInt().toString()
        // toInt drops the fraction, so 87.9 shows as 87.
        cardHealthValueTv.text = weekData.score.toInt().toString()
        // Level 0 and level 1 have their own colours. Every other level, including unknown ones,
        // uses week_level_2.
        val color = when (weekData.scoreLevel) {
            0 -> {
                ContextCompat.getColor(context!!, R.color.week_level_0)
            }
            1 -> {
                ContextCompat.getColor(context!!, R.color.week_level_1)
            }
            else -> {
                ContextCompat.getColor(context!!, R.color.week_level_2)
            }
        }
        cardHealthValueTv.setTextColor(color)
        val healthText = getString(R.string.health_level_week_caption)
        // scoreLevelName is asserted non-null.
        val cardHealthLevelText = weekData.scoreLevelName!!
        val tipLevel = weekData.scoreLevel
        val span = SpannableStringBuilder(healthText)
        span.append(cardHealthLevelText)
        // Only the level name is coloured. The span runs from the end of the caption to the end of
        // the appended name.
        span.setSpan(
            ForegroundColorSpan(color),
            healthText.length,
            healthText.length + cardHealthLevelText.length,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        span.append(" ")
        // Levels 0 and 1 append a fixed tip. Any other level appends a comparison sentence with a
        // percentage.
        when (tipLevel) {
            0 -> span.append(getString(R.string.health_level_0_tips))
            1 -> span.append(getString(R.string.health_level_1_tips))
            else -> {
                val compareWith = weekData.compareWithUser
                span.append(getString(R.string.health_level_2_start))
                    .append(" ")
                // 对比百分比单独着色
                val compareStart = span.length
                // toInt truncates, so 37.8 becomes "37%".
                val compareText = "${compareWith.toInt()}%"
                span.append(compareText)
                span.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context!!,
                            R.color.week_percent
                        )
                    ),
                    compareStart,
                    compareText.length + compareStart,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The closing text is appended after the coloured span. Its end was fixed when
                // setSpan was called, so this text stays uncoloured.
                span.append(" ")
                    .append(getString(R.string.health_level_2_end))
            }
        }

        healthSummaryTv.text = span
    }

    private fun formatIsoDate(date: Date, isEndDate: Boolean = false): String {
        // Dates are sent as yyyy-MM-dd in the default time zone. isEndDate does not change the
        // output.
        val isoFormat = SimpleDateFormat("yyyy-MM-dd")
        return isoFormat.format(date)
    }
}
