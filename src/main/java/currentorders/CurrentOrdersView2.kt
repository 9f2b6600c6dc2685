/*
 * Shows the current-orders screen inside an over-scroll container, where one RecyclerView is
 * switched between an orders adapter and a bundles adapter depending on which content the caller
 * sets. Construction runs inflate, view binding, over-scroll setup and RecyclerView setup in that
 * order, because every later step reads lateinit views that only exist after the layout is
 * inflated and bound. A tab row with a bundles tab and an orders tab is rebuilt on each visible
 * updateTab call, and the inflated tab views are kept in allTabs for callers. A row of three
 * filter chips is rebuilt from the selected chip id. One Snackbar is created lazily and reused for
 * confirmations.
 */
package currentorders

import bundles.BundlesAdapter
import ui.orders.OrdersAdapter
import address.model.ButtonStyle
import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.chat.ChatAdapter
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.order_models.Order
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import java.util.Collections

class CurrentOrdersView2(context: Context) : OverScrollContainer(context), CurrentOrdersView {

    private var snackbar: Snackbar? = null
    /**
     * Property initializers and the init block run in declaration order, so this decoration
     * already exists when initView reaches setupRecyclerView.
     */
    private val itemDecoration = createItemDecoration()
    lateinit var rootView: ConstraintLayout
    private lateinit var tabLayoutView: TabLayout
    private lateinit var filterChips: CustomChips
    lateinit var recyclerView: RecyclerView
    private lateinit var emptyMessageView: TextView
    private lateinit var waitProgress: ProgressBar
    private lateinit var whiteBackgroundView: View
    private lateinit var actionButton: Button

    /**
     * Holds the custom tab views in the order they were added; after a visible updateTab the
     * bundles view is at index 0 and the orders view at index 1.
     */
    private val allTabs = ArrayList<View>()
    private val ordersAdapter = OrdersAdapter()
    private val bundlesAdapter = BundlesAdapter()

    init {
        initView()
    }

    /**
     * The first spacing is three quarters of normal_margin and the second is the full margin; a
     * margin that resolves to 16 px gives 12 and 16.
     */
    private fun createItemDecoration(): ChatAdapter.SpacingDecoration {
        val verticalSpacing =
            resources.getDimension(R.dimen.normal_margin).toInt()

        return ChatAdapter.SpacingDecoration(
            (verticalSpacing * 0.75).toInt(),
            verticalSpacing
        )
    }

    /**
     * Inflating attaches the layout to this container, which findViewById in bindViews needs; both
     * setup steps then use the bound views.
     */
    private fun initView() {
        inflate(context, R.layout.layout_current_orders_view, this)

        bindViews()
        setupOverScroll()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Removing first keeps the decoration from being added twice
        recyclerView.removeItemDecoration(itemDecoration)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.addItemDecoration(itemDecoration)
    }

    private fun bindViews() {
        rootView = findViewById(R.id.root_view)
        tabLayoutView = findViewById(R.id.header_tab)
        filterChips = findViewById(R.id.filter_chips)
        recyclerView = findViewById(R.id.orders_recycler)
        emptyMessageView = findViewById(R.id.orders_list_empty)
        waitProgress = findViewById(R.id.progress)
        whiteBackgroundView = findViewById(R.id.transparent_white_background)
        actionButton = findViewById(R.id.new_order_button)
    }

    private fun setupOverScroll() {
        // Build.VERSION_CODES.R is API 30, so only API 31 and above get OVER_SCROLL_ALWAYS; API 30
        // and below get OVER_SCROLL_NEVER.
        val overScrollMode =
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) View.OVER_SCROLL_ALWAYS else View.OVER_SCROLL_NEVER

