package com.mitezo.pantieskt.beans

/**
 * One chart value: its Y value plus fill and background colours held as Int.
 */
data class WeekViewData(
    //Y值
    val yValue: Float,
    //填充颜色
    val fillColor: Int,
    //背景颜色
    val bgColor: Int
)
