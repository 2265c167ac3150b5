/*
 * Custom view that draws a row of filled circles, spaced evenly across its width and centred
 * vertically. The count, colour, size and alpha come from XML attributes when present. The paint
 * is set up once in init, and onDraw reuses it.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.mitezo.pantieskt.util.StatusBarUtil
import com.quadalio.sssupersense.R

class PointView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    /**
     * These defaults apply only when the view has no attributes. When attributes are given,
     * missing ones default to 12 dots of 3dp each.
     */
    private var count = 1
    private var color = 0xff000000.toInt()
    private var alpha = 255
    private var dotSize = 10f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        if (attrs != null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PointView)
            count = typedArray.getInt(R.styleable.PointView_pointCount, 12)
            color = typedArray.getColor(R.styleable.PointView_pointColor, 0xff000000.toInt())
            dotSize =
                typedArray.getDimension(R.styleable.PointView_pointSize, StatusBarUtil.dp2px(context, 3f).toFloat())
            alpha = typedArray.getInt(R.styleable.PointView_pointAlpha, 255)
            typedArray.recycle()
        }
        paint.style = Paint.Style.FILL
        paint.color = color
        // Alpha is set after color because setting the color also replaces the paint's alpha.
        paint.alpha = alpha
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Uses integer division. A width of 100 with 12 dots gives a slot of 8, centres at 4, 12
        // and so on up to 92, and 4 unused pixels at the right.
        val itemWidth = measuredWidth / count
        for (i in 0 until count) {
            val x = itemWidth * i + itemWidth / 2f
            canvas?.drawCircle(
                x,
                measuredHeight / 2f,
                dotSize / 2,
                paint
            )
        }
    }
}
