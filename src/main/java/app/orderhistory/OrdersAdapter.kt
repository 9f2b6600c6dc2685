/*
 * Shows order-history items in a RecyclerView, each in an OrdersHistoryAddressView built in code
 * rather than inflated from a layout. onCreateViewHolder makes that view full width, and
 * onBindViewHolder casts the holder and passes it through bindItem. bindItem checks the index
 * before the holder fills the view in list mode and calls the inherited bindClick with the row
 * position.
 */
package app.orderhistory

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.ui.recyclerdecor.BaseListAdapter
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView

class OrdersAdapter : BaseListAdapter<RecyclerView.ViewHolder>() {
    var items: List<OrdersHistoryItem>? = null

    /**
     * A null list counts as empty, so no row is bound before items is set.
     */
    override fun getItemCount() = items?.size ?: 0

    fun bindItem(holder: AddressViewHolder, position: Int) {
        // Out-of-range positions are skipped silently, and items is non-null here whenever
        // getItemCount reported any rows.
        if (position >= 0 && position < items!!.size) {
            holder.bind(items!![position], position)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as AddressViewHolder, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressViewHolder {
        val context = parent.context
        val view = OrdersHistoryAddressView(context)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        return AddressViewHolder(view)
    }

    inner class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressView: OrdersHistoryAddressView = itemView as OrdersHistoryAddressView

        fun bind(item: OrdersHistoryItem?, position: Int) {
            if (item != null) {
                addressView.setOrdersHistoryItem(item)
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
                addressView.onAttached()

                bindClick(addressView, position)
            }
        }
    }
}
