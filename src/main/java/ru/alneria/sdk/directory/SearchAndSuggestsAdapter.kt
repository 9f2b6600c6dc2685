/*
 * Shows search suggestions and search results as list rows, choosing a left-to-right or
 * right-to-left row layout per item. getItemViewType checks the title and subtitle for Arabic
 * characters, onCreateViewHolder inflates the matching binding, and onBindViewHolder fills the
 * shared ViewHolder fields. Taps on a row are sent to every registered AdapterItemCallback, to the
 * suggest or search method depending on the item's subtype. The DiffUtil callback matches rows by
 * equality.
 */
package ru.alneria.sdk.directory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import ru.alneria.sdk.R
import ru.alneria.sdk.databinding.DgisSuggestOrSearchItemLtrBinding
import ru.alneria.sdk.databinding.DgisSuggestOrSearchItemRtlBinding

internal class SearchAndSuggestsAdapter :
    ListAdapter<SearchOrSuggestUiItem, SearchAndSuggestsAdapter.ViewHolder>(
        SearchAndSuggestsDiffUtilCallback()
    ) {

    /**
     * Callbacks are notified in the order they were added; adding the same callback twice makes it
     * fire twice per tap, and nothing here removes one.
     */
    private val adapterItemCallback: MutableList<AdapterItemCallback> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType is the enum ordinal returned by getItemViewType, so both methods must keep
        // using ordinal for the mapping to hold; any other value throws IllegalStateException
        // through error.
        return when (viewType) {
            ViewType.VIEW_TYPE_LTR.ordinal -> {
                val binding = DgisSuggestOrSearchItemLtrBinding.inflate(layoutInflater, parent, false)
                LtrViewHolder(binding)
            }
            ViewType.VIEW_TYPE_RTL.ordinal -> {
                val binding = DgisSuggestOrSearchItemRtlBinding.inflate(layoutInflater, parent, false)
                RtlViewHolder(binding)
            }
            else -> {
                error("Unknown view type: $viewType")
            }
        }
    }

    fun addAdapterItemCallback(callback: AdapterItemCallback) {
        adapterItemCallback.add(callback)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = currentList[position]

        holder.titleTextView.text = item.title
        holder.addressTextView.text = item.subtitle
        // Holders are recycled, so both branches must set visibility: without setting VISIBLE
        // below, a row reused after a null-distance item would stay hidden.
        if (item.distance == null) {
            holder.distanceTextView.visibility = View.GONE
        } else {
            // The distance is passed as the format argument of the dgis_formatted_km string
            // resource.
            val formattedDistance =
                holder.distanceTextView.context.resources.getString(
                    R.string.dgis_formatted_km,
                    item.distance
                )
            holder.distanceTextView.text = formattedDistance
            holder.distanceTextView.visibility = View.VISIBLE
        }
        // The listener is replaced on every bind so a recycled row reports its current item, not
        // the one it showed before.
        when (item) {
            is SearchOrSuggestUiItem.SuggestUiItem ->
                holder.rootView.setOnClickListener {
                    adapterItemCallback.forEach { callback -> callback.suggestItemTappedCallback(item) }
                }
            is SearchOrSuggestUiItem.SearchUiItem ->
                holder.rootView.setOnClickListener {
                    adapterItemCallback.forEach { callback -> callback.searchItemTappedCallback(item) }
                }
        }
    }

    override fun getItemViewType(position: Int): Int {
        val item = currentList[position]
        // For example, title "Cafe" with an Arabic subtitle gives hasRtlText true and returns
        // VIEW_TYPE_RTL.ordinal, which is 0; only when neither text has Arabic does it return
        // VIEW_TYPE_LTR.ordinal, 1.
        val hasRtlText = item.title.toString().containsArabic || item.subtitle.toString().containsArabic
        val viewType = if (!hasRtlText) ViewType.VIEW_TYPE_LTR else ViewType.VIEW_TYPE_RTL
        return viewType.ordinal
    }

    class SearchAndSuggestsDiffUtilCallback :
        DiffUtil.ItemCallback<SearchOrSuggestUiItem>() {

        override fun areItemsTheSame(
            oldItem: SearchOrSuggestUiItem,
            newItem: SearchOrSuggestUiItem
        ): Boolean {
            // Items match only when fully equal, so a changed item is treated as a removal plus an
            // insertion rather than an in-place update.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: SearchOrSuggestUiItem,
            newItem: SearchOrSuggestUiItem
        ): Boolean {
            // Matched items are already equal, so their contents cannot differ.
            return true
        }
    }

    /**
     * Sealed so onBindViewHolder can work with either layout through the same four views.
     */
    internal sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract val rootView: View
        abstract val titleTextView: TextView
        abstract val addressTextView: TextView
        abstract val distanceTextView: TextView
    }

    class LtrViewHolder(binding: DgisSuggestOrSearchItemLtrBinding) : ViewHolder(binding.root) {
        override val rootView: View = binding.root
        override val titleTextView: TextView = binding.itemTitleView
        override val addressTextView: TextView = binding.itemAddressView
        override val distanceTextView: TextView = binding.itemDistanceView

        init {
            // Set on creation so the row lays out left to right whatever the device locale is.
            binding.root.layoutDirection = View.LAYOUT_DIRECTION_LTR
        }
    }

    class RtlViewHolder(binding: DgisSuggestOrSearchItemRtlBinding) : ViewHolder(binding.root) {
        override val rootView: View = binding.root
        override val titleTextView: TextView = binding.itemTitleView
        override val addressTextView: TextView = binding.itemAddressView
        override val distanceTextView: TextView = binding.itemDistanceView

        init {
            // Set on creation so Arabic rows lay out right to left whatever the device locale is.
            binding.root.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }

    enum class ViewType {
        VIEW_TYPE_RTL,
        VIEW_TYPE_LTR;
    }
}

// True if any character lies in the Arabic block U+0600..U+06FF.
private val String.containsArabic: Boolean
    get() = asSequence().filter { char ->
        '\u0600' <= char && char < '\u0700'
    }.toList().isNotEmpty()
