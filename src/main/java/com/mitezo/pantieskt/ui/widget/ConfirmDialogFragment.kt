/*
 * Shows a confirmation dialog that the user cannot cancel; its two text buttons run the optional
 * okCallback or cancelCallback and then dismiss. The callbacks are read only when a button is
 * clicked, so they may be assigned at any time before that.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.quadalio.sssupersense.R

class ConfirmDialogFragment : DialogFragment() {

    /**
     * Null means the matching button only dismisses the dialog.
     */
    var okCallback: (() -> Unit)? = null
    var cancelCallback: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_confirm_view, container, false)
    }

    override fun onStart() {
        super.onStart()
        val metrics = activity?.resources?.displayMetrics!!
        // Width is 85% of the display width in pixels: for example, 1080 px gives 918 once toInt
        // truncates it. The height follows the content.
        val width = metrics.widthPixels * 0.85
        dialog?.window?.setLayout(width.toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            // Removes the default window background, so only the inflated layout draws.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // Back press and outside touch cannot close it, so the user leaves only through one of the
        // two buttons.
        isCancelable = false
        requireView().findViewById<AppCompatTextView>(R.id.okBtn).setOnClickListener {
            // The callback runs before dismiss is requested, while the fragment is still attached.
            okCallback?.invoke()
            dismiss()
        }
        requireView().findViewById<AppCompatTextView>(R.id.cancelBtn).setOnClickListener {
            cancelCallback?.invoke()
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
