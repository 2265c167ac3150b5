/*
 * Turns PickerLayoutManager centering events into day selections on DayHorizontalSelector. The
 * centred item's day becomes the selector's currentDate and goes to its onDaySelectListener,
 * unless the selector has asked to skip one event.
 */
package com.mitezo.pantieskt.ui.widget

import android.view.View
import com.mitezo.pantieskt.ui.widget.layoutmanager.PickerLayoutManager
import com.mitezo.pantieskt.util.SuperSenseLogger

internal class DayCenteredListener(
    private val selector: DayHorizontalSelector
) : PickerLayoutManager.OnItemCenteredListener {

    override fun onItemCentered(centerView: View?, position: Int) {
        // The position must be inside the adapter data, or the lookup throws.
        val itemDay = selector.adapter.days[position]
        SuperSenseLogger.debug("DayHorizontalSelector", "enable: ${selector.needCallBack}")
        // A false needCallBack swallows exactly one centering event, leaving currentDate unchanged
        // and the listener silent, then re-arms the flag.
        if (selector.needCallBack) {
            selector.currentDate = itemDay
            // The listener is optional; when it is null, the date is still recorded in
            // currentDate.
            selector.onDaySelectListener?.invoke(itemDay)
            SuperSenseLogger.debug("DayHorizontalSelector", "select: $itemDay")
        } else {
            selector.needCallBack = true
        }
    }
}
