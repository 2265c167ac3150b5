package com.mitezo.pantieskt.ui.widget

import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.ItemDay

internal class ScrollToDayAction(
        private val selector: DayHorizontalSelector,
        private val recyclerView: RecyclerView?) : (Int) -> Unit {

    /**
     * Re-arms needCallBack so the centering after this scroll is not swallowed. currentDate and
     * the listener update at once, before the smooth scroll finishes.
     */
    private fun selectDay(position: Int) {
        selector.needCallBack = true
        recyclerView?.smoothScrollToPosition(position)
        selector.currentDate = selector.adapter.days[position] as ItemDay
        selector.onDaySelectListener?.invoke(selector.adapter.days[position] as ItemDay)
    }

    override fun invoke(position: Int) {
        selectDay(position)
    }
}
