/*
 * Lists photo links as rows of a title and a remove icon, colored and enabled by whether each link
 * is in the favorites list. Each pair's first value is the shown title, and its second is the link
 * matched against favorites and excludedLinks. Rows report back through an optional PhotoListener:
 * a title tap always passes the position, and a remove tap passes it only for links that are not
 * favorites.
 */
package app.orderhistory

import android.content.Context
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
import com.zenrenix.taxophone.utils.BitmapUtils
import android.util.Pair

class PhotoAdapter(private val context: Context) : BaseListAdapter<RecyclerView.ViewHolder>() {
    // A null list is replaced with an empty one
    var pairs: List<Pair<String, String>>? = ArrayList()
        set(value) {
            field = value ?: ArrayList()
        }
    /**
     * With favorites null or empty, every link gets the plain link color and stays removable.
     */
    var favorites: List<String>? = null
    /**
     * These links only change the title color, not whether removal is allowed.
     */
    private var excludedLinks: List<String> = ArrayList()

    var listener: PhotoListener? = null

    fun setExcludedLinks(links: List<String>?) {
        excludedLinks = links ?: ArrayList()
    }

    override fun getItemCount(): Int {
        return pairs?.size ?: 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as LinkViewHolder, position)
    }

    fun bindItem(holder: LinkViewHolder, position: Int) {
        holder.bind(pairs!![position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, position: Int): LinkViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.list_item_selected_file, parent, false)

        return LinkViewHolder(itemView)
    }

    interface PhotoListener {
        fun onLinkClick(position: Int)

        fun onRemoveClick(position: Int)
    }

    inner class LinkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView =
            itemView.findViewById(R.id.order_statistics_remove_photo_title)
        private val removeIcon: ImageView =
            itemView.findViewById(R.id.order_statistics_remove_photo_img)

        fun bind(pair: Pair<String, String>?, position: Int) {
            // A null pair or an empty title leaves the row as it was.
            if (pair != null && pair.first.isNotEmpty()) {
                titleView.text = pair.first
                titleView.setTextColor(resolveColor(pair.second))
                removeIcon.setImageDrawable(BitmapUtils.createStateSelector(context, R.drawable.ic_remove_photo, R.color.accent, R.color.accent_darken))
                // Without a listener, no click handlers are set and the icon alpha is not changed.
                if (listener != null) {
                    titleView.setOnClickListener { listener!!.onLinkClick(position) }
                    val linkIsFavorite = isFavorite(pair.second)
                    // Favorite links get a faded icon whose tap does nothing, so they cannot be
                    // removed from this list.
                    removeIcon.alpha = if (linkIsFavorite) 0.25f else 1.0f
                    removeIcon.setOnClickListener {
                        if (!linkIsFavorite) {
                            listener!!.onRemoveClick(position)
                        }
                    }
                }
            }
        }

        /**
         * With a non-empty favorites list, links in favorites or excludedLinks get the link color
         * and all other links the heart color; without favorites, every link gets the link color.
         * For example, favorites [a] and link b, not excluded, yields the heart color.
         */
        private fun resolveColor(link: String): Int {
            val context = TaxophoneApplication.instance()
            return if (favorites != null && favorites!!.isNotEmpty()) {
                val color = if (favorites!!.contains(link) || excludedLinks.contains(link)) {
                    R.color.add_photo_link_color
                } else {
                    R.color.favorite_heart_color
                }
                ContextCompat.getColor(context, color)
            } else ContextCompat.getColor(context, R.color.add_photo_link_color)
        }

        private fun isFavorite(link: String): Boolean {
            return favorites != null && favorites!!.isNotEmpty() && favorites!!.contains(link)
        }
    }

    companion object
}
