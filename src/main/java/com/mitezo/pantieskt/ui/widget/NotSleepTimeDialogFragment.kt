/*
 * Two-button confirm dialog. The window gets a transparent background in onViewCreated and its
 * size in onStart. The callbacks are read only when a button is tapped, so they may be assigned
 * any time before that.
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

/**
 * Confirmation dialog that back press and outside touch cannot close. Each button runs its
 * callback, if one is set, and then dismisses.
 */
class NotSleepTimeDialogFragment : DialogFragment() {

    /**
     * Neither callback is kept in arguments or saved state, so after the fragment is recreated
     * both are null and the buttons only dismiss.
     */
    var okCallback:(() -> Unit)? = null
    var cancelCallback:(() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_confirm2, container, false)
    }

    override fun onStart() {
        super.onStart()

        // onStart runs only while the fragment is attached, which is what the !! relies on to
        // reach the display metrics.
        val dm = activity?.resources?.displayMetrics!!
        dialog?.window?.apply {
            // Width is 85% of the screen width, e.g. 1080 px gives 918 px. Height follows the
            // content. This runs on every onStart.
            setLayout((dm.widthPixels  * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.apply {
            // A transparent window background lets only the inflated layout's own drawing show
            // around the content.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        this.setCancelable(false)

        // Buttons are looked up by id in the inflated layout, so dialog_fragment_confirm2 must
        // contain okBtn and cancelBtn as AppCompatTextView, or findViewById returns null and this
        // call throws.
        view.findViewById<AppCompatTextView>(R.id.okBtn).setOnClickListener {
            // The callback runs before dismiss, so it still sees the fragment attached.
            okCallback?.invoke()
            this.dismiss()
        }
        view.findViewById<AppCompatTextView>(R.id.cancelBtn).setOnClickListener {
            // Same order as the ok button: the callback runs first, then the dialog is dismissed.
            cancelCallback?.invoke()
            this.dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
