/*
 * Horizontal day picker: a RecyclerView with a PickerLayoutManager lists one ItemDay per calendar
 * day, labelled in month-day form, from a start date up to today. Both constructors fill the
 * DayPickerAdapter from 1 January 2020 and open on the last entry. DayCenteredListener and
 * ScrollToDayAction receive this view. scrollToDate and reloadDays work on the same adapter list,
 * and findCachedView memoises lookups by id.
 */
package com.mitezo.pantieskt.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.ItemDay
import com.mitezo.pantieskt.ui.adapters.DayPickerAdapter
import com.mitezo.pantieskt.ui.widget.layoutmanager.PickerLayoutManager
import com.quadalio.sssupersense.R
import java.util.Calendar

class DayHorizontalSelector : RelativeLayout {

    /**
     * Assigned in each constructor, so it is set before any public method can run.
     */
    lateinit var adapter: DayPickerAdapter

    /**
     * Set by scrollToDate to the matched day; it stays null until a date is found.
     */
    var currentDate: ItemDay? =
        null

    var onDaySelectListener: ((ItemDay) -> Unit)? = null

    constructor(context: Context) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.widget_day_selector, this, true)
        val recyclerView = findViewById<RecyclerView>(R.id.dayRv)!!
        val days = generateDays(2020, 1, 1)
        adapter = DayPickerAdapter(context)
        val pickerLayoutManager =
            PickerLayoutManager(context, LinearLayoutManager.HORIZONTAL, false, 0, 1.0f, false)
        pickerLayoutManager.setOnItemCenteredListener(DayCenteredListener(this))
        recyclerView.layoutManager = pickerLayoutManager
        adapter.onDayClickListener = ScrollToDayAction(this, recyclerView)
        adapter.days.clear()
        adapter.days.addAll(days)
        recyclerView.adapter = adapter
        // With a start on or before today, the last entry is today, so the list opens on the
        // current day.
        recyclerView.scrollToPosition(days.size - 1)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        LayoutInflater.from(context).inflate(R.layout.widget_day_selector, this, true)
        val recyclerView = findViewById<RecyclerView>(R.id.dayRv)!!
        val days = generateDays(2020, 1, 1)
        adapter = DayPickerAdapter(context)
        val pickerLayoutManager =
            PickerLayoutManager(context, LinearLayoutManager.HORIZONTAL, false, 0, 1.0f, false)
        pickerLayoutManager.setOnItemCenteredListener(DayCenteredListener(this))
        recyclerView.layoutManager = pickerLayoutManager
        adapter.onDayClickListener = ScrollToDayAction(this, recyclerView)
        adapter.days.clear()
        adapter.days.addAll(days)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(days.size - 1)
    }

    private fun generateDays(startYear: Int, startMonth: Int, startDay: Int): List<ItemDay> {
        val itemDays = mutableListOf<ItemDay>()
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val currentMonth = calendar.get(Calendar.MONTH) + 1
        val currentDay = calendar.get(Calendar.DATE)

        var year = startYear
        var month = startMonth - 1
        var day = startDay
        calendar.set(year, month, day)
        // The variables hold the day last added, so the loop stops right after adding today. month
        // starts 0-based only on the first check, which makes that check fail, so a start equal to
        // today still yields one entry. For example, a start of 1, 1 in the current year, run on 3
        // January, gives the 1st, 2nd and 3rd.
        while (year != currentYear || month != currentMonth || day != currentDay) {
            year = calendar.get(Calendar.YEAR)
            month = calendar.get(Calendar.MONTH) + 1
            day = calendar.get(Calendar.DAY_OF_MONTH)
            itemDays.add(ItemDay("${month}月${day}日", year, month, day))
            calendar.add(Calendar.DAY_OF_MONTH, 1)
        }
        return itemDays
    }

    fun scrollToDate(year: Int, month: Int, date: Int) {
        val index = adapter.days.indexOfFirst {
            it.realYear == year && it.realMonth == month && it.realDay == date
        }
        // Unknown dates are ignored and leave currentDate unchanged.
        if (index > -1) {
            currentDate = adapter.days[index]
            val rv = findCachedView(R.id.dayRv) as RecyclerView
            rv.smoothScrollToPosition(index)
        }
    }

    private var viewCache: HashMap<Int, View?>? = null

    var needCallBack = true

    /**
     * Replaces the list from the given 1-based month and day; unlike the constructors, it does not
     * scroll.
     */
    fun reloadDays(year: Int, month: Int, day: Int) {
        val days = generateDays(year, month, day)
        adapter.days.clear()
        adapter.days.addAll(days)
        adapter.notifyDataSetChanged()
    }

    /**
     * A null result is stored too, but it reads as a miss, so the next call looks it up again.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

}
