/*
 * Loads the daily body-data list through HomePresenter, gives it to the child HomeTopFragment, and
 * renders the day that fragment selects in one of three layouts. Data goes from initListeners to
 * presenter.getBodyData, then back through onGetBodyDailyDataCompleted into dailyList and
 * topFragment.setTodayData. topFragment's onPositionSelected callback then drives showDayDetail,
 * whose index must match a position in dailyList. Score conversion, questionnaire and report
 * results reload the list through initListeners or ask the hosting MainActivity to refresh.
 * topFragment is assigned in initViews, so initViews must run before any presenter callback
 * arrives.
 */
package com.mitezo.pantieskt.ui.fragments

import android.app.Activity
import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.mitezo.pantieskt.beans.BodyDataDaily
import com.mitezo.pantieskt.callback.BodyDataCallback
import com.mitezo.pantieskt.presenter.HomePresenter
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.mitezo.pantieskt.ui.activities.ReportDateActivity
import com.mitezo.pantieskt.ui.adapters.HomeBottomAdapter
import com.mitezo.pantieskt.ui.widget.ConfirmDialogFragment
import com.mitezo.pantieskt.util.CommonUtil
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.fragment_body_data.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlin.math.ceil

class BodyDataFragment : BaseFragment<BodyDataCallback, HomePresenter>(),
    BodyDataCallback, CoroutineScope by MainScope() {
    companion object {
        /**
         * Request codes that onActivityResult uses to tell questionnaire results apart from report
         * results.
         */
        val REQUEST_QUESTIONNAIRE = 100
        val REQUEST_REPORT = 101
    }

    override fun createPresenter(): HomePresenter = HomePresenter()

    override fun getLayoutId(): Int = R.layout.fragment_body_data

    /**
     * Accessing this before initViews assigns it throws UninitializedPropertyAccessException, and
     * onGetBodyDailyDataCompleted reads it.
     */
    private lateinit var topFragment: HomeTopFragment
    /**
     * Stays null until the first successful load and is replaced as a whole on each later load; a
     * failed load keeps the previous list.
     */
    private var dailyList: List<BodyDataDaily>? = null
    private var bottomAdapter: HomeBottomAdapter? = null

    override fun initViews() {
        // The cast throws if the child fragment in topFrameLayout is not a HomeTopFragment.
        topFragment = childFragmentManager.findFragmentById(R.id.topFrameLayout) as HomeTopFragment
        topFragment.setOnDismissCallback {
            showProgress()
        }
        topFragment.onRecordStateChanged = { recording ->
            if (recording) {
                showProgress()
            } else {
                hideProgress()
            }
        }
        // Progress is hidden first, and shown again only if the upload succeeded, while the list
        // reloads and MainActivity refreshes today's date.
        topFragment.onRecordFinished = { uploaded ->
            hideProgress()
            if (uploaded) {
                showProgress()
                presenter?.getBodyData()
                (activity as MainActivity).refreshByDate(CommonUtil.parseToday())
            }
        }
        topFragment.onPositionSelected = { position ->
            showDayDetail(position)
        }

        // Stops the detail list from scrolling on its own, so it scrolls with its parent.
        detailListRv.isNestedScrollingEnabled = false
        // The adapter exists only if a context is available; later uses go through safe calls and
        // do nothing without it.
        context?.let {
            bottomAdapter = HomeBottomAdapter(it)
            detailListRv.adapter = bottomAdapter
        }
        questionnaireLayout.setOnClickListener {
            val pos = topFragment.snapPosition
            // -1 means nothing is selected. When dailyList is null the size falls back to -1, so
            // any position of 0 or more is rejected; for example, 0 >= -1 returns.
            if (pos == -1 || pos >= (dailyList?.size ?: -1)) return@setOnClickListener
            val daily = dailyList?.get(pos)
            val intent = Intent(context, QuestionnaireActivity::class.java)
            intent.putExtra("taskId", daily?.id)
            startActivityForResult(intent, REQUEST_QUESTIONNAIRE)
        }
    }

    /**
     * Also acts as the reload entry point: reload, reloadIfPresent, score conversion and
     * questionnaire results all call it.
     */
    override fun initListeners() {
        showProgress()
        presenter?.getBodyData()
    }

    private fun showDayDetail(index: Int) {
        // Hidden first so a questionnaire entry from the previously shown day does not remain when
        // the new day has no data or the index is out of range.
        questionnaireLayout.visibility = View.GONE
        val dailyList = dailyList
        if (dailyList == null || dailyList.isEmpty()) return
        if (index >= dailyList.size) return
        val daily = dailyList[index]
        // -1 hides every detail layout, 0 offers conversion to a scored day, and any other value
        // shows the full score.
        when (daily.scoreStatus) {
            -1 -> {// 暂无数据
                scoreLayout.visibility = View.GONE
                notScoreLayout.visibility = View.GONE
                questionnaireLayout.visibility = View.GONE
            }
            0 -> {// 未打分
                showNotScoredLayout(daily)
            }
            else -> {// 已打分
                showScoredLayout(daily)
            }
        }
    }

    private fun showNotScoredLayout(daily: BodyDataDaily) {
        scoreLayout.visibility = View.GONE
        notScoreLayout.visibility = View.VISIBLE
        questionnaireLayout.visibility = View.GONE
        // Rebound each time a day is shown, so the dialog converts the day currently displayed.
        changeToScoreBtn.setOnClickListener {
            val dialog = ConfirmDialogFragment()
            // The result of the conversion arrives in onChangeToScoreCompleted, which hides the
            // progress bar.
            dialog.okCallback = {
                showProgress()
                presenter?.changeToScore(daily.id)
            }
            dialog.cancelCallback = {}
            dialog.show(childFragmentManager, "ConfirmConvert2ScoreDialog")
        }
    }

    private fun showScoredLayout(daily: BodyDataDaily) {
        scoreLayout.visibility = View.VISIBLE
        notScoreLayout.visibility = View.GONE
        if (daily.questionStatus == 1) {
            questionnaireLayout.visibility = View.VISIBLE
        } else {
            questionnaireLayout.visibility = View.GONE
        }

        // startTime and endTime are asserted non-null only when the report is shown, and they fill
        // the two placeholders of the tip string.
        bottomAdapter?.showReport = (daily.showReport == 1)
        if (bottomAdapter?.showReport == true) {
            val startTime = CommonUtil.formatHourMinute(daily.startTime!!)
            val endTime = CommonUtil.formatHourMinute(daily.endTime!!)
            bottomAdapter?.reportTips = context?.getString(R.string.not_show_report_tips, startTime, endTime)
            // The report screen is opened with type 2, and its result is handled under
            // REQUEST_REPORT.
            bottomAdapter?.onReportClick = {
                context?.let {
                    val intent = Intent(it, ReportDateActivity::class.java)
                    intent.putExtra("type", 2)
                    intent.putExtra("date", daily.startTime)
                    intent.putExtra("taskId", daily.id)
                    startActivityForResult(intent, REQUEST_REPORT)
                }
            }
        }

        val totalTimes = daily.erectionTotal
        // durationTotal is divided by 60 and rounded up, so 130 gives 2.17 and then 3. It is
        // forced to 0 when erectionTotal is 0.
        val averageTimes = if (totalTimes == 0L) 0 else ceil(daily.durationTotal / 60.0f).toInt()
        val cardHealthValue = daily.weightingScore.toInt()
        val cardHealthLevelType = daily.weightingScoreLevel
        val compareWithUser = daily.compareWithUser.toInt()

        totalTimesTv.text = totalTimes.toString()
        averageTimeTv.text = averageTimes.toString()
        cardHealthValueTv.text = cardHealthValue.toString()
        var color = 0
        val cardHealthLevelName = getString(R.string.health_level_daily_caption)
        // Level 0 is green, 1 is yellow and any other value is red. The same color tints the score
        // and the span on the level name.
        when (cardHealthLevelType) {
            0 -> color = ContextCompat.getColor(context!!, R.color.colorGreen)
            1 -> color = ContextCompat.getColor(context!!, R.color.colorYellow)
            else -> color = ContextCompat.getColor(context!!, R.color.colorRed)
        }
        cardHealthValueTv.setTextColor(color)
        val spannable = SpannableStringBuilder(cardHealthLevelName)
        spannable.append(daily.weightingScoreLevelName)
        // The span covers only the appended level name, from the end of the caption to caption
        // length plus name length. The level name is asserted non-null here.
        spannable.setSpan(ForegroundColorSpan(color), cardHealthLevelName.length, cardHealthLevelName.length + daily.weightingScoreLevelName!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.append(" ")
        when (cardHealthLevelType) {
            0 -> {
                // At level 0 a questionnaire state replaces the whole caption: clear and
                // clearSpans drop text and spans. A filled questionnaire (2) is shown in blue, an
                // unfilled one (1) in the green level color.
                if (daily.questionStatus == 2) {
                    spannable.clear()
                    spannable.clearSpans()
                    val msg = getString(R.string.questionnaire_filled)
                    spannable.append(msg)
                    color = ContextCompat.getColor(context!!, R.color.colorBlue)
                    spannable.setSpan(ForegroundColorSpan(color), 0, msg.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else if (daily.questionStatus == 1) {
                    spannable.clear()
                    spannable.clearSpans()
                    val msg = getString(R.string.questionnaire_notFilled)
                    spannable.append(msg)
                    spannable.setSpan(ForegroundColorSpan(color), 0, msg.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    spannable.append(getString(R.string.perfect_card_health))
                }
                cardHealthSummaryTv.text = spannable
            }
            1 -> {
                spannable.append(getString(R.string.card_health_summary_yellow))
                cardHealthSummaryTv.text = spannable
            }
            else -> {
                spannable.append(getString(R.string.card_health_summary_red_1))
                spannable.append(" ")
                // Records where the percentage starts, so the span covers only it; compareWithUser
                // 35 gives "35%", a span of length 3.
                val txtLength = spannable.length
                val compareWithUserTxt = "$compareWithUser%"
                spannable.append(compareWithUserTxt)
                color = ContextCompat.getColor(context!!, R.color.colorCompare)
                spannable.setSpan(ForegroundColorSpan(color), txtLength, txtLength + compareWithUserTxt.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                spannable.append(" ")
                spannable.append(getString(R.string.card_health_summary_red_2))
                cardHealthSummaryTv.text = spannable
            }
        }
        // Cleared first so rows from the previous day never remain. Only entries with
        // erectionStatus 1 are kept, and a null list leaves the adapter empty.
        bottomAdapter?.items?.clear()
        daily.bodyDataDailyList?.filter { it.erectionStatus == 1 }?.let {
            bottomAdapter?.items?.addAll(it)
        }
        bottomAdapter?.notifyDataSetChanged()
    }

    override fun onGetBodyDailyDataCompleted(success: Boolean, data: List<BodyDataDaily>?, msg: String?) {
        hideProgress()
        if (!success) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            return
        }
        dailyList = data
        topFragment.setTodayData(dailyList)
    }

    /**
     * The converted day is looked up in dailyList as it stands when this callback runs, and its
     * startTime is asserted non-null.
     */
    override fun onChangeToScoreCompleted(success: Boolean, taskId: Long?, msg: String?) {
        hideProgress()
        if (success) {
            initListeners()
            val day = dailyList?.find { it.id == taskId }
            if (day != null) {
                (activity as MainActivity).refreshByDate(day.startTime!!)
            }
        } else {
            Toast.makeText(context, msg ?: "操作失败", Toast.LENGTH_SHORT).show()
        }
    }

    fun showProgress() {
        // Safe call, because the synthetic view lookup can return null when the fragment has no
        // view.
        progressBar?.show()
    }

    fun hideProgress() {
        progressBar?.hide()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_QUESTIONNAIRE && resultCode == Activity.RESULT_OK) {
            initListeners()
            // A missing extra gives -1 and a null intent gives null; in both cases the list still
            // reloads but no date refresh happens.
            val taskId = data?.getLongExtra("taskId", -1L)
            if (taskId != null && taskId != -1L) {
                val day = dailyList?.find { it.id == taskId }
                if (day != null) {
                    (activity as MainActivity).refreshByDate(day.startTime!!)
                }
            }
        } else if (requestCode == REQUEST_REPORT && resultCode == Activity.RESULT_OK) {
            // A report result does not reload the list. It only asks MainActivity to refresh for
            // the task id, which is -1 when the extra is missing.
            val intent = data ?: return
            val taskId = intent.getLongExtra("taskId", -1L)
            val activity = activity
            if (activity !is MainActivity) return
            activity.refreshOnTimeTick(taskId)
        }
    }

    /**
     * Public way to reload the list that skips any lookup.
     */
    fun reload() {
        initListeners()
    }

    // 任务在当前列表中时重新加载
    fun reloadIfPresent(taskId: Long) {
        // Nothing happens while dailyList is null, so before the first successful load this never
        // reloads.
        val daily = dailyList?.let { list -> list.find { it.id == taskId } }
        if (daily != null) {
            initListeners()
        }
    }
}
