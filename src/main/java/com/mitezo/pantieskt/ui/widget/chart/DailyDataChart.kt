/*
 * Shows one day as a row of bars on a fixed 0 to 100 scale, with axes, legend, grid, zoom and
 * touch turned off. setDailyData turns each row of three floats into a DailyDataEntry, wraps the
 * entries in a ColoredBarDataSet and swaps that set in. init installs DailyBarChartRenderer to
 * draw them.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class DailyDataChart : BarChart {

    /**
     * Always false, so highlight drawing is skipped.
     */
    override fun valuesToHighlight(): Boolean {
        return false
    }

    /**
     * Both constructors apply the same setup, so a change to one must be copied to the other.
     */
    constructor(context: Context) : super(context) {
        setFitBars(true)
        description.isEnabled = false

        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)

        xAxis.isEnabled = false

        axisLeft.isEnabled = false
        axisLeft.axisMinimum = 0f
        // The 0 to 100 range matches the 50 and 100 values that pick the bar colors.
        axisLeft.axisMaximum = 100f

        xAxis.axisMinimum = 0f

        axisRight.isEnabled = false

        legend.isEnabled = false

        setDrawGridBackground(false)

        isScaleXEnabled = false
        isScaleYEnabled = false

        mTouchEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setFitBars(true)
        description.isEnabled = false

        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)

        xAxis.isEnabled = false

        axisLeft.isEnabled = false
        axisLeft.axisMinimum = 0f
        axisLeft.axisMaximum = 100f

        xAxis.axisMinimum = 0f

        axisRight.isEnabled = false

        legend.isEnabled = false

        setDrawGridBackground(false)

        isScaleXEnabled = false
        isScaleYEnabled = false

        mTouchEnabled = false
    }

    fun setDailyData(dayCount:Float, dayDatas: List<List<Float>>) {
        val barValues = ArrayList<BarEntry>()
        val dataSets = ArrayList<IBarDataSet>()
        // The x range runs from 0 to dayCount, so entries with x beyond dayCount fall outside it.
        xAxis.axisMaximum = dayCount

        dayDatas.forEach{
            // Exact float match: only y of exactly 100 or 50 gets blue or purple, and anything
            // else is grey. This is the same rule as ColoredBarDataSet.getColor.
            val color =  if (it[1] == 100f) {
                Color.parseColor("#21B8FF")
            } else if (it[1] == 50f) {
                Color.parseColor("#A67BFF")
            } else {
                Color.parseColor("#E8E8E8")
            }

            // Each inner list needs at least three values, x, y and extraValue, or the indexing
            // throws.
            barValues.add(DailyDataEntry(it[0], it[1], it[2], color))
        }

        val dataSet = ColoredBarDataSet(barValues, "BarDataSet1")
        dataSet.setDrawValues(false)

        // Drops the first set of any data already shown before the new BarData replaces it.
        data?.apply {
            removeDataSet(0)
        }

        dataSets.add(dataSet)

        //create the barData object with the datasets
        val barData = BarData(dataSets)
        barData.getGroupWidth(0f, 0f)
        barData.barWidth = 1f
        setData(barData)
        // Recomputes axes and offsets for the new data before the next draw.
        notifyDataSetChanged()
    }

    override fun init() {
        super.init()
        // Assigned after super.init() so DailyBarChartRenderer replaces whatever super.init() put in mRenderer.
        mRenderer = DailyBarChartRenderer(this, mAnimator, mViewPortHandler)
    }
}
