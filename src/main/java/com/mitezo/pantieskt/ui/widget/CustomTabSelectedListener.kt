/*
 * Mirrors tab selection onto each tab's custom view. The selected tab shows its tabIcon, is scaled
 * through CustomTabLayout.setTabScale, and marks its tabText and custom view as selected. The
 * unselected tab reverses all of this.
 */
package com.mitezo.pantieskt.ui.widget

import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.tabs.TabLayout
import com.quadalio.sssupersense.R

class CustomTabSelectedListener(private val tabLayout: CustomTabLayout) :
    TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView?.run {
            this.findViewById<ImageView>(R.id.tabIcon)?.let {
                // INVISIBLE rather than GONE keeps the icon's space, so the tab's contents do not
                // shift when selection changes.
                it.visibility = View.INVISIBLE
            }
        }
        val titleView = tab?.customView?.findViewById<AppCompatTextView>(R.id.tabText)
        CustomTabLayout.setTabScale(tabLayout, titleView, false)
        // Clearing the selected state lets any state lists on the text and its container switch
        // back to their unselected look.
        titleView?.isSelected = false
        tab?.customView?.isSelected = false
    }

    /**
     * Reselection changes nothing, because the tab already has its selected look.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.customView?.run {
            this.findViewById<ImageView>(R.id.tabIcon)?.let {
                it.visibility = View.VISIBLE
            }
        }
        val titleView = tab?.customView?.findViewById<AppCompatTextView>(R.id.tabText)
        CustomTabLayout.setTabScale(tabLayout, titleView, true)
        titleView?.isSelected = true
        tab?.customView?.isSelected = true
    }
}
