/*
 * Holds only a page count and the current index. The pager listener updates the index, and
 * invalidate makes onDraw repaint every dot with the new highlight.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.viewpager.widget.ViewPager

/**
 * Page dots for a ViewPager: one dot per page, centred in the view, the current page's dot
 * highlighted. bindViewPager must be called once the pager has its adapter.
 */
class IndicatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val density = context.resources.displayMetrics.density
    /**
     * Dots are 6 dp across with 8 dp gaps, converted to pixels through the screen density.
     */
    private val dotSize = 6 * density
    private val dotSpace = 8 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var count = 0
    private var current = 0

    fun bindViewPager(viewPager: ViewPager) {
        // The count is read only here; a pager with no adapter gives zero dots and nothing is
        // drawn.
        count = viewPager.adapter?.count ?: 0
        current = viewPager.currentItem
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                current = position
                invalidate()
            }
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Width of the whole row. With 3 dots at density 2 it is 3*12 + 2*16 = 68 px;
        // coerceAtLeast keeps zero dots from giving a negative gap term.
        val total = count * dotSize + (count - 1).coerceAtLeast(0) * dotSpace
        // Starts at the centre of the first dot: on a 200 px wide view, (200 - 68) / 2 + 6 = 72
        // px.
        var x = (width - total) / 2 + dotSize / 2
        for (i in 0 until count) {
            paint.color = if (i == current) Color.parseColor("#2C2C2C") else Color.parseColor("#D8D8D8")
            canvas.drawCircle(x, height / 2f, dotSize / 2, paint)
            x += dotSize + dotSpace
        }
    }
}
