/*
 * Acts as a position callback that selects a day in a DayHorizontalSelector. It sets needCallBack,
 * smoothly scrolls the optional RecyclerView, stores the day at that adapter position as
 * currentDate and notifies onDaySelectListener.
 */
package com.mitezo.pantieskt.ui.widget

import androidx.recyclerview.widget.RecyclerView

internal class ScrollToDayAction(
        private val selector: DayHorizontalSelector,
        private val recyclerView: RecyclerView?) : (Int) -> Unit {

    private fun selectDay(position: Int) {
        selector.needCallBack = true
        recyclerView?.smoothScrollToPosition(position)
        // The same position indexes adapter.days, so the scroll target and the reported day match.
        selector.currentDate = selector.adapter.days[position]
        selector.onDaySelectListener?.invoke(selector.adapter.days[position])
    }

    override fun invoke(position: Int) {
        selectDay(position)
    }
}
