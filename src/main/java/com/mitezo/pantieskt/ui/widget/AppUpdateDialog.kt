/*
 * Shows an update prompt with a highlighted version string and optional release notes, plus OK and
 * optional cancel buttons. AppUpdateDialogBuilder collects settings and copies them into a new
 * dialog in build(). onViewCreated then reads those copied fields to wire the buttons and fill the
 * text views, so the fields must be set before the view is created. The show override adds a guard
 * around the usual DialogFragment display.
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
import androidx.fragment.app.FragmentManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

/**
 * Instances come from AppUpdateDialogBuilder, which copies its fields into the new dialog. The
 * constructor is public so the fragment manager can recreate the dialog.
 */
class AppUpdateDialog : androidx.fragment.app.DialogFragment() {

    companion object {
        /**
         * Log tag constant
         */
        private const val TAG = "AppUpdateDialog"
    }
    /**
     * These four fields are set only by AppUpdateDialogBuilder.build(). onViewCreated reads them;
     * they are not written anywhere else.
     */
    private var cancelListener: ((View) -> Unit)? = null
    private var okListener: ((View) -> Unit)? = null
    private var version: String = ""
    private var updateContent: String = ""

    override fun show(manager: FragmentManager, tag: String?) {
        // show is skipped once the state is saved or the manager destroyed. Any exception from super.show is logged and not
        // rethrown.
        if (!manager.isStateSaved && !manager.isDestroyed) {
            try {
                super.show(manager, tag)
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_app_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Clears the window background so only the inflated layout's own drawable is visible
        // around the dialog.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // The cancel button is shown only when isCancelable is true; otherwise its layout is GONE and takes
        // no space.
        if (isCancelable) {
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout)
                .setOnClickListener {
                    cancelListener?.invoke(it)
                    dismiss()
                }
        } else {
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout).visibility = View.GONE
        }
        requireView().findViewById<RelativeLayout>(R.id.okBtnLayout).setOnClickListener {
            // The listener may be null, in which case the click only runs dismiss(). With a listener,
            // dismiss() runs after it.
            okListener?.invoke(it)
            dismiss()
        }

        val tips = getString(R.string.app_update_dialog_tips)
        // A version of "1.2.0" becomes "v1.2.0". An empty version still yields "v".
        val versionText = "v$version"
        val ss = SpannableStringBuilder(tips).apply {
            append(versionText)
            // The span covers just the appended version text. If tips has 10 characters and
            // versionText is "v1.2", the span runs from 10 to 14.
            setSpan(
                ForegroundColorSpan(ContextCompat.getColor(view.context, R.color.colorPrimary)),
                tips.length,
                tips.length + versionText.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        }
        requireView().findViewById<AppCompatTextView>(R.id.messageTv).text = ss
        // With empty content, updateContentTv keeps whatever text the layout gives it.
        if (updateContent.isNotEmpty()) {
            requireView().findViewById<AppCompatTextView>(R.id.updateContentTv).text =
                getString(R.string.updateContent) + "\n" + updateContent
        }
    }

    /**
     * Only calls super; holds no extra cleanup.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Defaults are cancelable true, no listeners, and empty strings. Each setter returns the
     * builder so calls can be chained.
     */
    class AppUpdateDialogBuilder {
        private var cancelable: Boolean = true
        private var cancelListener: ((View) -> Unit)? = null
        private var okListener: ((View) -> Unit)? = null
        private var version: String = ""
        private var updateContent: String = ""

        fun setUpdateContent(updateContent: String): AppUpdateDialogBuilder {
            this.updateContent = updateContent
            return this
        }

        fun setCancelable(cancelable: Boolean): AppUpdateDialogBuilder {
            this.cancelable = cancelable
            return this
        }

        fun setOkListener(listener: ((View) -> Unit)?): AppUpdateDialogBuilder {
            this.okListener = listener
            return this
        }

        fun setCancelListener(listener: ((View) -> Unit)?): AppUpdateDialogBuilder {
            this.cancelListener = listener
            return this
        }

        fun setVersion(version: String): AppUpdateDialogBuilder {
            this.version = version
            return this
        }

        /**
         * Copies the builder's current values, so later setter calls do not change a dialog that
         * is already built. Each call returns a fresh instance.
         */
        fun build(): AppUpdateDialog {
            val dialog = AppUpdateDialog()
            // isCancelable controls back and outside-touch dismissal, and onViewCreated also reads
            // it to show or hide the cancel button.
            dialog.isCancelable = cancelable
            dialog.version = this.version
            dialog.cancelListener = this.cancelListener
            dialog.okListener = this.okListener
            dialog.updateContent = this.updateContent
            return dialog
        }
    }
}