        tabLayoutView.overScrollMode = overScrollMode
        recyclerView.overScrollMode = overScrollMode
    }

    /**
     * Turns a nullable position lambda into a chip listener; with a null callback, chip selections
     * do nothing.
     */
    private class FilterChipListener(
        private val callback: ((Int) -> Unit)?,
    ) : CustomChips.ChipSelectionListener {
        override fun onChipSelected(position: Int) {
            callback?.invoke(position)
        }
    }

    /**
     * Styles the top bar and sets its title; the click listener ignores the clicked view and only
     * calls the callback when one was given, and onAttached runs after all settings.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: Callback?, titleRid: String) {
        with(topBarView) {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { view ->
                if (callback != null) {
                    callback.call()
                }
            }
            setTitle(titleRid)
            onAttached()
        }
    }

    /**
     * The chip list is rebuilt with the chip that is currently selected, so the selection
     * survives; the list is rebuilt and the listener replaced even when visible is false.
     */
    override fun updateTabs(visible: Boolean, callback: ((Int) -> Unit)?) {
        filterChips.isVisible = visible
        filterChips.list = createFilterChipList(filterChips.selectedChip)
        filterChips.setListener(FilterChipListener(callback))
        filterChips.onAttached()
    }

    /**
     * The bundles tab title turns accent-coloured only when bundlesCount is above zero, and the
     * tab is selected as soon as it is added.
     */
    private fun addBundlesTab(bundlesCount: Int) {
        val tabView =
            LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val title = tabView.findViewById<TextView>(R.id.tab_title)
        title.setText(R.string.orders_list_bundles_title)

        if (bundlesCount > 0) {
            title.setTextColor(ContextCompat.getColor(context, R.color.accent))
        }
        val ordersCounter = tabView.findViewById<TextView>(R.id.order_counter)
        ordersCounter.text = bundlesCount.toString()

        val tab = tabLayoutView.newTab().apply {
            setCustomView(tabView)
        }

        tabLayoutView.addTab(tab)
        tab.select()

        allTabs.add(tabView)
    }

    override fun updateTab(
        isVisible: Boolean,
        listener: TabLayout.OnTabSelectedListener,
        bundlesCount: Int,
        ordersCount: Int
    ) {
        tabLayoutView.isVisible = isVisible
        // The listener is detached while tabs are cleared and re-added, so the selections made
        // during the rebuild do not reach it; it is attached again at the end.
        tabLayoutView.removeOnTabSelectedListener(listener)
        // Each visible call rebuilds the tab row, so earlier tabs are cleared before adding.
        if (isVisible) {
            tabLayoutView.removeAllTabs()
            allTabs.clear()
            addBundlesTab(bundlesCount)
            // With zero bundles, the orders tab is told to take the selection and lock the row;
            // with any bundles, the bundles tab selected in addBundlesTab stays selected.
            addOrdersTab(ordersCount, bundlesCount == 0)
        }
        tabLayoutView.addOnTabSelectedListener(listener)
    }

    override fun getAllTabs(): List<View> = allTabs

    /**
     * Builds the orders tab with its counter; only when there are no bundles does it get the
     * accent colour and the selection.
     */
    private fun addOrdersTab(ordersCount: Int, bundlesIsEmpty: Boolean) {
        val tabView =
            LayoutInflater.from(context).inflate(R.layout.layout_cutsom_tab_with_counter, null)
        val title = tabView.findViewById<TextView>(R.id.tab_title)
        title.setText(R.string.orders_list_orders_title)
        val ordersCounter = tabView.findViewById<TextView>(R.id.order_counter)
        ordersCounter.text = ordersCount.toString()

        val tab = tabLayoutView.newTab().apply {
            setCustomView(tabView)
        }

        tabLayoutView.addTab(tab)
        allTabs.add(tabView)

        if (bundlesIsEmpty) {
            title.setTextColor(ContextCompat.getColor(context, R.color.accent))

            // Consume all touches so the tabs can't be switched
            tabLayoutView.setOnTouchListener { _, _ -> true }

            // Selecting here moves the selection off the bundles tab, which addBundlesTab had
            // selected just before.
            tab.select()
        }
    }

    /**
     * Builds chips with ids 0, 1 and 2 and marks only the one equal to selectedChip, so
     * selectedChip 1 marks only the owners chip and a value outside 0..2 marks none. The list is
     * wrapped as unmodifiable although the return type is MutableList, so add or remove on it
     * throws UnsupportedOperationException.
     */
    private fun createFilterChipList(selectedChip: Int): MutableList<CustomChips.Chip> {
        return Collections.unmodifiableList(object : ArrayList<CustomChips.Chip>() {
            init {
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_all),
                        0,
                        selectedChip == 0
                    )
                )
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_owners),
                        1,
                        selectedChip == 1
                    )
                )
                add(
                    CustomChips.Chip(
                        resources.getString(R.string.family_filter_members),
                        2,
                        selectedChip == 2
                    )
                )
            }
        })
    }

    override fun setOrdersAdapterContent(orders: List<Order>) {
        // Both branches save the layout manager state before the adapter is swapped and the data
        // reset, and that state is restored afterwards to keep the scroll position; an empty list
        // shows the empty message and hides the recycler.
        val previousState = if (orders.isEmpty()) {
            emptyMessageView.isVisible = true
            emptyMessageView.setText(R.string.orders_activity_empty_list)
            recyclerView.isVisible = false

            recyclerView.getLayoutManager()?.onSaveInstanceState()
        } else {
            emptyMessageView.isVisible = false
            emptyMessageView.text = null
            recyclerView.isVisible = true

            recyclerView.getLayoutManager()?.onSaveInstanceState()
        }

        // The recycler is shared with bundles, so the orders adapter is reattached on every call.
        recyclerView.adapter = ordersAdapter
        ordersAdapter.items = orders.toMutableList()
        ordersAdapter.notifyDataSetChanged()

        recyclerView.getLayoutManager()?.onRestoreInstanceState(previousState)
    }

    /**
     * Works like setOrdersAdapterContent but attaches the bundles adapter and uses the
     * empty-bundles message.
     */
    override fun setBundlesAdapterContent(bundles: List<OrderBundle>) {
        val previousState = if (bundles.isEmpty()) {
            recyclerView.isVisible = false
            emptyMessageView.isVisible = true
            emptyMessageView.setText(R.string.orders_activity_empty_bundles_list)

            recyclerView.getLayoutManager()?.onSaveInstanceState()
        } else {
            emptyMessageView.isVisible = false
            emptyMessageView.text = null
            recyclerView.isVisible = true

            recyclerView.getLayoutManager()?.onSaveInstanceState()
        }

        recyclerView.adapter = bundlesAdapter
        bundlesAdapter.setBundles(bundles)
        bundlesAdapter.notifyDataSetChanged()

        recyclerView.getLayoutManager()?.onRestoreInstanceState(previousState)
    }

    /**
     * Returns the list last passed to setOrdersAdapterContent, as copied into the adapter.
     */
    override fun getCurrentOrders(): List<Order> = ordersAdapter.items

    override fun getCurrentBundles(): List<OrderBundle> = bundlesAdapter.getBundles()

    /**
     * The adapter reports the clicked index, which is passed to the callback unchanged.
     */
    override fun setupOrdersAdapter(orderClickCallback: (Int) -> Unit) {
        ordersAdapter.setItemClickListener { index ->
            orderClickCallback.invoke(index)
        }
    }

    override fun setupBundlesAdapter(bundlesClickCallback: (Int) -> Unit) {
        bundlesAdapter.setItemClickListener { index ->
            bundlesClickCallback.invoke(index)
        }
    }

    override fun updateView() {
    }

    /**
     * Shows the message in the empty-state text without changing the recycler's visibility.
     */
    override fun showError(errorMessage: String) {
        emptyMessageView.text = errorMessage
        emptyMessageView.isVisible = true
    }

    /**
     * defaultState alone sets whether the progress bar and the white overlay are shown.
     */
    override fun setButtonsEnabled(defaultState: Boolean, currentState: Boolean) {
        waitProgress.isVisible = defaultState
        whiteBackgroundView.isVisible = defaultState
    }

    /**
     * Enabled and clickable are set together so the button's look and its click behaviour stay in
     * step.
     */
    override fun setActionButtonState(state: Boolean) {
        actionButton.isEnabled = state
        actionButton.isClickable = state
    }

    override fun dismissSnackbar() {
        snackbar?.takeIf { it.isShown }?.dismiss()
    }

    override fun hideEmptyState() {
        emptyMessageView.isVisible = false
        emptyMessageView.text = null
    }

    /**
     * Hides the action button that showDialog made visible.
     */
    override fun refreshOrders() {
        actionButton.isVisible = false
    }

    /**
     * Shows the action button with the given text; each call replaces the previous click listener.
     */
    override fun showDialog(buttonText: String, clickHandler: () -> Unit) {
        actionButton.isVisible = true
        actionButton.text = buttonText
        actionButton.setOnClickListener { clickHandler.invoke() }
    }

    /**
     * Any visible snackbar is dismissed first. The snackbar is created only once, on rootView, and
     * later calls update its text and action; when okText is null, the action uses the default
     * error-dialog button label.
     */
    override fun showConfirmDialog(text: String, okText: String?, clickHandler: (() -> Unit)?) {
        snackbar?.takeIf { it.isShown }?.dismiss()

        if (snackbar == null) {
            snackbar = Snackbar.make(rootView, text, Snackbar.LENGTH_SHORT)
        }

        snackbar!!.also {
            it.setText(text)
            it.setAction(okText ?: context.getString(R.string.app_error_dialog_btn)) {
                // The snackbar is dismissed before the handler runs, so a handler that shows
                // another confirmation starts from a dismissed snackbar.
                snackbar!!.dismiss()
                clickHandler?.invoke()
            }
        }.show()
    }

    override fun getSelectedChip() = filterChips.selectedChip

    /**
     * Rebuilds the chip list with chipId marked selected and redraws the chips through onAttached.
     */
    override fun selectChip(chipId: Int) {
        filterChips.list = createFilterChipList(chipId)
        filterChips.onAttached()
    }
}
