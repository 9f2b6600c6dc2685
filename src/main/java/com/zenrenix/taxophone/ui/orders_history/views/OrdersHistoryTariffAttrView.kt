/*
 * Shows the tariff group and the requirement list of a finished order. onAttached runs three steps
 * in a fixed order: updateCrewGroup fills or hides the group line, updateRequirements rebuilds one
 * styled text row per requirement, and updateVisibility then reads the visibility those two left
 * to show or hide the whole container. Both update steps dereference historyItem with !!, so it
 * must be set before onAttached runs or a NullPointerException is thrown. An unfinished order
 * clears and hides both rows.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.orders.OrdersHistoryManager
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.FakeCrewType
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.EllipsizedTextView

class OrdersHistoryTariffAttrView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {
    lateinit var crewGroupTextView: TextView
    lateinit var requirementsListLayout: LinearLayout
    var historyItem: OrdersHistoryItem? = null

    init {
        initLayout()
    }

    private fun updateCrewGroup() {
        if (historyItem!!.isFinished) {
            val group = historyItem!!.crewGroup

            if (group != null) {
                val groupText: String?
                if (group is FakeCrewType) {
                    val statusId = historyItem!!.historyItemDetails.crewGroupId
                    groupText = OrdersHistoryManager.getInstance().getCrewGroupName(statusId)
                    crewGroupTextView.visibility = if (!TextUtils.isEmpty(groupText)) View.VISIBLE else View.GONE
                } else {
                    groupText = group.name
                    crewGroupTextView.visibility = View.VISIBLE
                }

                crewGroupTextView.text = groupText
            } else {
                crewGroupTextView.text = null
            }
        } else {
            crewGroupTextView.text = null
            crewGroupTextView.visibility = View.GONE
        }
    }

    private fun updateRequirements() {
        if (!historyItem!!.isFinished) {
            // Rows from a previous item are removed before returning, so they do not linger inside
            // the hidden layout.
            requirementsListLayout.removeAllViews()
            requirementsListLayout.visibility = View.GONE
            return
        }

        val requirements = historyItem!!.requirementsList
        requirementsListLayout.removeAllViews()
        val context = context

        // isEmpty() != false is true both for a null list, where the safe call yields null, and
        // for an empty one, so either case hides the layout.
        if (requirements?.isEmpty() != false) {
            requirementsListLayout.visibility = View.GONE
            return
        }

        // Each requirement becomes a new row. For example, three strings give three rows of at
        // most two lines each, ending in an ellipsis and drawn at 65% opacity.
        for (requirement in requirements) {
            val textView = EllipsizedTextView(context)

            if (context != null) {
                textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textView.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
                textView.setTextColor(ContextCompat.getColor(context, R.color.order_history_text_color))
                // The size is applied in pixels because getDimension already converts the resource
                // value to pixels.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.small_text_size))
                textView.maxLines = 2
                textView.alpha = 0.65f
                textView.ellipsize = TextUtils.TruncateAt.END
            }

            textView.text = requirement
            requirementsListLayout.addView(textView)
        }

        requirementsListLayout.visibility = View.VISIBLE
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_attr_view,this, true)
        bindViews()
    }

    private fun bindViews() {
        crewGroupTextView = findViewById(R.id.order_history_tariff)
        requirementsListLayout = findViewById(R.id.order_history_requirements)
    }

    private fun updateVisibility() {
        // The container hides only when both rows are GONE; otherwise it is made visible again.
        if (crewGroupTextView.visibility == View.GONE &&
                requirementsListLayout.visibility == View.GONE) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
        }
    }

    public override fun onAttached() {
        updateCrewGroup()
        updateRequirements()
        updateVisibility()
    }
}
