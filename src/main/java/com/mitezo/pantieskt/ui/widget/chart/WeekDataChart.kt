/*
 * Draws a seven-bar week chart with weekday labels under the x axis and a formatted left axis,
 * using WeekDataSet and WeekDataRenderer. setWeekData maps the entry at index i to a bar at x = i
 * that carries its fill and background colors. It picks the top of the y axis from the largest
 * value.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.mitezo.pantieskt.beans.WeekViewData

class WeekDataChart : BarChart {

    /**
     * Both constructors repeat the same axis setup, so keep them in step when editing.
     */
    constructor(context: Context) : super(context) {
        setFitBars(true)
        description.isEnabled = false

        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isEnabled = true
        xAxis.textColor = Color.parseColor("#C9C9C9")
        xAxis.valueFormatter = WeekdayFormatter()

        // Bars start at 0; setWeekData sets the top on each call.
        axisLeft.axisMinimum = 0f
        axisLeft.setDrawTopYLabelEntry(false)
        axisLeft.setDrawZeroLine(false)
        axisLeft.setDrawAxisLine(false)
        axisLeft.setDrawGridLines(false)
        axisLeft.textColor = Color.parseColor("#C9C9C9")
        axisLeft.valueFormatter = WeekLeftAxisFormatter()

        axisRight.isEnabled = false

        legend.isEnabled = false

        setDrawGridBackground(false)

        isScaleXEnabled = false
        isScaleYEnabled = false
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setFitBars(true)
        description.isEnabled = false

        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.isEnabled = true
        xAxis.textColor = Color.parseColor("#C9C9C9")
        xAxis.valueFormatter = WeekdayFormatter()

        axisLeft.axisMinimum = 0f
        axisLeft.setDrawTopYLabelEntry(false)
        axisLeft.setDrawZeroLine(false)
        axisLeft.setDrawAxisLine(false)
        axisLeft.setDrawGridLines(false)
        axisLeft.textColor = Color.parseColor("#C9C9C9")
        axisLeft.valueFormatter = WeekLeftAxisFormatter()

        axisRight.isEnabled = false

        legend.isEnabled = false

        setDrawGridBackground(false)

        isScaleXEnabled = false
        isScaleYEnabled = false
    }

    fun setWeekData(weekViewDataList:Array<WeekViewData>) {
        // Any other length leaves the chart's current data unchanged.
        if (weekViewDataList.size != 7) {
            return
        }

        val barValues = ArrayList<ColoredBarEntry>()
        val dataSets = ArrayList<IBarDataSet>()

        // Starting at 0 means all-negative or all-zero values leave maxValue at 0, which takes the
        // 10 branch below.
        var maxValue = 0f
        weekViewDataList.withIndex().forEach {
            if (it.value.yValue > maxValue) {
                maxValue = it.value.yValue
            }

            barValues.add(
                ColoredBarEntry(
                    it.index.toFloat(),
                    it.value.yValue,
                    it.value.fillColor,
                    it.value.bgColor
                )
            )
        }

        // keep a minimum visible range on the y axis for small values
        if (maxValue <= 10f) {
            // For example, a week peaking at 4 shows a 0 to 10 axis, while one peaking at 25 lets
            // the chart fit the top to the data.
            axisLeft.axisMaximum = 10f
        } else {
            axisLeft.resetAxisMaximum()
        }


        val dataSet = WeekDataSet(barValues, "")
        dataSet.setDrawValues(false)


        dataSets.add(dataSet)

        //create the barData object with the datasets
        val barData = BarData(dataSets)
        barData.getGroupWidth(0f, 0f)
        // Narrow bars, a fifth of the one-unit gap between weekdays.
        barData.barWidth = 0.2f
        // There is no notifyDataSetChanged here; WeekDataViewPager calls it right after this
        // method.
        setData(barData)
    }

    /**
     * Runs from the BarChart constructor, so the custom renderer is in place before the
     * constructor bodies set up the axes.
     */
    override fun init() {
        super.init()
        // WeekDataRenderer replaces the value super.init() assigned to mRenderer.
        mRenderer = WeekDataRenderer(this, mAnimator, mViewPortHandler)
    }
}
