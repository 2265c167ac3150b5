/*
 * Lists selectable days as "month月day日" labels and reports a tapped row's position through
 * `onDayClickListener`. `days` is filled by the caller, and all binding happens in the payload
 * overload of `onBindViewHolder`.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.ItemDay
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_swipe_day.*

class DayPickerAdapter(private val context: Context) : RecyclerView.Adapter<DayPickerAdapter.DayViewHolder>() {

    val days = mutableListOf<ItemDay>()

    // Backing field for `onDayClickListener`; the property simply reads and writes it.
    private var dayClickListener:((Int) -> Unit)? = null
    var onDayClickListener:((Int) -> Unit)?
            get() = dayClickListener
            set(value) {
                dayClickListener = value
            }

    inner class DayViewHolder(override val containerView:View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DayViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_swipe_day,group,false)
        return DayViewHolder(rootView)
    }

    override fun getItemCount() = days.size

    // Intentionally empty, because the three-argument overload below does all the binding.
    override fun onBindViewHolder(holder: DayViewHolder, position: Int) {
    }

    override fun onBindViewHolder(holder: DayViewHolder, position: Int, payloads: MutableList<Any>) {
        // The base payload overload forwards to the empty two-argument version, so this call sets
        // nothing.
        super.onBindViewHolder(holder, position, payloads)
        holder.contentTv.text = "${days[position].realMonth}月${days[position].realDay}日"
        // The handler captures the position from this bind and looks up `onDayClickListener` at
        // tap time, so a listener set after binding still fires.
        holder.containerView.setOnClickListener{
            onDayClickListener?.invoke(position)
        }
    }
}
