/*
 * Colors each bar by its exact y value: 50 gets purple, 100 gets blue and any other value gets
 * grey, so getColor follows the data and not the color list set in the constructor.
 */
package com.mitezo.pantieskt.ui.widget.chart

import android.graphics.Color
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry

class ColoredBarDataSet : BarDataSet {
    constructor(yVals: MutableList<BarEntry>?, label: String?) : super(yVals, label) {
        setColors(
            Color.parseColor("#A67BFF"),
            Color.parseColor("#21B8FF"),
            Color.parseColor("#E8E8E8")
        )
    }

    override fun getColor(index: Int): Int {
        return when (values[index].y) {
            50.0f -> {
                Color.parseColor("#A67BFF")
            }
            100f -> {
                Color.parseColor("#21B8FF")
            }
            else -> {
                Color.parseColor("#E8E8E8")
            }
        }
    }

    public override fun getEntryIndex(e: BarEntry?): Int {
        // Uses equals on the entry list, so a null or absent entry gives -1.
        return values.indexOf(e)
    }
}
