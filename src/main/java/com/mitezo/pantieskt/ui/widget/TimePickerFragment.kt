/*
 * Hosts a year-month-day wheel picker inside a bottom dialog and reports the chosen date through
 * dateCallback when okBtn is tapped. selectedDate sets where the wheels start and can be changed
 * before the view is created. tempDate follows the wheels as they move, and the ok handler passes
 * on its last value. Dismissing the picker also dismisses the fragment.
 */
package com.mitezo.pantieskt.ui.widget

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.contrarywind.view.WheelView
import com.quadalio.sssupersense.R
import java.util.Calendar
import java.util.Date

class TimePickerFragment : BaseBottomDialog() {
    val selectedDate = Calendar.getInstance()

    init {
        // Months are zero-based, so this is 1 January 1990; the time of day keeps the values from
        // when the fragment was created.
        selectedDate.set(1990, 0, 1)
    }

    var dateCallback: ((Date) -> Unit)? = null
    private lateinit var tempDate: Date

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        return layoutInflater.inflate(R.layout.fragment_time_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val startDate = Calendar.getInstance()
        // Selectable dates run from 1 January 1900 up to the moment the view is built.
        startDate.set(1900, 0, 1)
        val endDate = Calendar.getInstance()
        // Starts from the initial date, so tapping ok without scrolling returns selectedDate's
        // time.
        tempDate = selectedDate.time
        val pvTime = TimePickerBuilder(
            context
        ) { date: Date, _: View? ->
            tempDate = date
        }
            .setTimeSelectChangeListener {
                tempDate = it
            }.setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "").setRangDate(startDate, endDate).setDate(selectedDate)
            .setContentTextSize(15).setItemVisibleCount(7)
            .setDecorView(requireView().findViewById<FrameLayout>(R.id.contentLayout))
            .setBgColor(Color.WHITE)
            .setDividerType(WheelView.DividerType.RECTANGLE).setLineSpacingMultiplier(3f).build()
        pvTime.setOnDismissListener {
            dismiss()
        }
        // The picker is drawn inside contentLayout instead of as a separate dialog.
        pvTime.show(requireView().findViewById<FrameLayout>(R.id.contentLayout), false)
        val topBarView = view.findViewById<View>(R.id.topBar)
        // Hides topBar and gives barLayout and the picker container a white background with
        // rounded top corners.
        topBarView?.visibility = View.GONE
        val barLayout = view.findViewById<View>(R.id.barLayout)
        barLayout?.setBackgroundResource(R.drawable.bg_top_round_10dp_fff)
        context?.run {
            pvTime.dialogContainerLayout?.background = ContextCompat.getDrawable(this, R.drawable.bg_top_round_10dp_fff)
        }
        requireView().findViewById<Button>(R.id.okBtn)?.setOnClickListener {
            // Passes tempDate as last updated, whether by a wheel change or by the picker's own
            // select callback.
            dateCallback?.invoke(tempDate)
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
