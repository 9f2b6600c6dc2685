/*
 * Shows the balance history as a ViewPager of account cards, filter chips and a RecyclerView of
 * operations. The presenter calls setupPager and showChips with its own listeners. It then calls
 * showOperations once to attach the adapter, scroll listener and sticky header decoration, and
 * showItems for each new set of data. showItems turns the flat operation list into header, divider
 * and content rows by each operation's create time. The progress, empty-state and message calls
 * only switch visibility or show a snackbar.
 */
package com.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import address.model.ButtonStyle
import app.ui.binding.OperationsView
import app.widget.OverScrollContainer
import appstate.PaymentManager
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import com.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import com.zenrenix.taxophone.ui.family.views.CustomChips
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import ui.balance.UiAccountHistoryItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The balance history screen: a pager of the client's accounts, the all / deposits / losses chips
 * and the operations list, grouped under one header per day (newest first, as the presenter sorts).
 */
class OperationsViewImpl(context: Context) : OverScrollContainer(context), OperationsView {

    private val accountsPager: ViewPager
    private val chips: CustomChips
    private val operationsList: RecyclerView
    private val listProgress: View
    private val loadProgress: View
    private val emptyText: TextView
    /**
     * Row adapter shared by showOperations, showItems and the sticky header decoration.
     */
    private val adapter = BalanceDetailAdapter()

    init {
        // Inflated straight into this container.
        LayoutInflater.from(context).inflate(R.layout.layout_balance_detail_view, this, true)
        accountsPager = findViewById(R.id.balance_detail_accounts_pager)
        chips = findViewById(R.id.balance_detail_chips)
        operationsList = findViewById(R.id.balance_detail_operations)
        listProgress = findViewById(R.id.balance_detail_list_progress)
        loadProgress = findViewById(R.id.balance_detail_load_progress)
        emptyText = findViewById(R.id.balance_detail_empty)
        operationsList.layoutManager = LinearLayoutManager(context)
    }

    override fun getSelectedChip(): Int = chips.selectedChip

