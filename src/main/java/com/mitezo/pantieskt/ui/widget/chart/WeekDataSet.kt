/*
 * Bar data set for a week chart in which a ColoredBarEntry supplies its own bar color and
 * background color. Other entries fall back to the three colors set in init, which the base class
 * picks by index modulo the list size.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.graphics.Color
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

class WeekDataSet(yVals: MutableList<ColoredBarEntry>?, label: String?) :
    BarDataSet(yVals, label) {

    init {
        setColors(Color.parseColor("#A67BFF"), Color.parseColor("#21B8FF"), Color.parseColor("#E8E8E8"))
    }

    /**
     * Each bar's color is taken from its entry first; the base class color list is used only for
     * entries that are not ColoredBarEntry.
     */
    override fun getColor(index: Int): Int {
        val entry = values.get(index)
        if (entry is ColoredBarEntry) {
            return entry.primaryColor
        } else {
            return super.getColor(index)
        }
    }

    /**
     * 返回该位置条目的背景颜色，不是 ColoredBarEntry 时返回 -1。
     */
    fun getBgColorAt(index: Int): Int {
        val entry = values.get(index)
        return if (entry is ColoredBarEntry) {
            entry.bgColor
        } else {
            -1
        }
    }


    /**
     * Uses the list's indexOf, so entries are matched by equals and the result is -1 when the
     * entry is absent.
     */
    override fun getEntryIndex(entry: BarEntry): Int {
        return values.indexOf(entry)
    }
}
