/*
 * Shows a header with optional driver and partner sections. The owner sets driverInfo and
 * partnerInfo, and onAttached then writes the header text. Each section is made visible, with its
 * title and content, only when its string is non-null and non-empty, and is hidden otherwise. The
 * divider above the driver part belongs to the driver section, while driverInfoDivider is toggled
 * together with the partner section. setSpaceVisible is separate and can be called at any time.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R

class OrdersHistoryTransporterInfoView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs)  {
    lateinit var header: TextView
    lateinit var driverTopDivider: View
    lateinit var driverInfoTitle: TextView
    lateinit var driverInfoContent: TextView
    lateinit var driverInfoDivider: View
    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    lateinit var spaceView: View
    /**
     * Both strings are read only in onAttached, so changes appear only after it runs again.
     */
    var driverInfo: String? = null
    var partnerInfo: String? = null

    init {
        initLayout()
    }

    private fun initLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_orders_history_transporter_info_view,this, true)
        bindViews()
    }

    private fun bindViews() {
        header = findViewById(R.id.transporter_header)
        driverTopDivider = findViewById(R.id.transporter_header_divider)
        driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
        driverInfoContent = findViewById(R.id.transporter_driver_info_content)
        driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)
        partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
        partnerInfoContent = findViewById(R.id.transporter_partner_info_content)
        spaceView = findViewById(R.id.transporter_partner_info_space)
    }

    private fun updateDriverInfo() {
        if (!driverInfo.isNullOrEmpty()) {
            driverTopDivider.visibility = View.VISIBLE
            driverInfoTitle.visibility = View.VISIBLE
            driverInfoContent.visibility = View.VISIBLE

            driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
            driverInfoContent.text = driverInfo
        } else {
            driverTopDivider.visibility = View.GONE
            driverInfoTitle.visibility = View.GONE
            driverInfoContent.visibility = View.GONE
        }
    }

    private fun updatePartnerInfo() {
        if (!partnerInfo.isNullOrEmpty()) {
            partnerInfoTitle.visibility =  View.VISIBLE
            partnerInfoContent.visibility =  View.VISIBLE
            // This divider follows the partner info rather than the driver info, so with driver
            // info alone it stays hidden.
            driverInfoDivider.visibility =  View.VISIBLE

            partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
            partnerInfoContent.text = partnerInfo
        } else {
            partnerInfoTitle.visibility =  View.GONE
            partnerInfoContent.visibility =  View.GONE
            driverInfoDivider.visibility =  View.GONE
        }
    }

    public override fun onAttached() {
        header.text = context.getText(R.string.transporter_view_header)
        updateDriverInfo()
        updatePartnerInfo()
    }

    fun setSpaceVisible(visible: Boolean) {
        // Independent of the info strings; onAttached never changes the spacer.
        spaceView.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
