/*
 * Labels drop the fraction toward zero: 12.9 becomes "12min" and -0.5 becomes "0min".
 */
package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.formatter.ValueFormatter

/**
 * Left axis of the week chart: the y values are minutes.
 */
class WeekLeftAxisFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        return "${value.toInt()}min"
    }
}
