/*
 * Shows a tips amount for a history order. onAttached takes the item's tips requirement and scans
 * the item's requirement states for one with the same id. It shows the label and the formatted
 * value for the first match whose amount is above zero. In every other case, including a null
 * item, a missing tips requirement or an empty list, the whole view is hidden.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import appstate.PaymentManager

class OrdersHistoryTipsView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {
    lateinit var tipsLabel: TextView
    lateinit var tipsValue: TextView
    /**
     * Read only in onAttached, so setting it later changes nothing until that runs again.
     */
    var historyItem: OrdersHistoryItem? = null

    init {
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_tips_view,this, true)
        bindViews()
    }

    private fun bindViews() {
        tipsLabel = findViewById(R.id.tips_header)
        tipsValue = findViewById(R.id.tips_value)
    }

    public override fun onAttached() {
        val item = historyItem
        if (item != null) {
            val tipsRequirement = item.tipsRequirement
            if (tipsRequirement != null) {
                val requirements = historyItem!!.requirements
                if (requirements != null && !requirements.isEmpty()) {
                    for (requirementState in requirements) {
                        if (requirementState.id == tipsRequirement.requirementId) {
                            // A missing number counts as 0.0. For example, a match with a null
                            // value fails the check below, and the scan goes on to later entries.
                            val tipsAmount = (if (requirementState.numberValue != null) requirementState.numberValue else 0.0).toDouble()

                            if (tipsAmount > 0.0) {
                                val keyFormat = PaymentManager.getInstance().floatFormat
                                tipsLabel.text = context.getText(R.string.order_history_detail_tips_lable)
                                // The format string comes from PaymentManager, and the !! throws
                                // if it is null.
                                val tipsValueText = String.format(keyFormat!!, tipsAmount)

                                tipsValue.text = tipsValueText
                                tipsLabel.visibility = View.VISIBLE
                                tipsValue.visibility = View.VISIBLE
                                visibility = View.VISIBLE
                                return
                            }
                        }
                    }
                }
            }
        }

        visibility = View.GONE
    }
}
