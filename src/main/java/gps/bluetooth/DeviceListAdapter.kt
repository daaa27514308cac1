/*
 * Presents a fixed list of Bluetooth devices in a RecyclerView, one row per device showing name,
 * UUIDs and address. Rows are inflated in onCreateViewHolder and filled by position in
 * onBindViewHolder, and row clicks go to the current listener.
 */
package gps.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R

/**
 * Adapter for the devices list.
 */
class DeviceListAdapter(private val btMan: BluetoothManager, private val btDevices: List<BluetoothDevice>) : RecyclerView.Adapter<DeviceViewHolder>() {

    /**
     * Null until set; while null, row clicks do nothing.
     */
    private var listener: DeviceClickListener? = null

    private fun describeUuids(bt: BluetoothDevice): String {
        val uuids = bt.uuids
        // Null or empty UUID arrays give a placeholder; otherwise each UUID is followed by one
        // space, so two UUIDs yield "A B " with a trailing space.
        return if (uuids.isNullOrEmpty()) {
            "No uuids."
        } else {
            val sb = StringBuilder()
            for (uuid in uuids) {
                sb.append(uuid.toString()).append(" ")
            }
            sb.toString()
        }
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        val device = btDevices[position]
        holder.nameView.text = device.name
        holder.typeView.text = describeUuids(device)
        holder.idView.text = device.address

        // The listener is read at click time, so one set after binding still receives clicks.
        holder.itemView.setOnClickListener { listener?.onDeviceSelected(device) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_bt_device, parent, false)
        return DeviceViewHolder(view)
    }

    fun setOnDeviceClickListener(listener: DeviceClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        return btDevices.size
    }
}
