/*
 * Hosts three report pages in a ViewPager and keeps them in step with a TabLayout, and opens a
 * date selector whose OK result makes MainActivity refresh. initViews builds the adapter, then
 * adds one listener on each side: a page change selects the matching tab, and a tab selection
 * moves the pager. The page listener is kept in a field so onDestroyView can remove it.
 * refreshAllPages resets every page through the adapter it builds.
 */
package com.mitezo.pantieskt.ui.fragments

import android.app.Activity
import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mitezo.pantieskt.presenter.ReportPresenter
import com.mitezo.pantieskt.ui.activities.MainActivity
import com.mitezo.pantieskt.ui.activities.ReportDateSelectorActivity
import com.mitezo.pantieskt.ui.adapters.FragmentListPagerAdapter
import com.mitezo.pantieskt.callback.ResetCallback
import com.quadalio.sssupersense.R
import kotlinx.android.synthetic.main.report_main_layout.*

class ReportFragment : BaseFragment<Any, ReportPresenter>() {

    companion object {
        /**
         * onActivityResult matches this code to know the result came from the date selector.
         */
        val taskRequestCode: Int = 101
    }

    // Kept so refreshAllPages can reach the pages; it stays null if initViews returns early.
    private var pagerAdapter: FragmentListPagerAdapter? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun createPresenter(): ReportPresenter = ReportPresenter()

    override fun getLayoutId(): Int = R.layout.report_main_layout

    override fun initListeners() {

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == taskRequestCode && resultCode == Activity.RESULT_OK) {
            // A null intent returns here; a missing extra still passes -1 on to refreshOnTimeTick.
            val taskId: Long = data?.getLongExtra("taskId", -1L) ?: return
            (activity as? MainActivity)?.refreshOnTimeTick(taskId)
        }
    }

    override fun initViews() {
        // Without an activity nothing is built, so refreshAllPages later does nothing.
        if (activity == null) {
            return
        }
        // List order sets page indexes (0 day, 1 simple web, 2 web), and tab indexes must match
        // it.
        val fragments: MutableList<BaseFragment<*, *>> = mutableListOf(
            DayReportFragment(),
            SimpleReportWebFragment(),
            ReportWebFragment()
        )
        pagerAdapter = FragmentListPagerAdapter(
            fragments,
            childFragmentManager
        )

        contentVp.adapter = pagerAdapter
        // A limit of 2 with three pages keeps every page alive once it is created, so switching
        // tabs keeps each page's state.
        contentVp.offscreenPageLimit = 2

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Selecting an already-selected tab only fires onTabReselected, which does
                // nothing, so the two listeners don't call each other in a loop.
                tabLayout?.getTabAt(position)?.select()
            }
        }
        pageChangeListener?.let {
            contentVp.addOnPageChangeListener(it)
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The tab index is used directly as the page index.
                contentVp.currentItem = tabLayout.selectedTabPosition
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        })
        dateSelectorIv.setOnClickListener {
            val intent = Intent(context, ReportDateSelectorActivity::class.java)
            // Started from the fragment so that the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, taskRequestCode)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Removes the same listener instance that initViews added, so the pager no longer calls
        // back into this fragment's destroyed views.
        pageChangeListener?.let {
            contentVp.removeOnPageChangeListener(it)
        }
    }

    // Hard cast: every page in the adapter must implement ResetCallback, or this throws
    // ClassCastException.
    fun refreshAllPages() {
        // Does nothing before initViews has created the adapter.
        pagerAdapter?.fragments?.forEach { fragment ->
            (fragment as ResetCallback).onReset()
        }
    }

}
