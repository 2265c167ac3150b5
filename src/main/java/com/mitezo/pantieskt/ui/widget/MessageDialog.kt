/*
 * Shows a general message dialog with a title, a message and up to two buttons. It is set up by
 * setters that must run before the view is created, because onViewCreated reads the fields only
 * once. The message accepts a CharSequence and uses LinkMovementMethod, so clickable spans in it
 * respond to taps. The cancel button always dismisses after its listener, while the ok button
 * dismisses only when dismissOnOk is true. show skips a manager whose state is saved or that is
 * destroyed, and logs any other failure.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.quadalio.sssupersense.R

class MessageDialog : DialogFragment() {

    private var title: String? = null
    private var message: CharSequence? = null
    private var okText: String? = null
    private var okListener: ((view: View) -> Unit)? = null
    private var cancelText: String? = null
    private var cancelListener: ((view: View) -> Unit)? = null
    /**
     * True by default; false switches the message gravity to LEFT.
     */
    private var messageCentered = true
    private var dismissOnOk = true

    override fun show(manager: FragmentManager, tag: String?) {
        // Showing after the state is saved would throw inside the transaction commit, so the call
        // returns without showing.
        if (manager.isStateSaved || manager.isDestroyed) {
            return
        }
        try {
            super.show(manager, tag)
        } catch (e: Exception) {
            SuperSenseLogger.recordException(TAG, e)
        }
    }

    fun setMessageCentered(messageCentered: Boolean) {
        this.messageCentered = messageCentered
    }

    fun setMessage(message: CharSequence?) {
        this.message = message
    }

    /**
     * 设置取消按钮文字 并设定监听函数
     */
    fun setCancelButton(text: String?, cancelListener: ((view: View) -> Unit)? = null) {
        this.cancelText = text
        this.cancelListener = cancelListener
    }

    /**
     * 设置确定按钮文字 并设定监听函数
     */
    fun setOkButton(text: String?, dismissOnOk: Boolean = true, okListener: ((view: View) -> Unit)? = null) {
        this.okText = text
        this.okListener = okListener
        this.dismissOnOk = dismissOnOk
    }

    /**
     * 设置标题内容
     */
    fun setTitle(title: String?) {
        this.title = title
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
// Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_message_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        // A null title or message clears the matching text view.
        requireView().findViewById<AppCompatTextView>(R.id.titleTv).text = title
        requireView().findViewById<AppCompatTextView>(R.id.messageTv).text = message
        requireView().findViewById<AppCompatTextView>(R.id.messageTv).movementMethod =
                LinkMovementMethod.getInstance()
        // Only the left-aligned case is applied in code, so the centered case relies on the
        // layout's own gravity.
        if (!messageCentered) {
            requireView().findViewById<AppCompatTextView>(R.id.messageTv).run {
                gravity = Gravity.LEFT
            }
        }
        // Visibility depends on emptiness, but the listener depends on null. An empty, non-null
        // text hides the row yet still marks the button visible and wires its click.
        if (okText.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.okBtnLayout)?.visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.okBtn).text = okText
        }
        if (okText != null) {
            requireView().findViewById<AppCompatTextView>(R.id.okBtn).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.okBtn).setOnClickListener {
                okListener?.invoke(it)
                // With dismissOnOk false the dialog stays open, and the listener must dismiss it.
                if (dismissOnOk) {
                    dismiss()
                }
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so the cancel row is hidden in both cases.
        if (TextUtils.isEmpty(cancelText)) {
            requireView().findViewById<RelativeLayout>(R.id.cancelBtnLayout)?.visibility = View.GONE
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.cancelBtn).text = cancelText
        }
        if (cancelText != null) {
            requireView().findViewById<AppCompatTextView>(R.id.cancelBtn).visibility = View.VISIBLE
            requireView().findViewById<AppCompatTextView>(R.id.cancelBtn).setOnClickListener {
                // Unlike ok, cancel always dismisses after its listener.
                cancelListener?.invoke(it)
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private const val TAG = "MsgDialog"
    }
}
