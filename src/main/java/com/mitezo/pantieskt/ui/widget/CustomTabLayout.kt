/*
 * Material TabLayout that hides the selection indicator and gives each tab an inflated custom view
 * holding a text and an icon. Both constructors register a CustomTabSelectedListener, and the
 * attribute constructor also reads a color used to tint tab icons. addTab builds the custom view
 * before passing the tab to the superclass. applyTabScale, also reachable through the static
 * setTabScale, shrinks unselected tab text to 85%.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.tabs.TabLayout
import com.quadalio.sssupersense.R

class CustomTabLayout : TabLayout {
    constructor(context: Context) : super(context) {
        setSelectedTabIndicator(null)
        addOnTabSelectedListener(CustomTabSelectedListener(this))
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        setSelectedTabIndicator(null)
        addOnTabSelectedListener(CustomTabSelectedListener(this))
        readAttributes(attributeSet)
    }

    companion object {
        @JvmStatic
        fun setTabScale(tabLayout: CustomTabLayout, textView: TextView?, isSelected: Boolean) {
            tabLayout.applyTabScale(textView, isSelected)
        }
    }

    /**
     * Stays null when the view is built without attributes, so icons then keep their own tint.
     */
    private var selectedTabColor: Int? = null

    private fun readAttributes(attrs: AttributeSet) {
        val typedArray = context.obtainStyledAttributes(
            attrs,
            com.google.android.material.R.styleable.TabLayout,
        )

        // Index 7 of the TabLayout styleable is read by position, and an unset attribute yields
        // white.
        selectedTabColor = typedArray.getColor(7, Color.WHITE)
        typedArray.recycle()
    }

    private fun applyTabScale(textView: TextView?, isSelected: Boolean) {
        val scale = if (isSelected) 1.0f else 0.85f

        textView?.apply {
            scaleX = scale
            scaleY = scale
        }
    }

    override fun addTab(tab: TabLayout.Tab, position: Int, selected: Boolean) {
        val layoutRes = R.layout.item_tab_view
        val customView = LayoutInflater.from(context).inflate(layoutRes, null, false)
        tab.setCustomView(customView)


        val textView = tab.customView?.findViewById<AppCompatTextView>(R.id.tabText)
        textView?.text = tab.text
        textView?.setTextColor(this.getTabTextColors())
        // The text color is the state-based tab color list, so marking the text selected shows the
        // selected color from the start.
        textView?.isSelected = selected

        tab.customView?.isSelected = selected
        applyTabScale(textView, selected)

        val iconView = tab.customView?.findViewById<ImageView>(R.id.tabIcon)
        selectedTabColor?.let {
            iconView?.imageTintList = ColorStateList.valueOf(it)
        }
        super.addTab(tab, position, selected)
    }
}
