/*
 * Shows a RecyclerView of daily body-data rows and, when showReport is set, one extra report row
 * after them. Callers fill items and set showReport and reportTips; nothing here calls a notify
 * method, so callers refresh the adapter after changing them. getItemViewType picks the row kind
 * from the position alone, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * then either sends a data row through bindItem or sets the report row's text and click. Each data
 * row shows its start time, a countdown-style number, a duration rounded up after dividing by 60,
 * and a star count and tint colour both chosen from scoreLevel.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.BodyDataDailyListItem
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_body_data_daily_layout.*
import kotlinx.android.synthetic.main.item_health_report_layout.*
import java.text.SimpleDateFormat
import kotlin.math.ceil

class HomeBottomAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_REPORT = 1
    }

    /**
     * When true, one report row is added after all items. getItemCount, getItemViewType and the
     * numbering in bindItem all read this flag, so change it together with a refresh of the
     * adapter.
     */
    var showReport = false

    /**
     * Text for the report row; null leaves that text view empty.
     */
    var reportTips: String? = null

    /**
     * Data rows in display order. Index i of this list is adapter position i, because the report
     * row only ever comes after them.
     */
    val items = mutableListOf<BodyDataDailyListItem>()

    /**
     * Called with no arguments when the report row is tapped; if null, taps do nothing.
     */
    var onReportClick: (() -> Unit)? = null


    class ItemHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    class ReportHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    override fun getItemCount(): Int {
        return if (showReport) items.size + 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Only the last position is the report row. With 3 items and the report shown,
            // position 3 is TYPE_REPORT and positions 0 to 2 are items.
            showReport && position == itemCount - 1 -> TYPE_REPORT
            else -> TYPE_ITEM
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TYPE_ITEM -> {
                bindItem(position, holder as ItemHolder)
            }
            TYPE_REPORT -> {
                holder as ReportHolder
                holder.reportTipsTv.text = reportTips
                // The listener is replaced on every bind of the recycled view. It reads
                // onReportClick at tap time, so a callback assigned later still takes effect.
                holder.itemView.setOnClickListener {
                    onReportClick?.invoke()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_REPORT) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_health_report_layout, parent, false)
            ReportHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_body_data_daily_layout, parent, false)
            ItemHolder(view)
        }
    }

    private fun bindItem(index: Int, holder: ItemHolder) {
        val item = items[index]
        // Shows only the hours and minutes of startTime on a 24-hour clock, building a new
        // formatter on each bind.
        holder.timeTv.text =
            SimpleDateFormat("HH:mm").format(item.startTime)
        // Items are numbered newest first; the report row is not counted
        val times = if (showReport) {
            // With 3 items and the report row, itemCount is 4, so index 0 shows 3 and index 2
            // shows 1. Without the report, itemCount is 3 and index 0 still shows 3.
            itemCount - index - 1
        } else {
            itemCount - index
        }
        holder.timesTv.text = context.getString(R.string.the_time_x, times)
        // Divides by 60 and rounds up to a whole number. For example, a duration of 125 gives 2.08
        // and shows 3, and 0 shows 0.
        holder.durationTv.text = ceil(item.duration/60f).toInt().toString()
        setScoreStars(holder, item.scoreLevel)
        applyHealthDegreeTint(holder, item.scoreLevel)
    }

    /**
     * Level 0 uses the good colour and 1 the medium colour; any other value, including
     * out-of-range ones, uses the bad colour.
     */
    private fun applyHealthDegreeTint(holder: ItemHolder, scoreLevel: Int) {
        val color = when (scoreLevel) {
            0 -> {
                ContextCompat.getColor(context, R.color.bg_score_good)
            }
            1 -> {
                ContextCompat.getColor(context, R.color.bg_score_medium)
            }
            else -> {
                ContextCompat.getColor(context, R.color.bg_score_bad)
            }
        }
        // mutate gives this view its own drawable state, so the tint does not carry over to other
        // views that loaded the same drawable resource.
        holder.healthDegreeIv.drawable.mutate().setTint(color)
    }

    /**
     * Level n fills the first n+1 of five stars, so 0 shows one filled star and 4 shows all five.
     * Any other level leaves the images from the previous bind on the recycled row.
     */
    private fun setScoreStars(holder: ItemHolder, scoreLevel: Int) {
        when (scoreLevel) {
            0 -> {
                holder.value1Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value2Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value3Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value4Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value5Iv.setImageResource(R.drawable.ic_star_24_outlined)
            }
            1 -> {
                holder.value1Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value2Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value3Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value4Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value5Iv.setImageResource(R.drawable.ic_star_24_outlined)
            }
            2 -> {
                holder.value1Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value2Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value3Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value4Iv.setImageResource(R.drawable.ic_star_24_outlined)
                holder.value5Iv.setImageResource(R.drawable.ic_star_24_outlined)
            }
            3 -> {
                holder.value1Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value2Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value3Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value4Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value5Iv.setImageResource(R.drawable.ic_star_24_outlined)
            }
            4 -> {
                holder.value1Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value2Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value3Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value4Iv.setImageResource(R.drawable.ic_star_24_filled)
                holder.value5Iv.setImageResource(R.drawable.ic_star_24_filled)
            }
        }
    }

}
