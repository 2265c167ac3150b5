/*
 * Runs a seven-page video guide in a ViewPager with previous, next, skip and finish buttons.
 * initViews builds one GuideVideoFragment for each index from 0 to 6. It also adds a page listener
 * that, on each page change, updates the title, plays the selected fragment's video while pausing
 * the rest, and shows or hides the buttons for the first and last page. initData reads whether the
 * guide was opened from the help center, which decides whether skipping asks for confirmation.
 * onDestroy records in shared preferences that the guide has been shown.
 */
package com.mitezo.pantieskt.ui.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager
import com.mitezo.pantieskt.presenter.BasePresenter
import com.mitezo.pantieskt.presenter.PlaceholderPresenter
import com.mitezo.pantieskt.ui.adapters.FragmentListPagerAdapter
import com.mitezo.pantieskt.ui.fragments.GuideVideoFragment
import com.mitezo.pantieskt.ui.widget.IndicatorView
import com.mitezo.pantieskt.ui.widget.MessageDialog
import com.quadalio.sssupersense.R

class GuideActivity : BaseMvpActivity<Any, BasePresenter<Any>>() {

    /**
     * True only when the launching intent carries "isStartFromHelperCenter" = true, as
     * HelpCenterActivity sends; the key's spelling differs from this property's name.
     */
    var isStartFromHelpCenter = false
        private set

    override fun getLayoutId(): Int = R.layout.activity_guide

    override fun createPresenter(): BasePresenter<Any> {
        return PlaceholderPresenter()
    }

    /**
     * Positions 1 to 6 each have their own title; 0 and any other value fall back to title_guide0.
     */
    private fun getPageTitle(position: Int): String {
        return when (position) {
            1 -> getString(R.string.title_guide1)
            2 -> getString(R.string.title_guide2)
            3 -> getString(R.string.title_guide3)
            4 -> getString(R.string.title_guide4)
            5 -> getString(R.string.title_guide5)
            6 -> getString(R.string.title_guide6)
            else -> getString(R.string.title_guide0)
        }
    }

    /**
     * OK finishes the guide and dismisses the dialog; the cancel button gets no action here.
     */
    private fun showExitDialog() {
        val messageDialog: MessageDialog = MessageDialog()
        messageDialog.setTitle(getString(R.string.tips))
        messageDialog.setMessage(getString(R.string.guide_exit_message))
        messageDialog.setOkButton(getString(R.string.msg_dialog_ok)) {
            finish()
            messageDialog.dismiss()
        }
        messageDialog.setCancelButton(getString(R.string.msg_dialog_cancel))
        messageDialog.show(supportFragmentManager, "")
    }

    override fun initData() {
        isStartFromHelpCenter = intent.getBooleanExtra("isStartFromHelperCenter", false)
    }

    override fun initViews() {
        val fragments: MutableList<GuideVideoFragment> = mutableListOf()
        for (i in 0..6) {
            val fragment = GuideVideoFragment()
            val bundle = Bundle()
            // Each fragment learns its page through the "index" argument.
            bundle.putInt("index", i)
            fragment.arguments = bundle
            fragments.add(fragment)
        }

        val adapter = FragmentListPagerAdapter(fragments, supportFragmentManager)
        findViewById<ViewPager>(R.id.contentVp).adapter = adapter
        // Keeps up to three pages on each side of the current one alive, so neighbouring fragments
        // are not recreated while swiping.
        findViewById<ViewPager>(R.id.contentVp).offscreenPageLimit = 3
        findViewById<ViewPager>(R.id.contentVp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.titleTv).text = getPageTitle(position)
                // Exactly one fragment, the one at position, plays its video. Every other fragment
                // pauses its own.
                for (i in fragments.indices) {
                    if (i == position) {
                        fragments[i].playOrResumeVideo()
                    } else {
                        fragments[i].pauseVideo()
                    }
                }
                if (position == 0) {
                    findViewById<TextView>(R.id.preBtn).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.preBtn).visibility = View.VISIBLE
                }

                // With seven fragments the last position is 6, and there the finish button
                // replaces the next button.
                if (position == fragments.size - 1) {
                    findViewById<TextView>(R.id.finishBtn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.nextBtn).visibility = View.GONE
                } else {
                    findViewById<TextView>(R.id.finishBtn).visibility = View.GONE
                    findViewById<TextView>(R.id.nextBtn).visibility = View.VISIBLE
                }
            }
        })

        // ViewPager does not call onPageSelected for the initial page, so page 0's title and the
        // next button are set here.
        findViewById<TextView>(R.id.titleTv).text = getPageTitle(0)
        findViewById<TextView>(R.id.nextBtn).visibility = View.VISIBLE

        findViewById<AppCompatTextView>(R.id.nextBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val currentPos = findViewById<ViewPager>(R.id.contentVp).currentItem
                val maxPos = fragments.size - 1
                // Advances only below the last page, e.g. from 5 to 6; on page 6 the click does
                // nothing.
                if (currentPos >= 0 && maxPos > currentPos) {
                    findViewById<ViewPager>(R.id.contentVp).setCurrentItem(currentPos + 1, true)
                }
            }

        })

        findViewById<AppCompatTextView>(R.id.preBtn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val currentPos = findViewById<ViewPager>(R.id.contentVp).currentItem
                val maxPos = fragments.size
                // Steps back only from page 1 or later, e.g. from 3 to 2; on page 0 nothing
                // happens.
                if (1 <= currentPos && maxPos > currentPos) {
                    findViewById<ViewPager>(R.id.contentVp).setCurrentItem(currentPos - 1, true)
                }
            }

        })

        // When opened from the help center, skipping closes the guide at once; otherwise the exit
        // dialog asks first.
        findViewById<AppCompatTextView>(R.id.jumpBtn).setOnClickListener {
            if (isStartFromHelpCenter) {
                finish()
            } else {
                showExitDialog()
            }
        }
        findViewById<AppCompatTextView>(R.id.finishBtn).setOnClickListener {
            finish()
        }

        findViewById<IndicatorView>(R.id.indicatorView).bindViewPager(findViewById<ViewPager>(R.id.contentVp))
    }

    override fun onDestroy() {
        super.onDestroy()
        //保存标识
        val pf = getSharedPreferences(packageName, MODE_PRIVATE)
        pf.edit().putBoolean("hasShowGuide", true).apply()
    }
}
