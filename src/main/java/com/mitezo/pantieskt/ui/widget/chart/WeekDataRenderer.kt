/*
 * Bar renderer that paints, under each WeekDataSet bar, a coloured column filling the content
 * area's full height, then lets the parent draw the bars. Other data sets are drawn unchanged.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.graphics.Canvas
import android.graphics.Paint
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.ViewPortHandler

/**
 * Draws behind each bar a full-height background in the entry's bgColor (WeekDataSet.getBgColorAt),
 * then the bar itself.
 */
class WeekDataRenderer(chart: BarChart, animator: ChartAnimator, viewPortHandler: ViewPortHandler) :
    BarChartRenderer(chart, animator, viewPortHandler) {

    private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    override fun drawDataSet(c: Canvas, dataSet: IBarDataSet, index: Int) {
        if (dataSet is WeekDataSet) {
            // The buffer holds four floats per bar, so bar j has its left edge at j*4 and its
            // right edge at j*4+2.
            val buffer = feedBuffer(dataSet, index)
            for (j in 0 until buffer.size() / 4) {
                val bgColor = dataSet.getBgColorAt(j)
                // -1: not a ColoredBarEntry, no background
                if (bgColor == -1) continue
                bgPaint.color = bgColor
                // Left and right come from the bar, top and bottom from the viewport's content
                // edges, so the column's height does not depend on the bar's value.
                c.drawRect(buffer.buffer[j * 4], mViewPortHandler.contentTop(), buffer.buffer[j * 4 + 2],
                    mViewPortHandler.contentBottom(), bgPaint)
            }
        }
        // Called after the columns, so the bars are painted on top of them.
        super.drawDataSet(c, dataSet, index)
    }
}
