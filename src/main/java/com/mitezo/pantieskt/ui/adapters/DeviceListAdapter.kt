/*
 * Lists saved devices with their nicknames. The device flagged `priority` is shown as the default:
 * gray name, default tip and a checked box. Every other device gets a red name, an unchecked box
 * and an order label.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.DeviceListItem
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_valid_devices.*

class DeviceListAdapter(private val context: Context) : RecyclerView.Adapter<DeviceListAdapter.DeviceListViewHolder>() {

    // Filled directly by the caller, so changes show only after a notify call.
    val devices = mutableListOf<DeviceListItem>()

    inner class DeviceListViewHolder(override val containerView:View) : RecyclerView.ViewHolder(containerView),LayoutContainer



    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DeviceListViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_valid_devices,group,false)
        return DeviceListViewHolder(rootView)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: DeviceListViewHolder, position: Int) {
        holder.deviceNameTv.text = devices[position].nickname
        // Styling depends only on `priority`, so several flagged devices would each be shown as
        // default.
        if (devices[position].priority) {
            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.text_color696969))
            holder.deviceIndexTv.text = context.getString(R.string.tip_add_default)
            holder.defaultCb.isChecked = true
        } else {
            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.textColorRED))
            // The order label uses the list position plus one, so position 0 reads as device 1,
            // counting the default device's slot too.
            holder.deviceIndexTv.text = context.getString(R.string.tip_device_order,position + 1)
            holder.defaultCb.isChecked = false
        }
    }
}
