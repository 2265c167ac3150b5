/*
 * Presents a firmware update prompt. Builder collects the version, the changelog text,
 * cancelability and two click listeners, then copies them onto a new dialog, and onViewCreated
 * renders them. The message is a localized tip followed by "v" plus the version, with only that
 * suffix colored colorPrimary. Each button runs its listener and then dismisses. show is guarded,
 * so a call after the state is saved or the manager is destroyed does nothing instead of throwing.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

/**
 * Instances come from Builder; the constructor is public so the fragment manager can recreate the
 * dialog. Its settings live in plain fields, not in fragment arguments.
 */
class FirmwareUpdateDialog : DialogFragment() {

    /**
     * Set only by Builder.build; null leaves the button as a plain dismiss.
     */
    private var okListener: ((view: View) -> Unit)? = null
    private var cancelListener: (((view: View) -> Unit))? = null
    private var version = ""
    private var updateContent = ""

    override fun show(manager: FragmentManager, tag: String?) {
        // Committing the show transaction after onSaveInstanceState would throw, so the request is
        // dropped silently.
        if (manager.isStateSaved || manager.isDestroyed) {
            return
        }
        // Any remaining failure is logged through SuperSenseLogger instead of crashing the caller.
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            SuperSenseLogger.recordException(TAG, e)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_firmware_update_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        // build set isCancelable before show, so it decides here whether the cancel row appears at
        // all.
        if (isCancelable) {
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout).visibility =
                    View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout).setOnClickListener {
                cancelListener?.invoke(it)
                dismiss()
            }
        } else {
            // A dialog that cannot be cancelled gets no cancel listener, which leaves the ok row
            // as the only way out.
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.okBtnLayout).setOnClickListener {
            okListener?.invoke(it)
            dismiss()
        }
        // Span indices: with a 10-character tip and version "2.1", versionText "v2.1" covers
        // characters 10 to 14, so only the version is colored.
        val tips = getString(R.string.dfu_update_tips1)
        val versionText = "v$version"
        val sb = SpannableStringBuilder(tips)
        sb.append(versionText)
        // INCLUSIVE_EXCLUSIVE extends the color to text inserted at the span start but not at its
        // end.
        sb.setSpan(
                ForegroundColorSpan(
                        ContextCompat.getColor(
                                view.context,
                                R.color.colorPrimary
                        )
                ),
                tips.length, (tips.length + versionText.length), Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )
        requireView().findViewById<AppCompatTextView>(R.id.messageTv).text = sb

        // The heading string and a newline come before the changelog. When there is no content,
        // nothing is set and the layout's default text stays.
        if (!updateContent.isNullOrEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.updateContentTv)
                    .text = getString(R.string.upgrade_content_title) + "\n$updateContent"
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Each setter returns the Builder through apply, so calls can be chained. The defaults are
     * cancelable, with empty version and content and no listeners.
     */
    class Builder {
        private var okListener: ((view: View) -> Unit)? = null
        private var cancelListener: (((view: View) -> Unit))? = null
        private var cancelable = true
        private var version = ""
        private var updateContent = ""

        fun setCancelable(cancelable: Boolean) = apply {
            this.cancelable = cancelable
        }

        fun setVersion(version: String) = apply {
            this.version = version
        }

        fun setUpdateContent(updateContent: String) = apply {
            this.updateContent = updateContent
        }

        fun setOkListener(callback: (view: View) -> Unit) = apply {
            this.okListener = callback
        }

        fun setCancelListener(callback: (view: View) -> Unit) = apply {
            this.cancelListener = callback
        }

        /**
         * Each call creates a fresh dialog. When false, isCancelable also makes DialogFragment
         * ignore back press and outside touch.
         */
        fun build(): FirmwareUpdateDialog {
            val dialog = FirmwareUpdateDialog()
            dialog.isCancelable = cancelable
            dialog.version = version
            dialog.cancelListener = cancelListener
            dialog.okListener = okListener
            dialog.updateContent = updateContent
            return dialog
        }

    }

    companion object {
        private const val TAG = "FirmwareUpdateDialog"
    }

}