    override fun setTopBar(topBarView: TopBarView, onClickTopBar: VoidCallback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { onClickTopBar?.call() }
            setTitle(context.getString(R.string.balance_detail_title))
            // Called last, after the title, styles and click listener are set.
            onAttached()
        }
    }

    override fun showChips(chipsList: List<CustomChips.Chip>, selectionListener: CustomChips.ChipSelectionListener) {
        chips.list = chipsList
        chips.setListener(selectionListener)
        chips.onAttached()
    }

    override fun setupPager(itemValues: ArrayList<AccountModel>, defaultItemIndex: Int,
                            selectionListener: ViewPager.OnPageChangeListener) {
        // Old page listeners are removed first so a repeated call does not stack them.
        accountsPager.clearOnPageChangeListeners()
        accountsPager.adapter = AccountsAdapter(itemValues)
        // An out-of-range index leaves the pager on page 0, e.g. index 3 with two accounts.
        if (defaultItemIndex in itemValues.indices) accountsPager.currentItem = defaultItemIndex
        // Added after the page is set, so the initial selection does not reach the listener.
        accountsPager.addOnPageChangeListener(selectionListener)
    }

    override fun setItemsAdapter(items: List<*>, adapter: RecyclerView.Adapter<*>) {
        operationsList.adapter = adapter
    }

    override fun showOperations(items: List<*>, scrollListener: RecyclerView.OnScrollListener) {
        operationsList.adapter = adapter
        // Clearing first keeps a single scroll listener after repeated calls; the decoration is
        // added only while the list has none.
        operationsList.clearOnScrollListeners()
        operationsList.addOnScrollListener(scrollListener)
        if (operationsList.itemDecorationCount == 0) operationsList.addItemDecoration(StickyHeaderDecoration(adapter))
        showItems(items, true)
    }

    /**
     * Rebuilds the rows from the whole list each time: a header before the first operation of each
     * day and a divider between two operations of the same day.
     */
    override fun showItems(items: List<*>, reloadAll: Boolean) {
        val rows = ArrayList<UiAccountHistoryItem>()
        var lastDay: Calendar? = null
        // Entries that are not AccountHistoryItem are skipped. Example: two operations on one day,
        // then one on the day before, give HEADER, CONTENT, DIVIDER, CONTENT, HEADER, CONTENT.
        for (item in items.filterIsInstance<AccountHistoryItem>()) {
            val time = parseTime(item.createTime)
            // An unparseable time gets its own header, and because lastDay then becomes null the
            // next operation starts a new header too.
            if (lastDay == null || time == null || !sameDay(lastDay, time)) {
                rows.add(UiAccountHistoryItem(item, BalanceDetailAdapter.ViewType.HEADER, time))
            } else {
                rows.add(UiAccountHistoryItem(item, BalanceDetailAdapter.ViewType.DIVIDER, time))
            }
            rows.add(UiAccountHistoryItem(item, BalanceDetailAdapter.ViewType.CONTENT, time))
            lastDay = time
        }
        // An empty list leaves the adapter with no rows.
        adapter.setItemsList(rows)
        // An adapter set through setItemsAdapter is kept; this one is attached only when the list
        // has none.
        if (operationsList.adapter == null) operationsList.adapter = adapter
        adapter.notifyDataSetChanged()
        // reloadAll scrolls back to the first row.
        if (reloadAll) operationsList.scrollToPosition(0)
    }

    override fun setCommonLoadProgress(loadProgress: Boolean) {
        // The parameter hides the field of the same name, hence this.
        this.loadProgress.visibility = if (loadProgress) View.VISIBLE else View.GONE
    }

    override fun setProgressVisible(visible: Boolean) {
        listProgress.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setEmptyStateVisible(visible: Boolean) {
        emptyText.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showMessage(string: String) {
        Snackbar.make(this, string, Snackbar.LENGTH_LONG).show()
    }

    private fun parseTime(createTime: String?): Calendar? = try {
        // Fourteen digits from year down to seconds, parsed with Locale.US so the device locale
        // cannot change the result. A null time parses as an empty string, which fails and gives
        // null. The Calendar uses the device time zone.
        SimpleDateFormat(SERVER_TIME_FORMAT, Locale.US).parse(createTime ?: "")?.let { date ->
            Calendar.getInstance().apply { time = date }
        }
    } catch (e: java.text.ParseException) {
        null
    }

    /**
     * Both fields are compared because the same day of year in two different years is not the same
     * day.
     */
    private fun sameDay(a: Calendar, b: Calendar) =
        a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /** One AccountItemView page per account: its name, its kind and, when it may be shown, the balance. */
    private inner class AccountsAdapter(private val accounts: List<AccountModel>) : PagerAdapter() {

        override fun getCount() = accounts.size

        // The pages are the inflated views themselves, so identity is the match.
        override fun isViewFromObject(view: View, obj: Any) = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = LayoutInflater.from(container.context)
                .inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
            val account = accounts[position]
            page.findViewById<AccountItemView>(R.id.item).apply {
                titleTextView?.text = account.name
                subtitleTextView?.setText(kindLabel(account.accountType))
                // A hidden balance shows an empty value instead of an amount.
                valueTextView?.text = if (account.showBalance) PaymentManager.getInstance().formatPriceWithKey(account.value) else ""
            }
            container.addView(page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes the page view that instantiateItem returned.
            container.removeView(obj as View)
        }

        // Any type other than BUSINESS or BONUS gets the individual label.
        private fun kindLabel(type: AccountModel.Type) = when (type) {
            AccountModel.Type.BUSINESS -> R.string.activity_balance_item_client_type_entity
            AccountModel.Type.BONUS -> R.string.activity_balance_bonus_title
            else -> R.string.activity_balance_item_client_type_individual
        }
    }

    private companion object {
        const val SERVER_TIME_FORMAT = "yyyyMMddHHmmss"
    }
}
