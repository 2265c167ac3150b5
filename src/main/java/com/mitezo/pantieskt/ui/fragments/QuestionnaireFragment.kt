/*
 * Shows one questionnaire question, with its answer choices and its place in the whole set, and
 * lets the host QuestionnaireActivity move between questions or submit. initViews reads the
 * question, its zero-based position and the total from the fragment arguments, fills the views,
 * and then hides buttons to suit the position. Next and complete clicks are ignored until an
 * answer is selected, and otherwise go to the host activity. The host reads the chosen answer back
 * through getSelectedAnswerIndex and getQuestionnaire.
 */
package com.mitezo.pantieskt.ui.fragments

import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.mitezo.pantieskt.beans.QuestionnaireItem
import com.mitezo.pantieskt.presenter.EmptyPresenter
import com.mitezo.pantieskt.ui.activities.QuestionnaireActivity
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_questionnaire_item.*

class QuestionnaireFragment : BaseFragment<Any, EmptyPresenter>() {

    // Set only in initViews; calling getQuestionnaire before that throws
    // UninitializedPropertyAccessException.
    lateinit var data: QuestionnaireItem

    override fun createPresenter(): EmptyPresenter {
        return EmptyPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_questionnaire_item
    }

    override fun initListeners() {
    }

    // The click handlers below treat -1 as "nothing selected".
    fun getSelectedAnswerIndex(): Int {
        return answerListLayout.getSelectedIndex()
    }

    fun getQuestionnaire(): QuestionnaireItem {
        return data
    }

    override fun initViews() {
        // Arguments must hold a QuestionnaireItem under "data", or this non-null cast fails.
        data = arguments?.getSerializable("data") as QuestionnaireItem
        // Bundle.getInt gives 0 for a missing key, so these are null only when arguments itself is
        // null.
        val position: Int? = arguments?.getInt("position")
        val total: Int? = arguments?.getInt("total")
        if (position == null || total == null) {
            return
        }

        // Position is zero-based, so position 2 of 5 shows "3/5".
        indicatorTv.text = "${position + 1}/$total"

        titleTv.text = data.questionDescribe

        // answerList must be non-null; the answers keep its order, so the selected index points
        // straight into answerList.
        answerListLayout.setData(data.answerList!!.map {
            it.answer
        })

        // With a single question, previous and next are hidden and the complete button's left
        // margin is zeroed.
        if (total == 1) {
            lastQuestionBtn.visibility = View.GONE
            nextQuestionBtn.visibility = View.GONE
            val layoutParams = completeBtn.layoutParams as LinearLayoutCompat.LayoutParams
            layoutParams.leftMargin = 0
            completeBtn.layoutParams = layoutParams
        } else {
            // For a total of 5: position 0 shows only next, positions 1–3 show previous and next,
            // and position 4 shows previous and complete.
            if (position == 0) {
                lastQuestionBtn.visibility = View.GONE
                completeBtn.visibility = View.GONE
                val layoutParams = nextQuestionBtn.layoutParams as LinearLayoutCompat.LayoutParams
                layoutParams.leftMargin = 0
                nextQuestionBtn.layoutParams = layoutParams
            } else if (position != total - 1) {
                completeBtn.visibility = View.GONE
            } else if (position == total -1) {
                nextQuestionBtn.visibility = View.GONE
            }
        }

        lastQuestionBtn.setOnClickListener {
            (activity as? QuestionnaireActivity)?.goToPreviousPage()
        }
        nextQuestionBtn.setOnClickListener {
            // 如果未选中, 则不能点击
            if (answerListLayout.getSelectedIndex() == -1) {
                return@setOnClickListener
            }
            (activity as? QuestionnaireActivity)?.goToNextPage()
        }
        completeBtn.setOnClickListener {
            // 如果未选中, 则不能点击
            if (answerListLayout.getSelectedIndex() == -1) {
                return@setOnClickListener
            }
            (activity as? QuestionnaireActivity)?.submitAnswers()
        }
        // With total 1, position 0 equals total - 1, so the complete button is restyled instead of
        // next.
        answerListLayout.onSelectedChangeListener = {
            if (position != total -1) {
                nextQuestionBtn.setTextColor(Color.parseColor("#3779FF"))
            } else {
                // context!! requires the fragment to still be attached when the selection changes.
                completeBtn.background = ContextCompat.getDrawable(context!!, R.drawable.button_selector)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
