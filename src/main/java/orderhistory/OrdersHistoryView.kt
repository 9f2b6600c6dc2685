/*
 * Shows the order-history list with status tabs, optional role filter chips and pull-to-refresh.
 * Construction inflates the layout and binds the four child views. The owner then wires in
 * behaviour through setupOrdersAdapter, setupStateFilterTabs and showFilterChips, and each of them
 * passes user input back through a lambda. A swipe gesture is reported to the RefreshListener, and
 * the spinner keeps turning until the owner hands over data through setOrdersListContent. The chip
 * list is never edited in place; it is rebuilt from three fixed entries each time the selection
 * changes.
 */
package orderhistory

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.chat.ChatAdapter
import app.orderhistory.OrdersAdapter
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.CustomTabLayout
import java.util.ArrayList
import java.util.Collections

class OrdersHistoryView(context: Context) : OverScrollContainer(context) {

    companion object

    interface RefreshListener {
        fun onRefresh()
    }

    private val adapter = OrdersAdapter()
    /**
     * This runs during property initialisation, before the init block, and reads resources from
     * the already available context.
     */
    private val itemDecoration: ChatAdapter.SpacingDecoration = getItemDecoration()

    private var listener: RefreshListener? = null

    lateinit var filterTabs: CustomTabLayout

    lateinit var filterChips: CustomChips

    lateinit var swipeRefreshLayout: SwipeRefreshLayout

    lateinit var ordersRecyclerView: RecyclerView

    init {
        initViews()
    }

    /**
     * Builds three chips with ids 0, 1 and 2 and marks the one equal to selectedIndex as selected.
     * For example, 2 selects only the members chip, and a value such as -1 or 3 selects none.
     */
    private fun buildFilterChips(selectedIndex: Int): List<CustomChips.Chip> {
        val chips = ArrayList<CustomChips.Chip>()
        chips.add(CustomChips.Chip(resources.getString(R.string.family_filter_all), 0, selectedIndex == 0))
        chips.add(CustomChips.Chip(resources.getString(R.string.family_filter_owners), 1, selectedIndex == 1))
        chips.add(CustomChips.Chip(resources.getString(R.string.family_filter_members), 2, selectedIndex == 2))
        // Any attempt to modify the returned list throws, so the contents change only by assigning
        // a freshly built list.
        return Collections.unmodifiableList(chips)
    }

    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_list_view, this, true)
        bindViews()
        applyOverScrollMode(ordersRecyclerView)
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // If no listener is set, the spinner started by the gesture is stopped only by the next
        // setOrdersListContent call.
        swipeRefreshLayout.setOnRefreshListener { notifyRefresh() }
    }

    private fun notifyRefresh() {
        listener?.onRefresh()
    }

    private fun bindViews() {
        filterTabs = findViewById(R.id.history_filter_tab)
        filterChips = findViewById(R.id.history_filter_chips)
        ordersRecyclerView = findViewById(R.id.history_recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    /**
     * The handler receives whatever Int the adapter passes to its click listener.
     */
    fun setupOrdersAdapter(itemClickHandler: (Int) -> Unit) {
        adapter.setItemClickListener { itemClickHandler(it) }
        ordersRecyclerView.adapter = adapter
        ordersRecyclerView.layoutManager = LinearLayoutManager(context)
        ordersRecyclerView.addItemDecoration(itemDecoration)
    }

    fun setupStateFilterTabs(tabSelectHandler: (Int) -> Unit) {
        filterTabs.setListener { tabSelectHandler(it) }
        filterTabs.setTabTitles(
            arrayOf(
                context.getString(R.string.layout_custom_rounded_tab_finished),
                context.getString(R.string.layout_custom_rounded_tab_canceled)
            )
        )
        // This is called only after the listener and titles are in place, so the tabs are set up
        // with both.
        filterTabs.onAttached()
    }

    fun showFilterChips(visible: Boolean, onChipSelected: (Int) -> Unit) {
        filterChips.visibility = if (visible) View.VISIBLE else View.GONE
        // Rebuilding from filterChips.selectedChip keeps the current selection. The list and
        // listener are set even when the chips are hidden.
        filterChips.list = buildFilterChips(filterChips.selectedChip)
        filterChips.setListener(ChipListener(onChipSelected))
        filterChips.onAttached()
    }

    /**
     * Unlike showFilterChips, this leaves visibility and the listener unchanged and replaces only
     * which chip is marked selected.
     */
    fun selectFilter(position: Int) {
        filterChips.list = buildFilterChips(position)
        filterChips.onAttached()
    }

    fun getListener(): RefreshListener? = listener

    fun setListener(listener: RefreshListener?) {
        this.listener = listener
    }

    override fun updateView() {}

    fun setOrdersListContent(orders: List<OrdersHistoryItem>) {
        // Clearing the refresh flag here ends the spinner whether or not the update came from a
        // swipe; notifyDataSetChanged then rebinds every row.
        swipeRefreshLayout.isRefreshing = false
        adapter.items = orders
        adapter.notifyDataSetChanged()
    }

    // Delivers the chip selection on the main thread after a short delay
    private class ChipListener(
        private val callback: ((Int) -> Unit)?
    ) : CustomChips.ChipSelectionListener {
        override fun onChipSelected(position: Int) {
            // Each selection posts its own message, and none is cancelled. Two quick taps deliver
            // both positions in order, each 100 ms after its own tap.
            Handler(Looper.getMainLooper()).postDelayed({ callback?.invoke(position) }, 100)
        }
    }

    private fun getItemDecoration(): ChatAdapter.SpacingDecoration {
        // The dimension is truncated to whole pixels, and the same value is used for both spacing
        // arguments.
        val space = resources.getDimension(R.dimen.octa_1_margin).toInt()
        return ChatAdapter.SpacingDecoration(space, space)
    }
}
