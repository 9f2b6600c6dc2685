/*
 * Shows whether a history order was cancelled and why. The owner sets historyItem, and onAttached
 * then reads it. A null item hides the whole view. An aborted item shows the title, an optional
 * reason line and a bottom divider that appears only when a crew was assigned. Any other item
 * leaves the container visible but hides both text rows.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class OrdersHistoryCancelStateView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {
    lateinit var orderCancelTitleTextView: TextView
    lateinit var orderCancelReasonTextView: TextView
    lateinit var bottomDivider: View
    /**
     * Read only in onAttached, so a new value has no effect on screen until that runs again.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_cancel_state_view,this, true)
        bindViews()
    }

    private fun bindViews() {
        orderCancelTitleTextView = findViewById(R.id.order_history_cancel_title)
        orderCancelReasonTextView = findViewById(R.id.order_history_cancel_reason)
        bottomDivider = findViewById(R.id.order_history_cancel_bottom_divider)
    }

    public override fun onAttached() {
        if (historyItem != null) {
            val item = historyItem!!
            visibility = View.VISIBLE

            if (item.isAborted) {
                orderCancelTitleTextView.setText(R.string.finish_order_cancelled_warning_title)
                // The details may be absent, so the reason falls back to null, which
                // TextUtils.isEmpty treats the same as an empty string.
                val abortReason = if (item.historyItemDetails != null) item.historyItemDetails.abortReason else null

                if (!TextUtils.isEmpty(abortReason)) {
                    val formatStringResId = context.getString(R.string.order_history_item_canceled_reason)
                    // The reason is inserted into a localized template from resources, so the
                    // wording around it follows the translation.
                    val orderCancelReason = String.format(formatStringResId, abortReason)
                    orderCancelReasonTextView.setText(orderCancelReason)
                    orderCancelReasonTextView.visibility = View.VISIBLE
                } else {
                    // The text is cleared as well as hidden, so no reason from an earlier item
                    // stays in the view.
                    orderCancelReasonTextView.text = null
                    orderCancelReasonTextView.visibility = View.GONE
                }

                orderCancelTitleTextView.visibility = View.VISIBLE
                if (item.assignedCrew != null) {
                    bottomDivider.visibility = View.VISIBLE
                } else {
                    bottomDivider.visibility = View.GONE
                }
            } else {
                orderCancelTitleTextView.visibility = View.GONE
                orderCancelReasonTextView.visibility = View.GONE
            }
        } else {
            // A null item hides the whole view; a later non-null item shows it again.
            visibility = View.GONE
        }
    }
}
