/*
 * Hosts three date pages, day, week and month, in a ViewPager whose tab layout is kept in sync in
 * both directions: a page swipe selects the matching tab, and a tab tap moves the pager. Callers
 * route a date to the pages with jumpToDate, notifyOtherPagesDate or notifyAllPages, all of which
 * act through the adapter created in initViews and do nothing before it exists. The page-change
 * listener is kept in a field so onDestroyView can remove it. Page tracking is turned off for this
 * container.
 */
package com.mitezo.pantieskt.ui.fragments

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.mitezo.pantieskt.presenter.TabPagerPresenter
import com.mitezo.pantieskt.ui.adapters.FragmentListPagerAdapter
import com.mitezo.pantieskt.callback.DateCallback
import com.mitezo.pantieskt.ui.widget.CustomTabLayout
import com.quadalio.sssupersense.R
import java.util.Date
import java.util.HashMap

class TabPagerFragment : BaseFragment<Any,TabPagerPresenter>() {

    /**
     * The adapter is set only in initViews, so the date methods are no-ops until the view has been
     * created.
     */
    private var adapter: FragmentListPagerAdapter? = null
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun isPageTrackingEnabled(): Boolean {
        return false
    }

    override fun createPresenter(): TabPagerPresenter? {
        return TabPagerPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_tab_pager
    }

    /**
     * Pages are matched by type, not position, so every ViewByDayFragment in the list receives the
     * date.
     */
    fun jumpToDate(date: Date) {
        // 先切换到第一个页面
        findViewCached<ViewPager>(R.id.contentVp)!!.setCurrentItem(0, true)

        // The day page handles the date through its own scrollToDate after the switch to page 0.
        adapter?.fragments?.forEach {
            if (it is ViewByDayFragment) {
                it.scrollToDate(date)
            }
        }
    }

    /**
     * Every page except the day page must implement DateCallback, or the cast throws.
     */
    fun notifyOtherPagesDate(date: Date) {
        adapter?.fragments?.forEach {
            if (it !is ViewByDayFragment) {
                (it as DateCallback).onDateSelected(date)
            }
        }
    }

    /**
     * All pages, including the day page, must implement DateCallback.
     */
    fun notifyAllPages(date: Date) {
        adapter?.fragments?.forEach {
            (it as DateCallback).onDateSelected(date)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This runs after super.onDestroyView, which has already emptied the cache through the
        // override, so the pager is looked up afresh from the view rather than taken from the
        // cache.
        pageChangeListener?.let {
            findViewCached<ViewPager>(R.id.contentVp)!!.removeOnPageChangeListener(it)
        }
        clearViewCache()
    }

    override fun initListeners() {

    }

    override fun initViews() {
        // Without an activity, setup is skipped entirely and the adapter stays null.
        if (activity == null) return
        // List order fixes the positions (0 is the day page, 1 the week page, 2 the month page),
        // and jumpToDate depends on the day page being at 0.
        val fragments = mutableListOf<BaseFragment<*, *>>(ViewByDayFragment(), WeekDataFragment(), ViewByMonthFragment())
        adapter = FragmentListPagerAdapter(fragments = fragments, fm = childFragmentManager)
        findViewCached<ViewPager>(R.id.contentVp)!!.adapter = adapter
        // With three pages, a limit of 2 keeps every page retained once it is created, whichever
        // page is current.
        findViewCached<ViewPager>(R.id.contentVp)!!.offscreenPageLimit = 2
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Selecting the tab fires onTabSelected below, which sets currentItem to the
                // position that is already showing.
                findViewCached<TabLayout>(R.id.tabLayout)?.getTabAt(position)?.select()
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        }
        pageChangeListener?.let {
            findViewCached<ViewPager>(R.id.contentVp)!!.addOnPageChangeListener(it)
        }
        // The same id is read as a TabLayout above and as a CustomTabLayout here, and the
        // unchecked cache cast returns the same object for both.
        findViewCached<CustomTabLayout>(R.id.tabLayout)!!.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {

            override fun onTabSelected(tab: TabLayout.Tab) {
                // The position comes from the layout's selectedTabPosition, so tapping the third
                // tab moves the pager to item 2.
                findViewCached<ViewPager>(R.id.contentVp)!!.currentItem = findViewCached<CustomTabLayout>(R.id.tabLayout)!!.selectedTabPosition
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })
    }

    private var viewCache: HashMap<Int, View>? = null

    /**
     * This is a lazy map from id to view that caches only views it finds, and the onDestroyView
     * path empties it.
     */
    private fun <T : View?> findViewCached(id: Int): T? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache?.get(id)
        if (view == null) {
            view = getView()?.findViewById<View>(id) ?: return null
            viewCache?.put(id, view)
        }
        return view as T?
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }
}
