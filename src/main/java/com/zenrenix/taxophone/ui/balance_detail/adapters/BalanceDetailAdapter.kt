/*
 * Feeds a RecyclerView with balance history rows from one flat list in which each item's viewType
 * picks a header, content or divider layout. The same list backs StickyHeaderDecoration:
 * isHeaderPosition and getHeaderPosition find the header for a position, and bindHeader fills the
 * pinned header view. Dependencies come from the application injector in init, where date and time
 * formats are also built once, with the date pattern chosen by layout direction. Item times are
 * turned into dates in the departure time zone of OrderController's uncreated order before
 * formatting. setItemsList only swaps the list reference and triggers no notify call itself.
 */
package com.zenrenix.taxophone.ui.balance_detail.adapters

import app.ui.recyclerdecor.BaseListAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import appstate.PaymentManager
import ui.balance.UiAccountHistoryItem as BalanceItem
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.StickyHeaderDecoration
import app.departure.DepartureTimeManager
import app.language.LanguageManager
import app.log.AppLogger
import app.order.OrderController
import app.util3.SystemUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

class BalanceDetailAdapter : BaseListAdapter<BalanceDetailAdapter.BalanceViewHolder>(), StickyHeaderDecoration.HeaderAdapter {
    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var context: Context

    /**
     * Headers, operations and dividers all live in this one list, so positions used by the
     * decoration and the RecyclerView match.
     */
    private var items: List<BalanceItem> = ArrayList()

    private var dateFormat: SimpleDateFormat? = null

    private var timeFormat: SimpleDateFormat? = null

    /**
     * Injection runs first so the injected fields exist before any binding; LTR layouts get
     * dd.MM.yyyy and others dd/MM/yyyy, fixed for this adapter's lifetime.
     */
    init {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
        dateFormat = SimpleDateFormat(
            if (SystemUtils.isLayoutLtr()) DEFAULT_UI_FULL_DATE_FORMAT else PATTERN_FULL_DATE_SLASHES,
            LanguageManager.getInstance().systemLocale
        )
        timeFormat = SimpleDateFormat("HH:mm", LanguageManager.getInstance().systemLocale)
    }

    // Operation time in the departure time zone, or the current time when the item has none.
    private val BalanceItem.date: Date
        get() {
            // The item's calendar time is re-expressed in the departure time zone; an item without
            // a calendar gets the current time.
            val timeZone = OrderController.getInstance().uncreatedOrder.departureTimezone
            val calendar = calendar?.let {
                DepartureTimeManager.getInstance().toCalendar(it.time, timeZone)
            } ?: Calendar.getInstance()
            return calendar.time
        }

    /**
     * Positions outside the list are never headers, which lets getHeaderPosition keep stepping
     * back past the end of the list.
     */
    override fun isHeaderPosition(position: Int) =
        position in items.indices && items[position].viewType == ViewType.HEADER

    override fun getHeaderLayoutResId(headerPosition: Int) = R.layout.balance_list_item_header

    /**
     * The decoration passes its own inflated header view, so the date text is re-anchored here: to
     * the root's start edge with medium_margin in LTR, to its end edge otherwise, with the
     * opposite constraint cleared first so the two do not conflict.
     */
    override fun bindHeader(header: View?, headerPosition: Int) {
        val item = items[headerPosition]
        val balanceHeaderValue =
            header!!.findViewById<TextView>(R.id.balance_list_item_header_value)
        val date = item.date
        val constraintSet = ConstraintSet()
        header as ConstraintLayout
        constraintSet.clone(header)
        if (SystemUtils.isLayoutLtr()) {
            constraintSet.clear(
                R.id.balance_list_item_header_value,
                ConstraintSet.END
            )
            constraintSet.connect(
                R.id.balance_list_item_header_value,
                ConstraintSet.START,
                R.id.balance_list_item_header_root,
                ConstraintSet.START,
                context.resources.getDimension(R.dimen.medium_margin).toInt()
            )
        } else {
            constraintSet.clear(
                R.id.balance_list_item_header_value,
                ConstraintSet.START
            )
            constraintSet.connect(
                R.id.balance_list_item_header_value,
                ConstraintSet.END,
                R.id.balance_list_item_header_root,
                ConstraintSet.END,
                context.resources.getDimension(R.dimen.medium_margin).toInt()
            )
        }
        constraintSet.applyTo(header)
        header.requestLayout()
        // A format failure is logged and the text keeps its previous value and visibility.
        try {
            balanceHeaderValue.text = dateFormat!!.format(date)
            if (balanceHeaderValue.visibility != View.VISIBLE) {
                balanceHeaderValue.visibility = View.VISIBLE
            }
        } catch (e: IllegalArgumentException) {
            loggingProvider.logException(e)
        }
    }

    // Nearest header at or above the given position, or 0 when there is none.
    override fun getHeaderPosition(itemPosition: Int): Int {
        // For items [H, C, C, H, C], position 2 steps back to 0 and position 4 stops at 3; a list
        // with no header reaches -1 and returns 0.
        var i = itemPosition
        while (!isHeaderPosition(i)) {
            i--
            if (i < 0) {
                return 0
            }
        }
        return i
    }

