/*
 * Base for dialogs that appear as a full-width sheet pinned to the bottom of the screen. The theme
 * is set in onCreate and the window attributes in onCreateView. onStart then fixes the final size.
 * Subclasses supply only the content view through createContentView, which onCreateView calls
 * last.
 */
package com.mitezo.pantieskt.ui.widget

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.quadalio.sssupersense.R

abstract class BaseBottomDialog : androidx.fragment.app.DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, for the theme to apply.
        setStyle(0, R.style.Sports_BottomSheet)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val mWindow = dialog?.window
        val mParams = mWindow?.attributes
        mParams?.gravity = Gravity.BOTTOM
        mParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        mWindow?.attributes = mParams
        return createContentView(inflater, container)
    }

    override fun onStart() {
        super.onStart()
        // Re-applied once the dialog is starting, giving full width and height sized to the
        // content. The null background removes the window's default frame.
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialog?.window?.setBackgroundDrawable(null)

    }

    abstract fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
