/*
 * Overlay that inflates a progress bar layout into itself and exposes the bar. show and hide
 * switch both the bar and this layout's visibility. Being clickable, the overlay takes touches
 * that would otherwise reach views beneath it.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.core.widget.ContentLoadingProgressBar
import com.quadalio.sssupersense.R

class ProgressLayout : RelativeLayout {
    val progressBar: ContentLoadingProgressBar

    /**
     * Both constructors do the same setup, so progressBar is assigned on either path.
     */
    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_progress_layout, this, true)
        progressBar = findViewById(R.id.innerProgressBar)
        isClickable = true //阻止触摸事件向下传递
    }

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
        val inflater = LayoutInflater.from(getContext())
        inflater.inflate(R.layout.view_progress_layout, this, true)
        progressBar = findViewById(R.id.innerProgressBar)
        isClickable = true //阻止触摸事件向下传递
    }

    /**
     * ContentLoadingProgressBar may delay showing or hiding the bar itself. This layout's
     * visibility, however, changes at once.
     */
    fun show() {
        progressBar.show()
        visibility = View.VISIBLE
    }

    fun hide() {
        progressBar.hide()
        visibility = View.GONE
    }
}
