/*
 * Shows body data one day at a time: a horizontal snapping list of day charts, a day selector
 * strip above it and a detail panel for the centred day. A date picked in the selector, a pull at
 * either list edge, or a call to scrollToDate asks the presenter for a span of days. The
 * DayDataCallback methods then replace or extend adapter.wrappers, snap the list to the target
 * day, move the selector to match and redraw the panel through updateDetailView. Positions from
 * the snap helper, the selector and these callbacks all index adapter.wrappers, so it must hold
 * the loaded days before any of them is used.
 */
package com.mitezo.pantieskt.ui.fragments

import android.app.Activity
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.beans.DailyDataType
import com.mitezo.pantieskt.beans.ManyDayBodyWrapper
import com.mitezo.pantieskt.callback.DayDataCallback
import com.mitezo.pantieskt.callback.DateCallback
import com.mitezo.pantieskt.net.UserStore
import com.mitezo.pantieskt.presenter.BodyDataPresenter
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.ui.adapters.DailyDataChartAdapter
import com.mitezo.pantieskt.ui.adapters.HomeBottomAdapter
import com.mitezo.pantieskt.ui.widget.ConfirmDialogFragment
import com.mitezo.pantieskt.ui.widget.DayHorizontalSelector
import com.mitezo.pantieskt.ui.widget.ProgressLayout
import com.mitezo.pantieskt.ui.widget.layoutmanager.CenterSnapHelper
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xiao.free.horizontalrefreshlayout.HorizontalRefreshLayout
import xiao.free.horizontalrefreshlayout.refreshhead.LoadingRefreshHeader
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlin.math.ceil

/**
 * Acts as its own CoroutineScope by delegating to coroutineScope. A bare launch inside this class
 * therefore starts on Dispatchers.Default, and any UI work in it must switch to Dispatchers.Main.
 */
