/*
 * Shows one chart card per BodyDataDaily in dailyList, or a single placeholder card when the list
 * is empty; the placeholder's message depends on isConnected. The view type depends only on
 * whether the list is empty. Before binding, onBindViewHolder sizes each card from the screen
 * width: the placeholder and a lone chart take the full width, and several charts are narrowed.
 * bindChart fills in the time labels and turns the day's sub-items into offset, height and
 * duration bars for the chart view.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.BodyDataDaily
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_body_data_daily_chart_layout.*
import kotlinx.android.synthetic.main.item_body_data_daliy_empty_layout.*
import java.util.Calendar

class TodayDataChartAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val TYPE_EMPTY = 0
    private val TYPE_CHART = 1

    /**
     * Read only by the placeholder: true shows the plain no-data view, and false shows the
     * not-connected view.
     */
    var isConnected = false


    /**
     * As a read-only list, this changes only by assignment, after which callers must refresh the
     * adapter.
     */
    var dailyList = listOf<BodyDataDaily>()



    inner class EmptyHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    inner class ChartHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    override fun getItemCount(): Int {
        // An empty list still yields one row, the placeholder, so the list always has at least one
        // row.
        return if (dailyList.size > 0) dailyList.size else 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (dailyList.isEmpty()) TYPE_EMPTY else TYPE_CHART
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == TYPE_EMPTY) {
            val screenWidth = StatusBarUtil.getScreenWidth(context)
            val layoutParams = holder.itemView.layoutParams
            layoutParams.width = screenWidth
            holder.itemView.layoutParams = layoutParams

            holder as EmptyHolder
            if (isConnected) {
                holder.emptyDataView.visibility = View.VISIBLE
                holder.emptyDataNotConnectedView.visibility = View.GONE
            } else {
                holder.emptyDataView.visibility = View.GONE
                holder.emptyDataNotConnectedView.visibility = View.VISIBLE
            }
        } else {
            val screenWidth = StatusBarUtil.getScreenWidth(context)
            val layoutParams = holder.itemView.layoutParams
            // A single chart fills the screen; with several charts, each card is the screen width
            // minus 26dp on each side.
            if(itemCount == 1) {
                layoutParams.width = screenWidth
            } else {
                layoutParams.width = screenWidth - StatusBarUtil.dpToPx(context, 26f) * 2
            }
            holder.itemView.layoutParams = layoutParams

            holder as ChartHolder
            bindChart(holder, position, dailyList[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType  == TYPE_EMPTY) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_body_data_daliy_empty_layout, parent, false)
            EmptyHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_body_data_daily_chart_layout, parent, false)
            ChartHolder(view)
        }
    }

    private fun bindChart(holder: ChartHolder, position: Int, bodyDataDaily: BodyDataDaily) {
        // Shows a counter such as "2 / 3" for the second of three charts, and nothing when there
        // is only one chart.
        holder.orderTv.text = if (itemCount > 1) "${position + 1} / $itemCount" else ""
        // Both times are force-unwrapped, so a BodyDataDaily without a start or end time throws
        // here.
        val startTimeText = CommonUtil.formatHourMinute(bodyDataDaily.startTime!!)
        val endTimeText = CommonUtil.formatHourMinute(bodyDataDaily.endTime!!)
        holder.startTimeTv.text = startTimeText
        holder.endTimeTv.text = endTimeText
        holder.titleTv.text = context.getString(R.string.x_to_x, startTimeText, endTimeText)
        // This total span in seconds is the chart's full range, passed along in setDailyData.
        val seconds = CommonUtil.secondsBetween(bodyDataDaily.startTime.time, bodyDataDaily.endTime.time)
        // Each entry: start offset, bar height for the status, duration
        val bars = mutableListOf<List<Float>>()
        val list = bodyDataDaily.bodyDataDailyList
        // A null sub-list draws a single bar of the lowest height, 25, across the whole span.
        if (list == null) {
            bars.add(listOf(0f, 25f, seconds.toFloat()))
        } else {
            val calendar = Calendar.getInstance()
            calendar.time = bodyDataDaily.startTime
            var offset = -1f
            // Sub-items are drawn in reverse of their stored order, each bar starting where the
            // previous one ended. offset starts at -1 so that after the first bar it equals that
            // bar's duration. For example, durations 30 then 45 give bars at 0 and 30 and leave
            // offset at 75.
            list.reversed().forEachIndexed { index, item ->
                val barHeight = when (item.erectionStatus) {
                    0 -> {
                        50f
                    }
                    1 -> {
                        100f
                    }
                    else -> {
                        25f
                    }
                }
                if (index == 0) {
                    bars.add(listOf(0f, barHeight, item.duration.toFloat()))
                    offset += 1 + item.duration.toFloat()
                } else {
                    bars.add(listOf(offset, barHeight, item.duration.toFloat()))
                    offset += item.duration.toFloat()
                }
            }
        }
        holder.historyDataChart.setDailyData(seconds.toFloat(), bars)
    }

}
