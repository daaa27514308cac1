/*
 * Shows a fixed list of map icons in a RecyclerView, where each row inflates map_icon_view_item
 * and displays the icon's drawable. A click reports the icon's id, not its list position, to the
 * optional IconSelectListener.
 */
package app.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.IconFactory

class MapIconAdapter(private val ctx: Context, private val icons: List<IconFactory.MapIcon>, private val selectListener: IconSelectListener?) : RecyclerView.Adapter<MapIconAdapter.IconViewHolder>() {

    private val inflater = LayoutInflater.from(ctx)

    override fun onBindViewHolder(holder: IconViewHolder, position: Int) {
        val wic = icons[position]

        holder.icon.setImageResource(wic.drawableId)
        // The click listener is reset on every bind, so a recycled holder reports the icon now at
        // its position. With a null listener, clicks do nothing.
        holder.icon.setOnClickListener { selectListener?.onIconSelected(wic.id) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IconViewHolder {
        val view = inflater.inflate(R.layout.map_icon_view_item, parent, false)
        return IconViewHolder(view)
    }

    override fun getItemCount(): Int {
        return icons.size
    }

    interface IconSelectListener {
        fun onIconSelected(id: Int)
    }

    class IconViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.iv_icon)
    }
}
