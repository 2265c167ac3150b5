/*
 * Shows discovered devices with name, "added" mark and exactly one of four controls: connect
 * button, progress bar, default checkbox or disabled-status button. The choice comes from each
 * item's `isConnecting`, `isConnected`, `isAdded` and `isAlive` flags. A full bind recomputes
 * everything, while a Bundle payload lets callers refresh only the parts named by its keys.
 * Tapping connect reports the adapter position to the listener given at holder creation and flips
 * that row to the progress bar without changing `devices`.
 */
package com.mitezo.pantieskt.ui.adapters

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mitezo.pantieskt.beans.UINewDeviceListItem
import com.quadalio.sssupersense.R
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_new_device.*

class DeviceConnectAdapter(private val context: Context) : RecyclerView.Adapter<DeviceConnectAdapter.DeviceViewHolder>() {

    val devices = mutableListOf<UINewDeviceListItem>()

    private var clickListener:((Int) -> Unit)? = null

    // The listener is passed into each holder when it is created, so it must be set before rows
    // are created; later changes do not reach existing holders.
    fun setOnItemClickListener(listener: ((Int) -> Unit)?) {
        clickListener = listener
    }

    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): DeviceViewHolder {
        val rootView = LayoutInflater.from(context).inflate(R.layout.item_new_device, group, false)
        return DeviceViewHolder(rootView,clickListener)
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        holder.deviceNameTv.text = devices[position].deviceName

        // The "added" mark needs the device to be both added and alive.
        if (devices[position].isAdded && devices[position].isAlive) {
            holder.isAddTv.visibility = View.VISIBLE
        } else {
            holder.isAddTv.visibility = View.GONE
        }


        // Priority is connecting, then connected, then added but not alive, then the connect
        // button, so a device flagged both connecting and connected shows only the progress bar.
        if (devices[position].isConnecting) {
            holder.connectBtn.visibility = View.GONE
            holder.progressBar.visibility = View.VISIBLE
            holder.defaultCb.visibility = View.GONE
            holder.disableStatusBtn.visibility = View.GONE
        } else if (devices[position].isConnected) {
            holder.connectBtn.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.defaultCb.visibility = View.VISIBLE
            holder.disableStatusBtn.visibility = View.GONE
        } else if (devices[position].isAdded && !devices[position].isAlive){
            holder.connectBtn.visibility = View.GONE
            holder.progressBar.visibility = View.GONE
            holder.defaultCb.visibility = View.GONE
            holder.disableStatusBtn.visibility = View.VISIBLE
        } else {
            holder.connectBtn.visibility = View.VISIBLE
            holder.progressBar.visibility = View.GONE
            holder.defaultCb.visibility = View.GONE
            holder.disableStatusBtn.visibility = View.GONE
        }
        // An added device that is not alive gets a red name and the connect tips, and every other
        // device gets the gray name.
        if (devices[position].isAdded) {
            if(devices[position].isAlive) {
                holder.connectTipsTv.visibility = View.GONE
                holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.text_color696969))
            }else{
                holder.connectTipsTv.visibility = View.VISIBLE
                holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.textColorRED))
            }
        } else {
            holder.connectTipsTv.visibility = View.GONE
            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.text_color696969))
        }


    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int, payloads: MutableList<Any>) {
        // With no payload this falls back to the full bind, and otherwise only the first payload
        // is read and it must be a Bundle.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            val bundle = payloads[0] as Bundle
            // Only the presence of a key matters, never its value, and keys other than the three
            // handled here are ignored.
            bundle.keySet().forEach {
                when (it) {
                    "isConnected" -> {
                        holder.connectBtn.visibility = View.GONE
                        holder.progressBar.visibility = View.GONE
                        holder.defaultCb.visibility = View.VISIBLE
                        holder.disableStatusBtn.visibility = View.GONE
                    }
                    "isConnecting" -> {
                        holder.connectBtn.visibility = View.GONE
                        holder.progressBar.visibility = View.VISIBLE
                        holder.defaultCb.visibility = View.GONE
                        holder.disableStatusBtn.visibility = View.GONE
                    }
                    "isAlive" -> {
                        // The alive case re-reads the current item flags, so `devices` must be
                        // updated before the payload is sent.
                        if (devices[position].isAlive) {
                            holder.isAddTv.visibility = if (devices[position].isAdded) View.VISIBLE else View.GONE
                            holder.connectTipsTv.visibility = View.GONE
                            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.text_color696969))
                            // The connect button comes back only when the device is neither
                            // connecting nor connected, so an in-progress or connected control is
                            // kept.
                            if (!devices[position].isConnecting && !devices[position].isConnected) {
                                holder.connectBtn.visibility = View.VISIBLE
                                holder.progressBar.visibility = View.GONE
                                holder.defaultCb.visibility = View.GONE
                                holder.disableStatusBtn.visibility = View.GONE
                            }
                        } else {
                            holder.isAddTv.visibility = View.GONE
                            holder.connectTipsTv.visibility = View.VISIBLE
                            holder.deviceNameTv.setTextColor(ContextCompat.getColor(context, R.color.textColorRED))
                            holder.connectBtn.visibility = View.GONE
                            holder.progressBar.visibility = View.GONE
                            holder.defaultCb.visibility = View.GONE
                            holder.disableStatusBtn.visibility = View.VISIBLE
                        }
                    }
                }
            }

        }
    }

    inner class DeviceViewHolder(override val containerView: View, listener: ((Int) -> Unit)?) : RecyclerView.ViewHolder(containerView), LayoutContainer {

        init {
            // The click uses `adapterPosition` at tap time rather than a bound position, and the
            // visibility switch happens before any data update.
            connectBtn?.setOnClickListener {
                onDeviceSelected(adapterPosition)
                listener?.invoke(adapterPosition)
                connectBtn.visibility = View.GONE
                progressBar.visibility = View.VISIBLE
            }

        }
    }


    /**
     * 点击连接按钮时调用，当前无操作
     */
    fun onDeviceSelected(position: Int) {}


    /**
     * 清除掉所有的设备连接状态
     */
    fun clearConnecting(){
        // Clears every item's connecting flag and rebinds all rows, so rows switched to the
        // progress bar by a tap revert according to their remaining flags.
        devices.forEach {
            it.isConnecting = false
        }
        notifyDataSetChanged()
    }

}
