/*
 * Turns chart axis values into Chinese weekday labels, with 0 as Monday through 5 as Saturday.
 */
package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.formatter.ValueFormatter

class WeekdayFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String {
        // Values are matched as exact floats, so 6, negatives and fractions such as 2.5 all become
        // Sunday.
        return when (value) {
            0.0f -> "周一"
            1.0f -> "周二"
            2.0f -> "周三"
            3.0f -> "周四"
            4.0f -> "周五"
            5.0f -> "周六"
            else -> "周日"
        }
    }
}
