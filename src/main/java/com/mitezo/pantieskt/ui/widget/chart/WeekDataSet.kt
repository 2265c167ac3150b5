package com.mitezo.pantieskt.ui.widget.chart

import android.graphics.Color

class WeekDataSet(yVals: MutableList<ColoredBarEntry>?, label: String?) :
    f.c.a.a.d.b(yVals, label) {

    init {
        S0(Color.parseColor("#A67BFF"), Color.parseColor("#21B8FF"), Color.parseColor("#E8E8E8"))
    }

    /**
     * Each ColoredBarEntry supplies its own primaryColor; other entries fall back to the
     * superclass.
     */
    override fun R0(index: Int): Int {
        val entry = Z0().get(index)
        if (entry is ColoredBarEntry) {
            return entry.primaryColor
        } else {
            return super.R0(index)
        }
    }

    /**
     * 返回该位置条目的背景颜色，不是 ColoredBarEntry 时返回 -1。
     */
    fun getEntryTypeAt(index: Int): Int {
        val entry = Z0().get(index)
        return if (entry is ColoredBarEntry) {
            entry.bgColor
        } else {
            -1
        }
    }


    /**
     * indexOf returns the first equal entry, or -1 when absent.
     */
    override fun D(entry: f.c.a.a.d.c): Int {
        return Z0().indexOf(entry)
    }
}
