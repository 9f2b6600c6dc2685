/*
 * Wraps an AccountHistoryItem as a BalanceDetailAdapter row by passing its fields to the
 * superclass constructor and tagging it with a view type. HEADER and DIVIDER rows get fixed
 * operation ids and take timeMillis from the given calendar. Other rows keep the item's id and a
 * timeMillis of 0. getKindLabel maps the operation kind to a string resource. The DateParser
 * companion turns a formatted string into a Calendar.
 */
package ui.balance

import android.content.Context
import app.orders.OrdersHistoryManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.taxophone.ui.balance_detail.adapters.BalanceDetailAdapter
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class UiAccountHistoryItem(
    item: AccountHistoryItem,
    val viewType: BalanceDetailAdapter.ViewType,
    val calendar: Calendar?

) :
    AccountHistoryItem(
        item.operationId,
        item.createTime,
        item.sum,
        item.operationType,
        item.orderId,
        item.cancelledOperId,
        item.cancelledByOperId,
        item.operationKind
    ) {

    var timeMillis: Long = 0
        private set

    init {
        when (viewType) {
            BalanceDetailAdapter.ViewType.HEADER -> {
                // Headers get -1 and dividers -2 in place of the copied id. A null calendar leaves
                // timeMillis at 0.
                operationId = -1
                timeMillis = calendar?.time?.time ?: 0
            }
            BalanceDetailAdapter.ViewType.DIVIDER -> {
                operationId = -2
                timeMillis = calendar?.time?.time ?: 0
            }
            else -> {
                operationId = item.operationId
            }
        }
    }

    fun getKindLabel(context: Context): String {
        return when (operationKind) {
            OperationKind.ORDER_PAYMENT,
            OperationKind.ORDER_EXTRA_OPERATIONS -> {
                // When order ids are shown, String.format puts orderId into the kind_order_payment
                // format. Otherwise a fixed string without the number is used.
                if (OrdersHistoryManager.getInstance().isOrderIdShown()) {
                    String.format(context.getString(R.string.kind_order_payment), orderId)
                } else {
                    context.getString(R.string.kind_order_payment_on_number)
                }
            }
            // Referral and referrer share one label, and any kind not listed here falls back to
            // kind_order_replenish_other.
            OperationKind.REFERRAL,
            OperationKind.REFERRER -> context.getString(R.string.kind_order_referral)
            OperationKind.PROMO_CODE -> context.getString(R.string.kind_order_promo_code)
            OperationKind.CANCEL_ORDER_PENALTY -> context.getString(R.string.kind_order_cancel_order_penalty)
            OperationKind.REPLENISH_BALANCE -> context.getString(R.string.kind_order_replenish_balance)
            else -> context.getString(R.string.kind_order_replenish_other)
        }
    }

    override fun toString(): String {
        return "UiAccountHistoryItem(" +
                "operationId=$operationId, " +
                "viewType=$viewType" +
                ")"
    }

    companion object DateParser {
        fun parseDate(format: String, date: String?): Calendar? {
            if (!date.isNullOrEmpty()) {
                return try {
                    // Locale.US keeps the parsing of month and day names independent of the device
                    // language. Null or empty input returns null before any parsing. A
                    // ParseException prints its stack trace and returns null. DateFormat.parse may
                    // also stop before the end of the string.
                    val result = SimpleDateFormat(format, Locale.US).parse(date)
                    if (result != null) {
                        val calendar = Calendar.getInstance()
                        calendar.time = result
                        calendar
                    } else {
                        null
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                    null
                }
            }
            return null
        }
    }
}
