/*
 * Shows a horizontal list of daily chart cards built from `wrappers`. Entries of type `TYPE_EMPTY`
 * get a placeholder layout, and every other entry gets a chart card. Each bind first sizes the
 * card from the screen width. For chart entries it then hands the entry's `BodyDailyUIData` to
 * `bindChartItem`, which writes the time labels and turns the day's records into chart points.
 * Callers fill `wrappers` directly and must notify the adapter themselves.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.BodyDailyUIData
import com.mitezo.pantieskt.beans.DailyDataType
import com.mitezo.pantieskt.beans.ManyDayBodyWrapper
import com.mitezo.pantieskt.util.CommonUtil
import com.mitezo.pantieskt.util.StatusBarUtil
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_daily_chart.*
import java.util.Calendar

class DailyDataChartAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes: 1 marks a chart card and 0 marks the placeholder, matching the checks in
     * `onCreateViewHolder` and `onBindViewHolder`.
     */
    private val itemViewType = 1
    private var emptyViewType = 0
    /**
     * Public and mutable; the adapter never copies it, so changes show only after the caller
     * issues a notify call.
     */
    val wrappers = mutableListOf<ManyDayBodyWrapper>()

    override fun getItemCount() = wrappers.size
    /**
     * The view type is chosen per position purely from the wrapper's type, so a wrapper's `data`
     * is only read for non-empty entries.
     */
    override fun getItemViewType(position: Int) =
        if (wrappers[position].type == DailyDataType.TYPE_EMPTY) emptyViewType else itemViewType

    inner class ChartViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer

    inner class EmptyViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView),
        LayoutContainer

    /**
     * The type code picks the layout, and anything other than the placeholder code inflates a
     * chart card.
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == emptyViewType) {
            val rootView =
                LayoutInflater.from(context).inflate(R.layout.item_empty_view_layout, group, false)
            return EmptyViewHolder(rootView)
        } else {
            val rootView = LayoutInflater.from(context).inflate(R.layout.item_daily_chart, group, false)
            return ChartViewHolder(rootView)
        }
    }

    //绑定item里面的控件
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        //处理布局宽度
        val screenWidth = StatusBarUtil.getScreenWidth(context)
        val layoutParams = holder.itemView.getLayoutParams()
        // A lone card spans the whole screen, while several cards are narrowed by 26dp on each
        // side; for example, a 1080px screen where `dp2px` yields 78 gives a width of 1080 - 156 =
        // 924px.
        if (itemCount == 1) {
            layoutParams.width = screenWidth
        } else {
            layoutParams.width = screenWidth - StatusBarUtil.dp2px(context, 26F) * 2
        }
        holder.itemView.setLayoutParams(layoutParams)
        holder.itemView.invalidate()

        //处理内容部分
        if (getItemViewType(position) != emptyViewType) {
            // A non-empty wrapper must carry `data`, because the `!!` throws on null.
            val data = wrappers[position].data!!
            bindChartItem(holder as ChartViewHolder, data)
        }

    }

    private fun bindChartItem(holder: ChartViewHolder, data: BodyDailyUIData) {
        // `order` is zero-based, so order 0 of total 3 shows "1 / 3", and a single record shows no
        // label.
        holder.orderTv.text = if(data.total > 1) "${data.order + 1} / ${data.total}" else "";
        // Without both times, only the order label is written and the time texts, title and chart
        // are left as they were.
        if (data.startTime == null || data.endTime == null){
            return;
        }
        var startTime = CommonUtil.formatHourMinute(data.startTime)
        var endTime = CommonUtil.formatHourMinute(data.endTime)
        holder.startTimeTv.text = startTime
        holder.endTimeTv.text = endTime
        holder.titleTv.text = context.getString(R.string.text_curve_time_range,startTime,endTime);

        // The whole start-to-end span in seconds becomes the chart's x extent, passed along with
        // the points.
        val secondsBetween = CommonUtil.secondsBetween(data.startTime.time,data.endTime.time)
        val points = mutableListOf<List<Float>>()
        val calendar = Calendar.getInstance()
        calendar.time = data.startTime
        var xOffset = -1F
        // The records are walked in reverse list order, and each one yields a point of [x, y
        // level, duration].
        data.bodyDataDailyList.reversed().forEachIndexed { index, bodyDataDaily ->
            val yValue = when (bodyDataDaily.erectionStatus){
                0 -> 50F
                1 -> 100F
                else -> 25F
           }

            //将第一个点位放在坐标原点
            if (index == 0) {
                points.add(listOf(0F, yValue, bodyDataDaily.duration.toFloat()))
                // `xOffset` starts at -1, so the extra +1 makes the second point start exactly at
                // the first duration; durations 10, 5 and 20 place points at x 0, 10 and 15.
                xOffset += bodyDataDaily.duration + 1
            } else {
                points.add(listOf(xOffset, yValue, bodyDataDaily.duration.toFloat()))
                xOffset += bodyDataDaily.duration
            }
        }

        holder.historyDataChart.setDailyData(secondsBetween.toFloat(),points)
    }
}
