package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import com.haibin.calendarview.MonthView
import com.haibin.calendarview.b
import kotlin.properties.Delegates

class CustomMonthView(context: Context) : MonthView(context) {


 private var mRadius by Delegates.notNull<Int>()

 override fun o() {
  // Two fifths of the smaller of q and p, with integer division first: q=100, p=80 gives 80/5*2 =
  // 32. mRadius throws if read before this runs.
  mRadius = Math.min(q, p) / 5 * 2
 }

 /**
  * @param canvas     canvas
  * @param calendar   日历日历calendar
  * @param x          日历Card x起点坐标
  * @param y          日历Card y起点坐标
  * @param hasScheme  是否是标记的日期
  */
 override fun t(
  canvas: Canvas?,
  calendar: b?,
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
 override fun u(
  canvas: Canvas?,
  calendar: b?,
  x: Int,
  y: Int,
  hasScheme: Boolean,
  isSelected: Boolean
 ) {
  val cx = x + q / 2
  val cy = y - p / 8
  if (hasScheme) {
   // With a scheme only the day number is drawn; otherwise a circle in paint i is drawn behind it.
   canvas!!.drawText(calendar!!.f().toString(), cx.toFloat(), (cy + r).toFloat(), j)
  } else {
   val circleX = x + q / 2
   val circleY = y + p / 2 - 16
   canvas!!.drawCircle(circleX.toFloat(), circleY.toFloat(), mRadius.toFloat(), i)
   canvas.drawText(calendar!!.f().toString(), circleX.toFloat(), (cy + r).toFloat(), j)
  }
 }


 /**
  * 绘制标记的事件
  * @param canvas   canvas
  * @param calendar 日历calendar
  * @param x        日历Card x起点坐标
  * @param y        日历Card y起点坐标
  */
 override fun s(
  canvas: Canvas?,
  calendar: b?,
  x: Int,
  y: Int
 ) {
  val cx = x + q / 2
  val cy = y + p / 2 - 16
  if (calendar != null) {
   // A value of -1 from j() leaves paint h with its previous color.
   calendar.j().takeIf { it != -1 }?.let {
    h.color = it
   }
   val scheme = calendar.k()
   if (scheme.isNotEmpty()) {
    val first = scheme[0]
    val text = first.a()
    val color = first.b()
    val bounds = Rect()
    g.getTextBounds(text, 0, text.length, bounds)
    val width = bounds.width()
    val textSize = bounds.height()
    g.color = color
    // The label sits below the circle, with its baseline at the radius plus 5px plus the text
    // height under the centre.
    canvas!!.drawText(text, cx.toFloat(), cy + mRadius + 5f + textSize, g)
   }
  }
  canvas!!.drawCircle(cx.toFloat(), cy.toFloat(), mRadius.toFloat(), h)
 }

}
