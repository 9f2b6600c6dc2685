/*
 * The view inflates a swipe-to-refresh list and hooks up the adapter and both listeners. A refresh
 * is forwarded to listener. A tap goes through onItemPicked, which stores the picked item in
 * JaldaToRepository and then, after a delay, calls itemSelectionListener. Rows are supplied
 * through adapter.setItems, which does not notify the list itself, so the caller must also trigger
 * the redraw.
 */
package app.renvilor.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.ui.recyclerdecor.BaseListAdapter
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem
import settings2.JaldaToRepository
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The bundles history list (finished special-transport bundles): pull to refresh asks the
 * listener to reload; tapping a row stores it as the repository's history item and then reports
 * the selection, so the presenter opens that bundle's detail.
 */
class RenviLorListView(context: Context) : OverScrollContainer(context) {

    interface Listener {
        fun onRefresh()
    }

    val adapter = RenviLorListAdapter()

    /** Null makes pull-to-refresh do nothing (the spinner is stopped by the caller). */
    var listener: Listener? = null

    /**
     * Called with true after a row was picked (the picked item is in
     * JaldaToRepository.getHistoryItem()); the call is posted 250 ms later on the main thread so
     * the row's press feedback shows first.
     */
    var itemSelectionListener: ((Boolean) -> Unit)? = null

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var bundlesRecyclerView: RecyclerView

    init {
        // The layout is inflated into this view first, because the findViewById calls that follow
        // look up its children.
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list_view, this, true)
        bundlesRecyclerView = findViewById(R.id.recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
        applyOverScrollMode(bundlesRecyclerView)
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // listener is read when the refresh happens rather than when this is set up, so it can be
        // assigned after construction.
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
        adapter.setItemClickListener { position -> onItemPicked(position) }
    }

    private fun onItemPicked(position: Int) {
        // A position with no item behind it, for example in a list that has since shrunk, stores
        // nothing and notifies no one.
        val item = adapter.getItem(position) ?: return
        JaldaToRepository.getInstance().setHistoryItem(item)
        // The lambda reads itemSelectionListener only when it fires, so a listener cleared within
        // the 250 ms is not called. The history item has already been stored by then.
        Handler(Looper.getMainLooper()).postDelayed({ itemSelectionListener?.invoke(true) }, 250)
    }

    /** Rows of history bundles: start date and time, work type and first address. */
    class RenviLorListAdapter : BaseListAdapter<RenviLorListAdapter.ItemViewHolder>() {

        private var items: List<RenviLorItem> = emptyList()

        /** A null list clears the rows; the caller refreshes them (notifyDataSetChanged). */
        fun setItems(newItems: List<RenviLorItem>?) {
            // toList copies the caller's list, so changing that list later does not change the
            // rows.
            items = newItems?.toList() ?: emptyList()
        }

        fun getItem(position: Int): RenviLorItem? = items.getOrNull(position)

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_bundles, parent, false)
            return ItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            holder.bind(items[position])
            // The click is bound with the position as it was at bind time, and onItemPicked looks
            // that position up again in items.
            bindClick(holder.itemView, position)
        }

        class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val timeView: TextView = itemView.findViewById(R.id.bundle_item_time)
            private val stateView: TextView = itemView.findViewById(R.id.bundle_item_state)
            private val addressView: TextView = itemView.findViewById(R.id.bundle_item_address)

            fun bind(item: RenviLorItem) {
                // A null start time leaves the text empty. Otherwise the value reads like
                // 21.03.2024 14:05, in the device locale and time zone.
                timeView.text = item.startTime?.let { DATE_FORMAT.format(it.time) }
                stateView.text = item.orderBundleType?.name
                addressView.text = item.address?.title
            }

            private companion object {
                /**
                 * A single formatter is shared by every row holder.
                 */
                val DATE_FORMAT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            }
        }
    }
}