    fun getItemsList(): List<BalanceItem> = items

    fun setItemsList(itemsList: List<BalanceItem>) {
        items = itemsList
    }

    override fun getItemCount() = items.size

    /**
     * The enum ordinal is the view type, and onCreateViewHolder compares against the same
     * ordinals, so both sides stay in step.
     */
    override fun getItemViewType(position: Int) = items[position].viewType.ordinal

    /**
     * Any type other than HEADER or DIVIDER, meaning CONTENT, gets the content layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = BalanceViewHolder(
        when {
            viewType == ViewType.HEADER.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.balance_list_item_header, parent, false)
            viewType == ViewType.DIVIDER.ordinal -> LayoutInflater.from(parent.context)
                .inflate(R.layout.balance_list_item_divider, parent, false)
            else -> LayoutInflater.from(parent.context)
                .inflate(R.layout.balance_list_item_content, parent, false)
        }
    )

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) = holder.bind(position)

    @Keep
    @Suppress("unused")
    enum class ViewType {
        HEADER,
        CONTENT,
        DIVIDER
    }

    /**
     * Each field is looked up by id in whichever layout was inflated, so ids missing from that
     * layout leave null fields, hence the null-safe access below.
     */
    inner class BalanceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val headerText = itemView.findViewById<TextView>(R.id.balance_list_item_header_value)

        private val icon = itemView.findViewById<ImageView>(R.id.balance_list_item_content_icon)

        private val titleText = itemView.findViewById<TextView>(R.id.balance_list_item_content_title)

        private val timeText = itemView.findViewById<TextView>(R.id.balance_list_item_content_time)

        private val valueText = itemView.findViewById<TextView>(R.id.balance_list_item_content_value)

        /**
         * REFERRAL and REFERRER share one icon and any unlisted kind gets ic_other; every icon is
         * tinted with the header text color.
         */
        private fun bindIcon(item: BalanceItem) {
            icon ?: return
            icon.setImageDrawable(
                BitmapUtils.tintDrawableWithColor(
                    context,
                    when (item.operationKind) {
                        AccountHistoryItem.OperationKind.ORDER_PAYMENT -> R.drawable.ic_order_payment
                        AccountHistoryItem.OperationKind.ORDER_EXTRA_OPERATIONS -> R.drawable.ic_order_extra_operations
                        AccountHistoryItem.OperationKind.CANCEL_ORDER_PENALTY -> R.drawable.ic_cancel_order_penalty
                        AccountHistoryItem.OperationKind.REPLENISH_BALANCE -> R.drawable.ic_add_balance
                        AccountHistoryItem.OperationKind.REFERRAL -> R.drawable.ic_referrer
                        AccountHistoryItem.OperationKind.REFERRER -> R.drawable.ic_referrer
                        AccountHistoryItem.OperationKind.PROMO_CODE -> R.drawable.ic_promo_code
                        else -> R.drawable.ic_other
                    },
                    R.color.order_history_header_text_color
                )
            )
        }

        /**
         * A header without a calendar has its text cleared, so a recycled view does not keep an
         * earlier date; the date is formatted from its millisecond value.
         */
        private fun bindHeaderItem(item: BalanceItem) {
            if (item.calendar != null) {
                val date = item.date
                try {
                    headerText?.text = dateFormat?.format(date.time)
                } catch (e: IllegalArgumentException) {
                    loggingProvider.logException(e)
                }
            } else {
                headerText?.text = null
            }
        }

        private fun bindContentItem(item: BalanceItem) {
            titleText?.text = item.getKindLabel(context)
            if (item.calendar != null) {
                val date = item.date
                timeText?.text = timeFormat?.format(date)
            }
            // Only EXPENSE gets a minus sign; every other operation type, including unknown ones,
            // is shown with a plus.
            val signStr = if (item.operationType == AccountHistoryItem.OperationType.EXPENSE) "-" else "+"

            val formatSum = paymentProvider.currencyFormat
            val priceDouble = item.sum

            // The sum is formatted with the currency pattern from PaymentManager in the system
            // locale, then prefixed with the sign.
            valueText?.text = signStr + String.format(localeProvider.systemLocale, formatSum!!, priceDouble)

            // Expenses use the normal history text color, while all other operations use
            // check_mark_color.
            valueText?.setTextColor(
                ContextCompat.getColor(
                    context,
                    if (item.operationType != AccountHistoryItem.OperationType.EXPENSE) R.color.check_mark_color else R.color.order_history_text_color
                )
            )
        }

        /**
         * Out-of-range positions are ignored, and DIVIDER rows need no binding, so only headers
         * and content rows are filled.
         */
        fun bind(position: Int) {
            if (position !in items.indices) return
            val item = items[position]
            if (item.viewType == ViewType.HEADER) {
                bindHeaderItem(item)
            } else if (item.viewType == ViewType.CONTENT) {
                bindContentItem(item)
                bindIcon(item)
            }
        }
    }

    companion object {
        private const val DEFAULT_UI_FULL_DATE_FORMAT = "dd.MM.yyyy"
        private const val PATTERN_FULL_DATE_SLASHES = "dd/MM/yyyy"
    }
}
