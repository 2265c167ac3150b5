/*
 * Fills the bar buffer from DailyDataEntry items, where each bar spans x to x plus extraValue
 * across and 0 to y up; for example x 3, extraValue 2, y 50 gives left 3, right 5, top 50.
 */
package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.buffer.BarBuffer
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet

class DailyBarBuffer(size: Int, dataSetCount: Int, containsStacks: Boolean) : BarBuffer(size, dataSetCount, containsStacks) {
    override fun feed(bds: IBarDataSet?) {
        if (bds == null) {
            return
        }
        val size = bds.entryCount

        reset()

        for (j in 0 until size) {
            // Throws ClassCastException if the set holds any other entry type.
            val entry  = bds.getEntryForIndex(j) as DailyDataEntry
            val xPosition = entry.x
            val yPosition = entry.y
            val extraValue = entry.extraValue

            addBar(xPosition, yPosition, extraValue + xPosition, 0f)
        }
    }
}
