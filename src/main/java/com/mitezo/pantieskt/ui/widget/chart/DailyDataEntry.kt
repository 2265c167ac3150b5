/*
 * Bar entry that also carries a color and extraValue, which is the bar's width in DailyBarBuffer.
 */
package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.data.BarEntry

class DailyDataEntry(x: Float, y: Float, val extraValue: Float, val color:Int) : BarEntry(x, y) {
}
