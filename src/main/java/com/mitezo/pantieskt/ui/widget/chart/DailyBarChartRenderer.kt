/*
 * Replaces BarChartRenderer's default bar buffers with DailyBarBuffer, so the parent's drawing
 * code uses DailyBarBuffer's bar positions.
 */
package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.buffer.BarBuffer
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Draws each bar from x to x + duration (DailyBarBuffer) instead of centring it on x.
 */
class DailyBarChartRenderer(chart: BarChart, animator: ChartAnimator, viewPortHandler: ViewPortHandler) :
    BarChartRenderer(chart, animator, viewPortHandler) {

    override fun initBuffers() {
        val barData = mChart.data
        mBarBuffers = Array<BarBuffer>(barData.dataSetCount) {
            // One buffer per data set, four floats per entry (left, top, right, bottom). The size
            // of 4 per entry and the false stack flag assume entries without stacked values.
            DailyBarBuffer(barData.getDataSetByIndex(it).entryCount * 4, barData.dataSetCount, false)
        }
    }
}
