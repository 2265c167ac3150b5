package com.mitezo.pantieskt.ui.widget.chart

import com.github.mikephil.charting.data.BarEntry

/**
 * BarEntry with its own bar colour and the colour of the background behind the bar.
 */
class ColoredBarEntry(x: Float, y: Float, val primaryColor: Int, val bgColor: Int) : BarEntry(x, y)
