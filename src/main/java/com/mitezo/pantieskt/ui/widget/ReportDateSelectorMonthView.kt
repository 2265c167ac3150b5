package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import com.haibin.calendarview.MonthView
import com.haibin.calendarview.Calendar
import kotlin.properties.Delegates

class ReportDateSelectorMonthView(context: Context) : MonthView(context) {

    private var mRadius: Int by Delegates.notNull()

    override fun onPreviewHook() {
        // Two fifths of the smaller of mItemWidth and mItemHeight, in integer steps: with 100 and 80 this gives 80 /
        // 5 * 2 = 32.
        mRadius = Math.min(mItemWidth, mItemHeight) / 5 * 2
    }

    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int) {
        if (calendar == null) return
        val cx = x + mItemWidth / 2
        // Same centre as cyx in onDrawText(), so this text lines up with the circle drawn there.
        val cy = y + mItemHeight / 2 - 16

        // Only the first entry whose type is 2 is drawn, and any later ones are ignored.
        val bottomScheme =
            calendar.schemes.firstOrNull { it.type == 2 }
        if (bottomScheme != null && !bottomScheme.scheme.isNullOrEmpty()) {
            val bottomRect = Rect()
            mSchemeTextPaint.getTextBounds(bottomScheme.scheme, 0, bottomScheme.scheme.length, bottomRect)
            val bottomTextWidth = bottomRect.width()
            val bottomTextHeight = bottomRect.height()
            mSchemeTextPaint.color = bottomScheme.shcemeColor
            // The baseline sits mRadius + 5px plus the text height below the centre, which places
            // the label under the circle.
            canvas!!.drawText(
                bottomScheme.scheme,
                cx.toFloat(),
                cy + mRadius + 5f + bottomTextHeight.toFloat(),
                mSchemeTextPaint
            )
        }
    }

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
        if (calendar == null) return

        // The entry whose type is 1 sets the circle colour. The entry whose type is 0 supplies the
        // text drawn below.
        val selectScheme = calendar.schemes?.firstOrNull { it.type == 1 }

        if (selectScheme != null) {
            mSelectedPaint.color = selectScheme.shcemeColor
            val cxx = x + mItemWidth / 2
            val cyx = y + mItemHeight / 2 - 16
            canvas!!.drawCircle(cxx.toFloat(), cyx.toFloat(), mRadius.toFloat(), mSelectedPaint)
        }

        val datePointScheme =
            calendar.schemes?.firstOrNull { it.type == 0 }
        if (datePointScheme != null) {
            mCurMonthTextPaint.color = datePointScheme.shcemeColor
            canvas!!.drawText(
                datePointScheme.scheme,
                cx.toFloat(),
                cy + mTextBaseLine,
                mCurMonthTextPaint
            )
        }
    }

    override fun onDrawSelected(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean
    ): Boolean {
        return true
    }
}
