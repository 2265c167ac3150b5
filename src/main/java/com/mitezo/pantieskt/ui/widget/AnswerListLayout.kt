/*
 * Lays out a vertical list of clickable answer rows built from strings and tracks which one is
 * chosen. setData rebuilds every row and gives each one an AnswerClickListener, which keeps the
 * selection state on the child views themselves. getSelectedIndex reads that state back by
 * scanning the children, and onSelectedChangeListener is told of each click.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.mitezo.pantieskt.util.StatusBarUtil
import com.quadalio.sssupersense.R

class AnswerListLayout : LinearLayoutCompat {
    constructor(context: Context) : super(context) {
        orientation = LinearLayoutCompat.VERTICAL
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        orientation = LinearLayoutCompat.VERTICAL
    }

    var onSelectedChangeListener: ((Int) -> Unit)? = null
    /**
     * Returns the first selected child's position, or -1 when no row is selected or the list is
     * empty.
     */
    fun getSelectedIndex(): Int {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.isSelected) return index
        }
        return -1
    }

    fun setData(data: List<String>) {
        // Old rows are removed first, so an empty list leaves the layout blank and clears any
        // selection.
        removeAllViews()
        if (data.isEmpty()) {
            return
        }

        val spacing = StatusBarUtil.dp2px(context, 16f)
        for (index in data.indices) {
            val item = data[index]
            val answerTV = AppCompatTextView(context)
            answerTV.text = item
            answerTV.textSize = 14f
            answerTV.setTextColor(Color.parseColor("#2C2C2C"))
            answerTV.background = ContextCompat.getDrawable(context, R.drawable.bg_answer_unselected)
            answerTV.gravity = Gravity.CENTER_VERTICAL
            answerTV.setPadding(spacing, spacing, spacing, spacing)

            val params = LinearLayoutCompat.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            // Only the gaps between rows get the 16dp margin: with three answers, the second and
            // third each sit 16dp below the row before them.
            if (index != 0) {
                params.topMargin = spacing
            }

            answerTV.isClickable = true
            answerTV.setOnClickListener(AnswerClickListener(index, this, spacing))
            addView(answerTV, params)
        }
    }

}
