/*
 * Lists devices by name with a connect button on each row, and uses connectingPosition to show a
 * progress spinner on the row being connected. A tap passes that row's position to onConnectClick.
 * Nothing here changes connectingPosition, so callers set it and refresh the adapter.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.UINewDeviceListItem
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_device_bind_layout.*

class NewDeviceListAdapter(private val context: Context) : RecyclerView.Adapter<NewDeviceListAdapter.DeviceHolder>() {

    // -1 means no connection is in progress and every button shows. Any other value hides all
    // buttons and shows the spinner on that row only; for example, 2 with 4 rows leaves rows 0, 1
    // and 3 with neither.
    var connectingPosition = -1

    val devices = mutableListOf<UINewDeviceListItem>()

    var onConnectClick: ((position: Int) -> Unit)? = null

    override fun onBindViewHolder(holder: DeviceHolder, position: Int) {
        holder.titleTv.text = devices[position].deviceName
        if (connectingPosition != -1) {
            if (connectingPosition == position) {
                holder.connectBtn.visibility = View.GONE
                holder.progressBar.visibility = View.VISIBLE
            } else {
                holder.connectBtn.visibility = View.GONE
                holder.progressBar.visibility = View.GONE
            }
        } else {
            holder.connectBtn.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
        }
        holder.connectBtn.setOnClickListener {
            // Passes the position captured at bind time.
            onConnectClick?.invoke(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_device_bind_layout, parent, false)
        return DeviceHolder(view)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    inner class DeviceHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
}
