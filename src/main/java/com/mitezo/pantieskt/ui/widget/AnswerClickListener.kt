/*
 * Gives an AnswerListLayout single-choice behaviour: a click clears selection and dark text on
 * every other child, selects the clicked row, whitens its text and reports its position.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.view.View
import androidx.appcompat.widget.AppCompatTextView

internal class AnswerClickListener(
    private val index: Int,
    private val layout: AnswerListLayout,
    spacing: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        val childCount = layout.childCount
        for (index in 0 until childCount) {
            if (layout.getChildAt(index) != null && layout.getChildAt(index) != view) {
                layout.getChildAt(index).isSelected = false
                (layout.getChildAt(index) as AppCompatTextView)
                    .setTextColor(Color.parseColor("#2C2C2C"))
            }
        }
        view.isSelected = true
        // Uses the field index, which is the row's position from setData, not the loop variable
        // above.
        layout.onSelectedChangeListener?.invoke(index)
        (view as AppCompatTextView).setTextColor(Color.WHITE)
    }
}
