/*
 * Runs a paged questionnaire for one task. initViews stores the taskId extra in the presenter,
 * initData asks the presenter for questions, and onGetDataCompleted builds one
 * QuestionnaireFragment per question into the pager. The fragments list is the shared state: it
 * drives the exit confirmation and the submitted answers, while the adapter gets its own copy.
 * After a successful submit, onSubmitCompleted opens the result page and returns the taskId to the
 * caller.
 */
package com.mitezo.pantieskt.ui.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.RelativeLayout
import com.mitezo.pantieskt.beans.QuestionnaireBean
import com.mitezo.pantieskt.callback.QuestionnaireCallback
import com.mitezo.pantieskt.presenter.QuestionnairePresenter
import com.mitezo.pantieskt.ui.adapters.FragmentListPagerAdapter
import com.mitezo.pantieskt.ui.fragments.QuestionnaireFragment
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.mitezo.pantieskt.util.StatusBarUtil
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.activity_questionnaire.*

class QuestionnaireActivity : BaseMvpActivity<QuestionnaireCallback, QuestionnairePresenter>(), QuestionnaireCallback {

    // Holds the fragments in question order and is filled only on a successful load. Before that,
    // submitAnswers sends an empty list and the exit check finds nothing.
    private val fragments = mutableListOf<QuestionnaireFragment>()

    private var pagerAdapter: FragmentListPagerAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_questionnaire
    }

    override fun createPresenter() = QuestionnairePresenter()

    override fun initViews() {
        StatusBarUtil.setTranslucent(this, true)
        StatusBarUtil.getStatusBarHeight(this).let {
            if (it > 0) {
                SuperSenseLogger.debug(TAG, "status bar height: $it")
                val lp = spaceView.layoutParams as RelativeLayout.LayoutParams
                lp.height = it
                spaceView.layoutParams = lp
            }
        }

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        toolbar.setNavigationOnClickListener { showExitDialog() }

        // A missing taskId extra becomes -1.
        presenter?.taskId = intent.getLongExtra("taskId", -1)
        SuperSenseLogger.debug(TAG, "id: ${presenter?.taskId}")
    }

    fun isStatusBarTransparent(): Boolean {
        return true
    }

    override fun initData() {
        showProgress()
        presenter?.getData()
    }

    fun showProgress() {
        progressBar?.show()
    }

    fun hideProgress() {
        progressBar?.hide()
    }

    // Progress is hidden on every outcome. A successful call with a null bean returns without
    // building pages or showing a message.
    override fun onGetDataCompleted(success: Boolean, bean: QuestionnaireBean?, message: String?) {
        hideProgress()
        if (success) {
            bean ?: return
            // Each fragment gets its question, a zero-based position and the total; three
            // questions give positions 0, 1 and 2, each with total 3.
            val fragmentList = bean.questionList.orEmpty().mapIndexed { index, question ->
                val fragment = QuestionnaireFragment()
                val args = Bundle().apply {
                    putSerializable("data", question)
                    putInt("position", index)
                    putInt("total", bean.questionList.orEmpty().size)
                }
                fragment.arguments = args
                return@mapIndexed fragment
            }
            fragments.clear()
            fragments.addAll(fragmentList)
            pagerAdapter = FragmentListPagerAdapter(fragments.toMutableList(), this@QuestionnaireActivity.supportFragmentManager)
            contentVp.adapter = pagerAdapter
            // Keeps as many off-screen pages as there are questions, so fragments and their
            // selections stay alive while paging.
            contentVp.setOffscreenPageLimit(fragmentList.size)
            pagerAdapter?.notifyDataSetChanged()
        } else {
            showMessageDialog(message = message ?: "获取数据失败")
        }
    }

    // Confirmation is asked only if some fragment's getSelectedAnswerIndex is not -1. With nothing
    // answered, the screen closes at once.
    private fun showExitDialog() {
        fragments.firstOrNull { fragment ->
            return@firstOrNull fragment.getSelectedAnswerIndex() != -1
        }?.let {
            val dialog = MessageDialog().apply {
                setTitle(getString(R.string.warm_tips))
                setMessage(getString(R.string.confirm_to_abort_answer))
                setOkButton(getString(R.string.msg_dialog_ok), true) { finish() }
                setCancelButton(getString(R.string.msg_dialog_cancel))
            }
            dialog.show(supportFragmentManager, "")
        } ?: run { finish() }
    }

    fun goToNextPage() {
        contentVp.setCurrentItem(contentVp.currentItem + 1, true)
    }

    fun goToPreviousPage() {
        contentVp.setCurrentItem(contentVp.currentItem - 1, true)
    }

    fun submitAnswers() {
        showProgress()
        // Sends one map per fragment in page order; an unanswered question goes out with index -1.
        presenter?.submit(fragments.map { fragment ->
            mapOf("questionId" to fragment.getQuestionnaire().id, "index" to fragment.getSelectedAnswerIndex())
        })
    }

    override fun onSubmitCompleted(success: Boolean, url: String?, message: String?) {
        hideProgress()
        if (success) {
            startActivity(Intent(this@QuestionnaireActivity, QuestionnaireResultActivity::class.java).apply {
                putExtra("url", url)
            })
            val data = Intent()
            // The caller gets RESULT_OK with the taskId, e.g. 42 when this screen was launched
            // with taskId 42, or -1 if the presenter is absent.
            data.putExtra("taskId", presenter?.taskId ?: -1L)
            setResult(Activity.RESULT_OK, data)
            finish()
        } else {
            showMessageDialog(message = "提交失败")
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is consumed here so it goes through the same exit check as the toolbar arrow.
        if (keyCode == KeyEvent.KEYCODE_BACK) {//获取back键
            showExitDialog() //自定义处理
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {

        private const val TAG = "QuestionnaireActivity"
    }
}
