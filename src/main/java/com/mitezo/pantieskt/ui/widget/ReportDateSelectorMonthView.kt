package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import com.haibin.calendarview.MonthView
import com.haibin.calendarview.b
import kotlin.properties.Delegates

class ReportDateSelectorMonthView(context: Context) : MonthView(context) {

    private var mRadius: Int by Delegates.notNull()

    override fun o() {
        // Two fifths of the smaller of q and p, in integer steps: with 100 and 80 this gives 80 /
        // 5 * 2 = 32.
        mRadius = Math.min(q, p) / 5 * 2
    }

    override fun s(canvas: Canvas?, calendar: b?, x: Int, y: Int) {
        if (calendar == null) return
        val cx = x + q / 2
        // Same centre as cyx in u(), so this text lines up with the circle drawn there.
        val cy = y + p / 2 - 16

        // Only the first entry whose c() is 2 is drawn, and any later ones are ignored.
        val lunar =
            calendar.k().firstOrNull { it.c() == 2 }
        if (lunar != null && !lunar.a().isNullOrEmpty()) {
            val lunarRect = Rect()
            g.getTextBounds(lunar.a(), 0, lunar.a().length, lunarRect)
            val lunarTextWidth = lunarRect.width()
            val lunarTextHeight = lunarRect.height()
            g.color = lunar.b()
            // The baseline sits mRadius + 5px plus the text height below the centre, which places
            // the label under the circle.
            canvas!!.drawText(
                lunar.a(),
                cx.toFloat(),
                cy + mRadius + 5f + lunarTextHeight.toFloat(),
                g
            )
        }
    }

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
        if (calendar == null) return

        // The entry whose c() is 1 sets the circle colour. The entry whose c() is 0 supplies the
        // text drawn below.
        val selectScheme = calendar.k()?.firstOrNull { it.c() == 1 }

        if (selectScheme != null) {
            i.color = selectScheme.b()
            val cxx = x + q / 2
            val cyx = y + p / 2 - 16
            canvas!!.drawCircle(cxx.toFloat(), cyx.toFloat(), mRadius.toFloat(), i)
        }

        val datePointScheme =
            calendar.k()?.firstOrNull { it.c() == 0 }
        if (datePointScheme != null) {
            j.color = datePointScheme.b()
            canvas!!.drawText(
                datePointScheme.a(),
                cx.toFloat(),
                cy + r,
                j
            )
        }
    }

    override fun t(
        canvas: Canvas?,
        calendar: b?,
        x: Int,
        y: Int,
        hasScheme: Boolean
    ): Boolean {
        return true
    }
}
