/*
 * Shows a dialog at the bottom of the screen that lists up to three fiscal operations of one order
 * history item (order payment, cancellation penalty and tips) as numbered rows the user can tap.
 * onCreateView inflates the layout and fills the payment, penalty and tips rows in that order. The
 * shared optionCount counter numbers only the rows that are shown, so the numbering has no gaps.
 * Tapping a row passes its operation to the listener and closes the dialog. onStart sets a
 * slide-up animation, and onResume sizes the window to three quarters of the screen width.
 */
package app.orderhistory2

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import app.dialog2.AppDialogFragment
import app.util3.DisplayUtils
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.FiscalOperation
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem

class FiscalOptionsDialog(
    private val listener: OptionSelectListener? = null,
    private val orderHistoryItem: OrdersHistoryItem? = null
) : AppDialogFragment() {
    interface OptionSelectListener {
        fun onOptionSelected(fiscalOperation: FiscalOperation)
    }

    // Number of options shown so far, used to enumerate them
    private var optionCount = 0

    /**
     * Gap between the dialog and the bottom of the screen, in pixels: the extra-large margin plus
     * twice the small margin, each truncated on its own. For example, 32.5 and 8.6 give 32 + 8 * 2
     * = 48. It is 0 when the fragment has no context.
     */
    private val bottomMargin: Int
        get() {
            return context?.let {
                it.resources.getDimension(R.dimen.extra_large_margin).toInt() +
                        it.resources.getDimension(R.dimen.small_margin).toInt() * 2
            } ?: 0
        }

    /**
     * Gives the first ORDER_PAYMENT operation, or null when there is no item, the flag is false,
     * the list is null or nothing matches. Null entries in the list never match, because it?.kind
     * is null for them.
     */
    private fun fiscalOrderPayment(): FiscalOperation? {
        return if (orderHistoryItem != null && orderHistoryItem.isFiscalOperationsExists) {
            orderHistoryItem.historyItemDetails.fiscalOperations?.firstOrNull {
                it?.kind == FiscalOperation.OperationKind.ORDER_PAYMENT
            }
        } else {
            null
        }
    }

    /**
     * Follows the same lookup as fiscalOrderPayment, but for CANCEL_ORDER_PENALTY.
     */
    private fun fiscalPenalty(): FiscalOperation? {
        return if (orderHistoryItem != null && orderHistoryItem.isFiscalOperationsExists) {
            orderHistoryItem.historyItemDetails.fiscalOperations?.firstOrNull {
                it?.kind == FiscalOperation.OperationKind.CANCEL_ORDER_PENALTY
            }
        } else {
            null
        }
    }

    /**
     * Follows the same lookup as fiscalOrderPayment, but for TIPS.
     */
    private fun fiscalTips(): FiscalOperation? {
        return if (orderHistoryItem != null && orderHistoryItem.isFiscalOperationsExists) {
            orderHistoryItem.historyItemDetails.fiscalOperations?.firstOrNull {
                it?.kind == FiscalOperation.OperationKind.TIPS
            }
        } else {
            null
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        lateinit var window: Window

        // With no dialog window there is nothing to style, so no view is returned.
        dialog?.window?.let {
            window = it
        } ?: return null

        // The title feature is requested before the content view is returned, because
        // requestFeature cannot be called after content is added.
        window.requestFeature(Window.FEATURE_NO_TITLE)
        // ColorDrawable(0) is fully transparent, so only the layout's own background shows.
        window.setBackgroundDrawable(ColorDrawable(0))

        val view = inflater.inflate(R.layout.layout_orders_history_fiscal_options_dialog, container, false)

        // The order of these three calls sets the numbers. For example, with no payment but with a
        // penalty and tips, the penalty is row 1 and the tips are row 2.
        addOrderPaymentOption(view)
        addPenaltyOption(view)
        addTipsOption(view)

        val p = window.attributes
        // With gravity BOTTOM, attributes.y acts as an offset upward from the bottom edge.
        window.setGravity(Gravity.BOTTOM)
        p.y = bottomMargin
        window.attributes = p

        return view
    }

    override fun onResume() {
        super.onResume()

        lateinit var window: Window
        dialog?.window?.let {
            window = it
        } ?: return

        val lp = window.attributes
        // Sets the width to 75% of the screen, so 1080 px gives 810 px. The transparent background
        // is set again here along with the size.
        lp.width = (DisplayUtils.getScreenWidth() * 0.75).toInt()
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window.attributes = lp
        window.setBackgroundDrawable(ColorDrawable(0))
    }

    override fun onStart() {
        super.onStart()

        lateinit var window: Window
        dialog?.window?.let {
            window = it
        } ?: return

        window.setWindowAnimations(R.style.PopupWindowAnimationBottomUp)
    }

    private fun addOrderPaymentOption(view: View) {
        // Without an item the row and its divider keep the visibility they have in the layout.
        orderHistoryItem ?: return

        val option: TextView =
            view.findViewById(R.id.order_history_fiscal_operations_order)
        val delimiter: View =
            view.findViewById(R.id.order_history_fiscal_operations_order_delimiter)

        val fiscalOrderPayment = fiscalOrderPayment()

        // The row is shown only when a matching operation exists. ++optionCount increments before
        // formatting, so the first visible row gets 1. The template gets that number and the
        // label.
        option.visibility = when (fiscalOrderPayment) {
            null -> View.GONE
            else -> {
                val template = getString(R.string.order_history_detail_dialog_base_option)
                val valueText = getString(R.string.kind_order_payment_on_number)
                option.text = String.format(template, ++optionCount, valueText)
                option.setOnClickListener { onOptionSelected(fiscalOrderPayment) }
                View.VISIBLE
            }
        }

        // The divider copies the row's visibility, so a hidden row leaves no stray line.
        delimiter.visibility = option.visibility
    }

    private fun addPenaltyOption(view: View) {
        orderHistoryItem ?: return

        val option: TextView =
            view.findViewById(R.id.order_history_fiscal_operations_penalty)
        val delimiter: View =
            view.findViewById(R.id.order_history_fiscal_operations_penalty_delimiter)

        val fiscalPenalty = fiscalPenalty()

        option.visibility = when (fiscalPenalty) {
            null -> View.GONE
            else -> {
                val template = getString(R.string.order_history_detail_dialog_base_option)
                val valueText = getString(R.string.order_history_detail_dialog_penalty_option)
                option.text = String.format(template, ++optionCount, valueText)
                option.setOnClickListener { onOptionSelected(fiscalPenalty) }
                View.VISIBLE
            }
        }

        delimiter.visibility = option.visibility
    }

    private fun addTipsOption(view: View) {
        orderHistoryItem ?: return

        val option: TextView =
            view.findViewById(R.id.order_history_fiscal_operations_tips)
        val delimiter: View =
            view.findViewById(R.id.order_history_fiscal_operations_tips_delimiter)

        val fiscalTips = fiscalTips()

        option.visibility = when (fiscalTips) {
            null -> View.GONE
            else -> {
                val template = getString(R.string.order_history_detail_dialog_base_option)
                val valueText = getString(R.string.order_history_detail_tips_lable)
                option.text = String.format(template, ++optionCount, valueText)
                option.setOnClickListener { onOptionSelected(fiscalTips) }
                View.VISIBLE
            }
        }

        delimiter.visibility = option.visibility
    }

    /**
     * The dialog is dismissed after the callback, even when no listener was given.
     */
    private fun onOptionSelected(fiscalOperation: FiscalOperation) {
        listener?.onOptionSelected(fiscalOperation)
        dismiss()
    }

    companion object
}
