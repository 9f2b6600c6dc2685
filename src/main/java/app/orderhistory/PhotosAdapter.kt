/*
 * Lists feedback photos as numbered titles, reusing the selected-file row layout with its remove
 * icon hidden. bindItem builds each title from the photo's number through a string resource and
 * passes the photo's availability to the holder. The holder sets the title color from that
 * availability and attaches the inherited click binding to the row's root view.
 */
package app.orderhistory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ui.recyclerdecor.BaseListAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback

class PhotosAdapter() : BaseListAdapter<RecyclerView.ViewHolder>() {
    // A null list is replaced with an empty one
    var photos: List<Feedback.Photos>? = ArrayList()
        set(value) {
            field = value ?: ArrayList()
        }

    override fun getItemCount() = photos?.size ?: 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as PhotoViewHolder, position)
    }

    fun bindItem(holder: PhotoViewHolder, position: Int) {
        // The position is within photos, because RecyclerView binds only positions below
        // getItemCount.
        val text = formatPhotoName(photos!!.get(position).number)
        val isAvailable = photos!!.get(position).isAvailable
        holder.bind(text, isAvailable, position)
    }

    private fun formatPhotoName(number: Int): String {
        // The format is read through the application context on every bind and filled by
        // String.format with the number as its only argument.
        val format = TaxophoneApplication.instance().getString(R.string.image_viewer_file_stub)
        return String.format(format, number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int) : PhotoViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.list_item_selected_file, parent, false)

        return PhotoViewHolder(itemView)
    }

    inner class PhotoViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        private val rootView = itemView.findViewById<ViewGroup>(R.id.root_view)
        private val titleView = itemView.findViewById<TextView>(R.id.order_statistics_remove_photo_title)
        private val removeIcon =
            itemView.findViewById<ImageView>(R.id.order_statistics_remove_photo_img)

        fun bind(title: String?, isAvailable: Boolean, position: Int) {
            // Only a non-empty title updates the row, so an empty resource text leaves the
            // recycled view untouched.
            if (title != null && title.isNotEmpty()) {
                titleView.text = title
                removeIcon.visibility = View.GONE
                bindClick(rootView, position)
                // Available photos use a color selector resource, which getColor resolves to its
                // default-state color, while unavailable photos use the header text color.
                val color = if (isAvailable) R.color.add_photo_color_selector
                else R.color.order_history_header_text_color
                titleView.setTextColor(ContextCompat.getColor(TaxophoneApplication.instance(), color))
            }
        }
    }
}
