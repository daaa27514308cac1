package gps.bluetooth

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R

/**
 * Item view holder for the bluetooth device list items.
 */
class DeviceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Views are looked up once per holder. item_bt_device must contain these ids, or the non-null
     * properties fail here.
     */
    val nameView: TextView = itemView.findViewById(R.id.tv_name)
    val typeView: TextView = itemView.findViewById(R.id.tv_type)
    val idView: TextView = itemView.findViewById(R.id.tv_id)
}