class ViewByDayFragment : BaseFragment<DayDataCallback, BodyDataPresenter>(),
    DayDataCallback, DateCallback, CoroutineScope {
    /**
     * The two request codes tell onActivityResult which child screen returned. REQUEST_CODE_REPORT
     * is also used by ReportJumpClickListener.
     */
    companion object {
        val TAG = "ViewByDayFragment"
        val REQUEST_CODE_QUESTIONNAIRE = 100
        val REQUEST_CODE_REPORT = 101

    }

    /**
     * Created once per fragment instance. Its Job is not cancelled with the view; onDestroyView
     * cancels only the coroutines launched in it.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.Default)
    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    /**
     * Computed once, when the fragment is constructed. It is compared with == against the last
     * wrapper's day to turn right-edge loading off. Date equality is exact to the millisecond, so
     * this only matches when the presenter's days carry the same time of day as this value.
     */
    private val today = CommonUtil.parseToday()
    lateinit var adapter: DailyDataChartAdapter
    lateinit var homeBottomAdapter: HomeBottomAdapter
    lateinit var snapHelper: CenterSnapHelper

    override fun createPresenter(): BodyDataPresenter {
        return BodyDataPresenter()
    }

    /**
     * Requests the span from ten days before today up to today, and passes today as the day to
     * land on once the data arrives.
     */
    private fun loadInitialData() {
        val calendar = Calendar.getInstance()
        calendar.time = today
        calendar.add(Calendar.DAY_OF_MONTH, -10)
        presenter?.getData(
            CommonUtil.formatDate(calendar.time),
            CommonUtil.formatDate(today),
            true, today
        )
    }

    override fun getLayoutId(): Int {
        return R.layout.layout_view_by_day_content
    }

    /**
     * Uses requireView, so it must run after the view exists. The adapters and the snap helper are
     * only assigned when a context is attached, and every later method reads them without
     * checking.
     */
    override fun initViews() {
        // The earliest allowed date, if known, seeds the selector before any data is loaded.
        UserStore.minDate?.let {
            setSelectedDate(it)
        }
        context?.let {
            adapter = DailyDataChartAdapter(it)

            homeBottomAdapter = HomeBottomAdapter(it)
            requireView().findViewById<RecyclerView>(R.id.detailListRv).adapter = homeBottomAdapter

            requireView().findViewById<RecyclerView>(R.id.dayDataListRv).layoutManager =
                LinearLayoutManager(it, RecyclerView.HORIZONTAL, false)
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setRefreshCallback(object : xiao.free.horizontalrefreshlayout.RefreshCallBack {
                    override fun onRightRefreshing() {
                        SuperSenseLogger.debug(TAG, "onRightRefreshing")

                        // Extends the list to the right. If the last loaded day is D, it requests
                        // D+1 through D+11 and lands on D+1. The third argument is false here and
                        // true on the left edge. adapter.wrappers must not be empty, or the index
                        // size - 1 is -1.
                        val startDay = adapter.wrappers[adapter.wrappers.size - 1].data.day
                        val calendar = Calendar.getInstance()
                        calendar.time = startDay
                        calendar.add(Calendar.DAY_OF_MONTH, 1)
                        val start = calendar.time
                        calendar.add(Calendar.DAY_OF_MONTH, 10)
                        presenter?.getMoreData(
                            CommonUtil.formatDate(start),
                            CommonUtil.formatDate(calendar.time),
                            false, start
                        )
                    }

                    override fun onLeftRefreshing() {
                        SuperSenseLogger.debug(TAG, "onLeftRefreshing")

                        // Extends the list to the left. If the first loaded day is F, it requests
                        // F-11 through F-1 and lands on F-1, the day next to the old first item.
                        val startDay = adapter.wrappers[0].data.day
                        val calendar = Calendar.getInstance()
                        calendar.time = startDay
                        calendar.add(Calendar.DAY_OF_MONTH, -1)
                        val end = calendar.time
                        calendar.add(Calendar.DAY_OF_MONTH, -10)
                        presenter?.getMoreData(
                            CommonUtil.formatDate(calendar.time),
                            CommonUtil.formatDate(end),
                            true, end
                        )
                    }
                })
            // One loading header is set for each edge, at indices 0 and 1.
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setRefreshHeader(
                    LoadingRefreshHeader(
                        it
                    ), 0
                )
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setRefreshHeader(
                    LoadingRefreshHeader(
                        it
                    ), 1
                )

            snapHelper = CenterSnapHelper(Gravity.CENTER)
            // Sets the smooth-scroll speed of the snap, in milliseconds per inch.
            snapHelper.millisecondsPerInch = 30f
            // Every snap redraws the detail panel and moves the selector, so both follow the chart
            // that is centred.
            snapHelper.setOnSnapListener { position ->
                SuperSenseLogger.debug(
                    TAG,
                    "snapHelper scroll to position: $position, total: ${adapter.wrappers.size}"
                )
                updateDetailView(position)
                setDaySelector(position, false)
            }
            snapHelper.attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.dayDataListRv))
            requireView().findViewById<RecyclerView>(R.id.dayDataListRv).setHasFixedSize(true)
            requireView().findViewById<RecyclerView>(R.id.dayDataListRv).adapter = adapter
            // Calendar months are zero-based, so realMonth - 1 converts the selector's one-based
            // month. Calendar.set keeps the current time of day, so the date goes through
            // formatDate and parseDate before it becomes the target that onGetDataCompleted
            // matches with compareTo. If the picked day is S, the request covers S-10 through
            // S+10.
            requireView().findViewById<DayHorizontalSelector>(R.id.daySelector)
                .onDaySelectListener = {
                    val calendar = Calendar.getInstance()
                    calendar.set(it.realYear, it.realMonth - 1, it.realDay)
                    val selectedDay = calendar.time
                    val date = CommonUtil.parseDate(CommonUtil.formatDate(selectedDay))
                    SuperSenseLogger.debug(TAG, "scroll to date: ${CommonUtil.formatDateTime(date)}")
                    calendar.add(Calendar.DAY_OF_MONTH, -10)
                    val rangeStart = calendar.time
                    calendar.add(Calendar.DAY_OF_MONTH, 20)
                    presenter?.getData(
                        CommonUtil.formatDate(rangeStart),
                        CommonUtil.formatDate(calendar.time),
                        date = date
                    )
                }

            requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout)
                .setOnClickListener {
                    // findSnapPosition gives -1 when no item is snapped. The bounds check below
                    // also skips a position left over after the list has shrunk.
                    val positionInContainer = snapHelper.findSnapPosition()
                    SuperSenseLogger.debug(
                        TAG,
                        "current position: $positionInContainer, total: ${adapter.wrappers.size - 1}"
                    )
                    if (positionInContainer != -1 && positionInContainer < adapter.wrappers.size) {
                        val taskId = adapter.wrappers[positionInContainer].data.id
                        val intent = Intent(context, QuestionnaireActivity::class.java)
                        intent.putExtra("taskId", taskId)
                        startActivityForResult(intent, REQUEST_CODE_QUESTIONNAIRE)
                    }
                }
        }
    }

    /**
     * The spinner shown here is hidden by onGetDataCompleted, after it snaps or when the load
     * fails.
     */
    override fun initListeners() {
        showLoading()
        loadInitialData()
    }

    /**
     * Handles a day that has data but no score yet. The button's listener is replaced on every
     * call and captures the day shown now, so confirming always converts that day. Cancel does
     * nothing. OK shows the spinner and hands the day to changeToScore; the outcome is handled in
     * onChangeToScoreCompleted.
     */
    private fun showNotScoreState(data: BodyDailyUIData) {
        requireView().findViewById<RelativeLayout>(R.id.scoreLayout).visibility = View.GONE
        requireView().findViewById<LinearLayoutCompat>(R.id.notScoreLayout).visibility =
            View.VISIBLE
        requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout).visibility = View.GONE

        requireView().findViewById<AppCompatButton>(R.id.changeToScoreBtn).setOnClickListener {
            val dialog = ConfirmDialogFragment()
            dialog.okCallback = {
                showLoading()
                presenter?.changeToScore(data)
            }
            dialog.cancelCallback = {

            }
            dialog.show(childFragmentManager, "ConfirmConvert2ScoreDialog")
        }
    }

    /**
     * Fills the score panel for a scored day. The questionnaire entry appears only when
     * questionStatus is 1. The summary line and the report row then depend on weightingScoreLevel,
     * questionStatus and showReport.
     */
    private fun showScoreState(data: BodyDailyUIData) {
        requireView().findViewById<RelativeLayout>(R.id.scoreLayout).visibility = View.VISIBLE
        requireView().findViewById<LinearLayoutCompat>(R.id.notScoreLayout).visibility = View.GONE
        requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
            View.VISIBLE
        if (data.questionStatus == 1) {
            requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout).visibility =
                View.GONE
        }
        requireView().findViewById<AppCompatTextView>(R.id.totalTimesTv).text =
            data.erectionTotal.toString()
        // Shows durationTotal in minutes, rounded up: 150 gives 2.5, shown as 3. When
        // erectionTotal is zero it shows 0 without reading the duration.
        requireView().findViewById<AppCompatTextView>(R.id.averageTimeTv).text =
            if (data.erectionTotal == 0L) "0" else
                ceil((data.durationTotal / 60f)).toInt().toString()
        // The score is truncated, not rounded, for display.
        requireView().findViewById<AppCompatTextView>(R.id.cardHealthValueTv).text =
            data.weightingScore.toInt().toString()
        // Level 0 is green, level 1 is blue, and any other value, including an unexpected one, is
        // red. The same colour is reused for the level name and the summary.
        val scoreColor = when (data.weightingScoreLevel) {
            0 -> {
                ContextCompat.getColor(context!!, R.color.color_green)
            }

            1 -> {
                ContextCompat.getColor(context!!, R.color.color_label_midlle_blue)
            }

            else -> {
                ContextCompat.getColor(context!!, R.color.color_label_severe_dark_red)
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.cardHealthValueTv)
            .setTextColor(scoreColor)
        // The span colours only the level name just appended. With a 5-character caption and a
        // 2-character name, it covers offsets 5 to 7. weightingScoreLevelName must be non-null
        // here.
        val builder = SpannableStringBuilder(getString(R.string.health_level_daily_caption))
        val levelItemName = data.weightingScoreLevelName!!
        builder.append(levelItemName)
        builder.setSpan(
            ForegroundColorSpan(scoreColor), builder.length - levelItemName.length,
            builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        builder.append(" ")
        // For level 0, the questionnaire state decides the text. Status 2 or 1 throws away the
        // caption and level name and shows only the questionnaire message. Any other status keeps
        // them and adds the too-high summary.
        when (data.weightingScoreLevel) {
            0 -> {
                if (data.questionStatus == 2) {
                    // clear removes the text and clearSpans drops any span that survives it, so
                    // the level-name colour cannot bleed into the new message.
                    builder.clear()
                    builder.clearSpans()
                    val str = getString(R.string.questionnaire_filled)
                    builder.append(str)
                    builder.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context!!,
                                R.color.color_green_2
                            )
                        ),
                        0,
                        str.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                } else if (data.questionStatus == 1) {
                    builder.clear()
                    builder.clearSpans()
                    val str = getString(R.string.questionnaire_notFilled)
                    builder.append(str)
                    builder.setSpan(
                        ForegroundColorSpan(scoreColor),
                        0,
                        str.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )

                } else {
                    builder.append(getString(R.string.card_summary_too_high))

                }

                builder.let {
                    requireView().findViewById<AppCompatTextView>(R.id.cardHealthSummaryTv).text = it
                }
            }

            1 -> {
                builder.append(getString(R.string.card_summary_normal))

                builder.let {
                    requireView().findViewById<AppCompatTextView>(R.id.cardHealthSummaryTv).text = it
                }
            }

            else -> {
                // The text is built as suffix, space, a coloured percentage, space, suffix2. The
                // span starts at the length recorded before the percentage is appended, so it
                // covers exactly that text. A null compareWithUser shows 0%, and a fractional
                // value is truncated, so 37.8 gives 37%.
                builder.append(getString(R.string.card_summary_suffix))
                builder.append(" ")
                val start = builder.length
                val value = data.compareWithUser?.toInt() ?: 0
                val str = "${value}%"
                builder.append(str)
                val color = ContextCompat.getColor(context!!, R.color.lose_color)
                builder.setSpan(ForegroundColorSpan(color), start, start + str.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                builder.append(" ")
                builder.append(getString(R.string.card_summary_suffix2))
                builder.let {
                    requireView().findViewById<AppCompatTextView>(R.id.cardHealthSummaryTv).text = it
                }
            }
        }

        // showReport 1 makes the row a clickable link showing the start and end times; both times
        // must be non-null. showReport 0 shows the row but disables it with a centred waiting
        // message. Any other value hides the row.
        if (data.showReport == 1) {
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                View.VISIBLE
            val startTime = CommonUtil.formatHourMinute(data.startTime!!)
            val endTime = CommonUtil.formatHourMinute(data.endTime!!)
            requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv).text =
                context?.getString(
                    R.string.start_view_health_report,
                    startTime,
                    endTime
                )
            requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv).gravity =
                Gravity.LEFT
            context?.let {
                val unOpenIc = ContextCompat.getDrawable(it, R.drawable.icon_health_report)
                // setCompoundDrawables uses the drawable's own bounds, so they are set to its
                // minimum size first; without bounds the icon would not be drawn.
                unOpenIc?.setBounds(0, 0, unOpenIc.minimumWidth, unOpenIc.minimumHeight)
                requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv).setCompoundDrawables(
                    unOpenIc,
                    null,
                    null,
                    null
                )

                requireView().findViewById<AppCompatImageView>(R.id.openIv).visibility =
                    View.VISIBLE
                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).background =
                    ContextCompat.getDrawable(it, R.drawable.shape_score_report_avaiable)
                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout)
                    .setOnClickListener(ReportJumpClickListener(it, data, this))
            }
        } else if (data.showReport == 0) {
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                View.VISIBLE

            // The same views are reused for every day, so the icon, click listener and arrow left
            // by an earlier showReport 1 day are cleared here.
            requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv)
                .setCompoundDrawables(null, null, null, null)
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout)
                .setOnClickListener(null)
            requireView().findViewById<AppCompatImageView>(R.id.openIv)
                .visibility = View.GONE
            context?.let {
                requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv)
                    .setText(R.string.health_wait_for_generating)
                requireView().findViewById<AppCompatTextView>(R.id.reportTipsTv).gravity =
                    Gravity.CENTER
                requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).background =
                    ContextCompat.getDrawable(it, R.drawable.shape_score_report_unavailable)
            }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                View.GONE
        }

        // The bottom list is fully replaced with only the entries whose erectionStatus is 1. An
        // empty result clears it.
        homeBottomAdapter.items.clear()
        homeBottomAdapter.items.addAll(
            data.bodyDataDailyList.filter { it.erectionStatus == 1 }
        )
        homeBottomAdapter.notifyDataSetChanged()
    }

    /**
     * A negative position, such as -1 from a failed lookup, is ignored. Other positions must be
     * inside adapter.wrappers. An empty placeholder day and scoreStatus -1 both hide all four
     * sections. scoreStatus 0 shows the unscored state, and any other status shows the score.
     */
    private fun updateDetailView(position: Int) {
        if (position < 0) return
        val dataWrapper = adapter.wrappers[position]
        if (dataWrapper.type == DailyDataType.TYPE_EMPTY) {
            requireView().findViewById<RelativeLayout>(R.id.scoreLayout).visibility = View.GONE
            requireView().findViewById<LinearLayoutCompat>(R.id.notScoreLayout).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout).visibility =
                View.GONE
        } else {
            // The score layout is made visible first; showNotScoreState may hide it again straight
            // after.
            requireView().findViewById<RelativeLayout>(R.id.scoreLayout).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.daySummaryTitleTv).visibility =
                View.VISIBLE
            val data = dataWrapper.data
            when (data.scoreStatus) {
                0 -> {
                    showNotScoreState(data)
                }

                -1 -> {
                    requireView().findViewById<RelativeLayout>(R.id.scoreLayout).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayoutCompat>(R.id.notScoreLayout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.jumpToReportLayout).visibility =
                        View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.questionnaireLayout).visibility =
                        View.GONE

                }

                else -> {
                    showScoreState(data)
                }
            }
        }
    }

    /**
     * Moves the selector to the day at a list position. Calendar.MONTH is zero-based, so 1 is
     * added to give the one-based month the selector uses.
     */
    private fun setDaySelector(position: Int, needRefresh: Boolean) {
        SuperSenseLogger.debug(TAG, "setDaySelector: $position")
        val dataWrapper = adapter.wrappers[position]
        val calendar = Calendar.getInstance()
        calendar.time = dataWrapper.data.day
        requireView().findViewById<DayHorizontalSelector>(R.id.daySelector).scrollToDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Moves the selector at once, then reloads a window around the date. The list itself snaps
     * only when onGetDataCompleted finds the date among the new wrappers.
     */
    fun scrollToDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        SuperSenseLogger.debug(
            TAG,
            "scroll to date: ${CommonUtil.formatDateTime(date)}"
        )
        requireView().findViewById<DayHorizontalSelector>(R.id.daySelector).scrollToDate(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
        // load ten days before and ten days after the given date
        calendar.add(Calendar.DAY_OF_MONTH, -10)
        val start = calendar.time
        calendar.add(Calendar.DAY_OF_MONTH, 20)
        val end = calendar.time
        showLoading()
        presenter?.getData(
            CommonUtil.formatDate(start),
            CommonUtil.formatDate(end),
            date = date
        )
    }

    /**
     * Hands the date to the selector's reloadDays as year, one-based month and day. initViews
     * calls it with the earliest allowed date.
     */
    fun setSelectedDate(date: Date) {
        val calendar = Calendar.getInstance()
        calendar.time = date
        requireView().findViewById<DayHorizontalSelector>(R.id.daySelector).reloadDays(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * These two read view with a null check, so they do nothing when there is no view. Most other
     * methods use requireView instead.
     */
    fun showLoading() {
        view?.findViewById<ProgressLayout>(R.id.progressBar)?.show()
    }

    fun hideLoading() {
        view?.findViewById<ProgressLayout>(R.id.progressBar)?.hide()
    }

    /**
     * Adds pages of days to one edge while keeping what is already loaded. The refresh animation
     * is stopped on either path before the success check. On success, the new days are inserted,
     * and then the target is found by its day rather than by a stored index, because inserting at
     * 0 shifts every position. For example, with 11 loaded days and 11 prepended, the old first
     * day moves to 11 and the target F-1 sits at 10.
     */
    override fun onGetMoreDataCompleted(
        success: Boolean,
        data: List<ManyDayBodyWrapper>?,
        message: String?,
        isLeft: Boolean, scrollTo: Date?
    ) {
        if (isLeft) {
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout).onRefreshComplete()
        } else {
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout).onRefreshComplete()
        }
        if (!success) {
            Toast.makeText(context, message ?: "获取数据失败", Toast.LENGTH_SHORT).show()
            hideLoading()
            return
        }
        data?.let {
            if (isLeft) {
                adapter.wrappers.addAll(0, it)
            } else {
                adapter.wrappers.addAll(it)
            }
            // Uses lastOrNull with Date equality, so a target with a different time of day finds
            // nothing and no scroll happens.
            val item = adapter.wrappers.lastOrNull { wrapper ->
                wrapper.data.day == scrollTo
            }
            item?.let {
                val position = adapter.wrappers.indexOf(it)
                SuperSenseLogger.debug(
                    TAG,
                    "scroll to position: $position, date: ${
                        CommonUtil.formatDate(
                            item.data.day
                        )
                    }"
                )
                snapHelper.scrollToPosition(position)
                setDaySelector(position, false)
                updateDetailView(position)
            }
            // Edge loading is re-evaluated after every insert. The right edge stops once the last
            // day equals today, and the left edge stops once the first day equals the earliest
            // allowed date.
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableRightLoadMore(
                    adapter.wrappers[adapter.wrappers.size - 1].data.day != today
                )
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableLeftLoadMore(
                    adapter.wrappers[0].data.day != UserStore.minDate
                )
            SuperSenseLogger.debug(
                TAG,
                "day: ${CommonUtil.formatDateTime(adapter.wrappers[0].data.day)}, ${
                    CommonUtil.formatDateTime(
                        UserStore.getUserInfo()?.minDate ?: Date()
                    )
                }"
            )
        }
        // Runs whether or not data was null, and the success toast follows either way.
        adapter.notifyDataSetChanged()
        Toast.makeText(context, "数据加载成功", Toast.LENGTH_SHORT).show()
    }

    /**
     * Replaces the whole list with a fresh window. A non-null data list must have at least one
     * item, because its first and last entries are read. A null list leaves the list empty with
     * the edge flags unchanged.
     */
    override fun onGetDataCompleted(
        success: Boolean,
        data: List<ManyDayBodyWrapper>?,
        message: String?,
        isNear: Boolean,
        targetDate: Date
    ) {
        if (!success) {
            Toast.makeText(context, message ?: "获取数据失败", Toast.LENGTH_SHORT).show()
            hideLoading()
            return
        }
        adapter.wrappers.clear()
        data?.let {
            adapter.wrappers.addAll(it)
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableRightLoadMore(
                    it[it.size - 1].data.day != today
                )
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableLeftLoadMore(
                    it[0].data.day != UserStore.minDate
                )

        }
        adapter.notifyDataSetChanged()

        // Runs on Dispatchers.Default and waits 300 ms after notifyDataSetChanged before touching
        // the list, then switches to Main for the view work. If the view is destroyed during the
        // wait, onDestroyView cancels this coroutine, so requireView is not reached without a
        // view.
        launch {
            delay(300)
            SuperSenseLogger.debug(
                TAG,
                "find date: ${CommonUtil.formatDateTime(targetDate)}"
            )
            withContext(Dispatchers.Main) {
                // Matches with compareTo, which is exact to the millisecond, and keeps the last
                // match. When nothing matches, the index is -1: the list stays where it is, but
                // the spinner is still hidden.
                val index =
                    adapter.wrappers.indexOfLast { it.data.day.compareTo(targetDate) == 0 }
                SuperSenseLogger.debug(
                    TAG,
                    "find day: ${CommonUtil.formatDateTime(targetDate)}, pos: $index"
                )
                if (index >= 0 && index < adapter.wrappers.size) {
                    snapHelper.snapToPosition(index)
                    SuperSenseLogger.debug(TAG, "setDaySelector by refresh data")
                    setDaySelector(index, true)
                    updateDetailView(index)
                }
                hideLoading()
            }

        }
    }

    /**
     * Rebuilds the list after a refresh of one task, without scrolling. The detail panel is
     * redrawn only when a loaded day has the returned taskId; a null taskId matches nothing. That
     * day is also sent to a parent TabPagerFragment, if there is one. The host MainActivity is
     * then told the task id.
     */
    override fun onRefreshCompleted(
        success: Boolean,
        data: List<ManyDayBodyWrapper>?,
        taskId: Long?,
        message: String?
    ) {
        // The spinner is hidden before the success check, so it is gone on both paths.
        hideLoading()
        if (!success) {
            Toast.makeText(context, message ?: "刷新失败", Toast.LENGTH_SHORT).show()
            hideLoading()
            return
        }
        adapter.wrappers.clear()
        data?.let {
            adapter.wrappers.addAll(it)
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableRightLoadMore(
                    it[it.size - 1].data.day != today
                )
            requireView().findViewById<HorizontalRefreshLayout>(R.id.refreshLayout)
                .setEnableLeftLoadMore(
                    it[0].data.day != UserStore.minDate
                )

        }
        adapter.notifyDataSetChanged()

        val wrapper = adapter.wrappers.firstOrNull {
            taskId != null && it.data.id == taskId
        }
        wrapper?.run {
            updateDetailView(adapter.wrappers.indexOf(this))
            (parentFragment as? TabPagerFragment)?.notifyOtherPagesDate(this.data.day)
        }

        SuperSenseLogger.debug(
            TAG,
            "刷新主页和报告频道, id: $taskId"
        )
        taskId?.let {
            if (activity is MainActivity) {
                (activity as MainActivity).refreshHomeWithTime(it)
            }
        }
    }

    /**
     * After a day is converted to scored, the host MainActivity is told about it. If the day is
     * still loaded, the list is reloaded from the first to the last loaded day, so it keeps the
     * same extent. A null data value skips both steps.
     */
    override fun onChangeToScoreCompleted(success: Boolean, data: BodyDailyUIData?, msg: String?) {
        hideLoading()
        if (!success) {
            Toast.makeText(context, msg ?: "操作失败", Toast.LENGTH_SHORT).show()
            return
        }
        data?.let {
            if (activity is MainActivity) {
                (activity as MainActivity).refreshHomeWithTime(data.id)
            }
            val wrapper = adapter.wrappers.firstOrNull { wrapper ->
                wrapper.data.id == data.id
            }
            wrapper?.let {
                showLoading()
                presenter?.refreshData(
                    adapter.wrappers.first().data.day,
                    adapter.wrappers.last().data.day,
                    it.data.id
                )
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Coroutines launched for this view end with it; the scope stays for the next view.
        coroutineContext.cancelChildren()
    }

    /**
     * Ignores its date argument and reads the selector's currentDate instead. A null currentDate
     * does nothing. It requests the same ten-days-either-side window as the selector listener, but
     * also shows the spinner.
     */
    override fun onDateSelected(date: Date) {
        requireView().findViewById<DayHorizontalSelector>(R.id.daySelector).currentDate?.let {
            val calendar = Calendar.getInstance()
            calendar.set(it.realYear, it.realMonth - 1, it.realDay)
            val selectedDay = calendar.time
            val navStart = CommonUtil.parseDate(CommonUtil.formatDate(selectedDay))
            SuperSenseLogger.debug(
                TAG,
                "scroll to date: ${CommonUtil.formatDateTime(navStart)}"
            )
            calendar.add(Calendar.DAY_OF_MONTH, -10)
            val rangeStart = calendar.time
            calendar.add(Calendar.DAY_OF_MONTH, 20)
            showLoading()
            presenter?.getData(
                CommonUtil.formatDate(rangeStart),
                CommonUtil.formatDate(calendar.time),
                date = navStart
            )

        }
    }

    /**
     * Only RESULT_OK results are acted on. A missing taskId extra reads as -1.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_CODE_QUESTIONNAIRE == requestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                // Refreshes only when the returned id belongs to a loaded day. The refresh spans
                // the loaded range from first to last day, and its result arrives in
                // onRefreshCompleted.
                val taskId = it.getLongExtra("taskId", -1L)
                val wrapper = adapter.wrappers.firstOrNull { wrapper ->
                    wrapper.data.id == taskId
                }
                wrapper?.let {
                    showLoading()
                    presenter?.refreshData(
                        adapter.wrappers.first().data.day,
                        adapter.wrappers.last().data.day,
                        taskId
                    )
                }
            }

        } else if (REQUEST_CODE_REPORT == requestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                // The id is passed to the host MainActivity even when it is the -1 default, and
                // the list here is not reloaded.
                val taskId = it.getLongExtra("taskId", -1L)
                if (activity is MainActivity) {
                    (activity as MainActivity).refreshOnTimeTick(taskId)
                }
            }

        }
    }
}
