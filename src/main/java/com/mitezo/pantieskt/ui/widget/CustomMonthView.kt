package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import com.haibin.calendarview.MonthView
import com.haibin.calendarview.Calendar
import kotlin.properties.Delegates

class CustomMonthView(context: Context) : MonthView(context) {


 private var mRadius by Delegates.notNull<Int>()

 override fun onPreviewHook() {
  // Two fifths of the smaller of mItemWidth and mItemHeight, with integer division first: mItemWidth=100, mItemHeight=80 gives 80/5*2 =
  // 32. mRadius throws if read before this runs.
  mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2
 }

 /**
  * @param canvas     canvas
  * @param calendar   日历日历calendar
  * @param x          日历Card x起点坐标
  * @param y          日历Card y起点坐标
  * @param hasScheme  是否是标记的日期
  */
 override fun onDrawSelected(
  canvas: Canvas?,
  calendar: Calendar?,
  x: Int,
  y: Int,
  hasScheme: Boolean
 ): Boolean {
  return true
 }

 /**
  * @param canvas     canvas
  * @param calendar   日历calendar
  * @param x          日历Card x起点坐标
  * @param y          日历Card y起点坐标
  * @param hasScheme  是否是标记的日期
  * @param isSelected 是否选中
  */
 override fun onDrawText(
  canvas: Canvas?,
  calendar: Calendar?,
  x: Int,
  y: Int,
  hasScheme: Boolean,
  isSelected: Boolean
 ) {
  val cx = x + mItemWidth / 2
  val cy = y - mItemHeight / 8
  if (hasScheme) {
   // With a scheme only the day number is drawn; otherwise a circle in mSelectedPaint is drawn behind it.
   canvas!!.drawText(calendar!!.day.toString(), cx.toFloat(), (cy + mTextBaseLine).toFloat(), mCurMonthTextPaint)
  } else {
   val circleX = x + mItemWidth / 2
   val circleY = y + mItemHeight / 2 - 16
   canvas!!.drawCircle(circleX.toFloat(), circleY.toFloat(), mRadius.toFloat(), mSelectedPaint)
   canvas.drawText(calendar!!.day.toString(), circleX.toFloat(), (cy + mTextBaseLine).toFloat(), mCurMonthTextPaint)
  }
 }


 /**
  * 绘制标记的事件
  * @param canvas   canvas
  * @param calendar 日历calendar
  * @param x        日历Card x起点坐标
  * @param y        日历Card y起点坐标
  */
 override fun onDrawScheme(
  canvas: Canvas?,
  calendar: Calendar?,
  x: Int,
  y: Int
 ) {
  val cx = x + mItemWidth / 2
  val cy = y + mItemHeight / 2 - 16
  if (calendar != null) {
   // A schemeColor of -1 leaves mSchemePaint with its previous color.
   calendar.schemeColor.takeIf { it != -1 }?.let {
    mSchemePaint.color = it
   }
   val scheme = calendar.schemes
   if (scheme.isNotEmpty()) {
    val first = scheme[0]
    val text = first.scheme
    val color = first.shcemeColor
    val bounds = Rect()
    mSchemeTextPaint.getTextBounds(text, 0, text.length, bounds)
    val width = bounds.width()
    val textHeight = bounds.height()
    mSchemeTextPaint.color = color
    // The label sits below the circle, with its baseline at the radius plus 5px plus the text
    // height under the centre.
    canvas!!.drawText(text, cx.toFloat(), cy + mRadius + 5f + textHeight, mSchemeTextPaint)
   }
  }
  canvas!!.drawCircle(cx.toFloat(), cy.toFloat(), mRadius.toFloat(), mSchemePaint)
 }

}
