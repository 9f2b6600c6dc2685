/*
 * Shows the driver info, partner info and an agreement download control for the crew assigned to a
 * created order, inside a scrolling container. Building the view inflates its layout, binds the
 * child views and sets the fixed header texts. The content is filled only in onAttached, from
 * createdOrder, so createdOrder has to be set before the view is attached. Each section shows or
 * hides its title, content and divider together. A click on the download label or icon locks the
 * control, shows progress and notifies the listener, and the caller must later call
 * setDownloading(false) to unlock it.
 */
package com.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.utils.BitmapUtils

import crewtypes.CrewTypeManager

import app.widget.OverScrollContainer

class TransporterInfoView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    /**
     * Implemented by the owner to run the actual download; while locked it is not called again.
     */
    interface OfferDownloadListener {
        fun onOfferDownload()
    }

    lateinit var header: TextView
    lateinit var driverInfoTitle: TextView
    lateinit var driverInfoContent: TextView
    lateinit var driverInfoDivider: View
    lateinit var partnerInfoTitle: TextView
    lateinit var partnerInfoContent: TextView
    lateinit var partnerInfoDivider: View
    lateinit var offerContainerView: View
    lateinit var offerDivider: View
    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar

    /**
     * Read only when the view is attached, so a change made after attachment stays hidden until
     * the next attach.
     */
    var createdOrder: CreatedOrder? = null
    var listener: OfferDownloadListener? = null

    // True while an offer download is in progress; blocks repeated clicks
    var locked: Boolean = false

    /**
     * Runs after the property initializers, so every lateinit view is bound before any other
     * method touches it.
     */
    init {
        initLayout()
    }

    public override fun onAttached() {
        updateCrewInfo()
    }

    /**
     * The icon is hidden through alpha rather than visibility, so it keeps its place in the layout
     * while the progress bar shows. Passing false is the only path in this class that clears
     * locked and lets clicks through again.
     */
    fun setDownloading(showProgress: Boolean) {
        if (showProgress) {
            locked = true
            downloadOfferImageView.alpha = 0f
            downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            downloadOfferImageView.alpha = 1f
            downloadOfferProgressBar.visibility = View.GONE
            locked = false
        }
    }

    private fun updateCrewInfo() {
        // Both the order and its assigned crew must be present; otherwise every section, including
        // the agreement control, is hidden.
        if (createdOrder != null && createdOrder?.assignedCrew != null) {
            val crewInfo: CrewInfo? = createdOrder!!.assignedCrew
            setDriverInfo(crewInfo)
            setPartnerInfo(crewInfo)
            setDownloadAgreement(crewInfo)
        } else {
            hideInfoSections()
        }
    }

    private fun startOfferDownload() {
        // A second tap during a running download is ignored.
        if (!locked) {
            locked = true
            setDownloading(true)
            listener?.onOfferDownload()
        }
    }

    private fun hideInfoSections() {
        driverInfoTitle.visibility = View.GONE
        driverInfoContent.visibility = View.GONE
        driverInfoDivider.visibility = View.GONE
        partnerInfoTitle.visibility = View.GONE
        partnerInfoContent.visibility = View.GONE
        partnerInfoDivider.visibility = View.GONE
        offerContainerView.visibility = View.GONE
        offerDivider.visibility = View.GONE
        downloadOfferTextView.visibility = View.GONE
        downloadOfferImageView.visibility = View.GONE
        downloadOfferProgressBar.visibility = View.GONE
    }

    /**
     * Only the header labels are set here; the content texts come from updateCrewInfo.
     */
    private fun setHeaderTexts() {
        header.text = context.getText(R.string.transporter_view_header)
        driverInfoTitle.text = context.getText(R.string.transporter_view_driver_header)
        partnerInfoTitle.text = context.getText(R.string.transporter_view_partner_header)
    }

    private fun setPartnerInfo(crewInfo: CrewInfo?) {
        var visible = View.GONE
        // A null or empty string hides the title, content and divider together; for "" all three
        // become GONE and the old content text is left as it was.
        if (crewInfo?.partnerInfo != null && crewInfo.partnerInfo!!.isNotEmpty()) {
            val partnerInfo = crewInfo.partnerInfo
            partnerInfoContent.text = partnerInfo
            visible = View.VISIBLE
        }
        partnerInfoContent.visibility = visible
        partnerInfoTitle.visibility = visible
        partnerInfoDivider.visibility = visible
    }

    private fun setDriverInfo(order: CrewInfo?) {
        var visible = View.GONE
        if (order?.driverInfo != null && order.driverInfo!!.isNotEmpty()) {
            val driverInfo = order.driverInfo
            driverInfoContent.text = driverInfo
            visible = View.VISIBLE
        }
        driverInfoContent.visibility = visible
        driverInfoTitle.visibility = visible
        driverInfoDivider.visibility = visible
    }

    private fun setDownloadAgreement(order: CrewInfo?) {
        // Only null values match this check, so empty strings leave the divider as setPartnerInfo
        // set it.
        if (order != null && order.partnerInfo == null && order.driverInfo == null) {
            partnerInfoDivider.visibility = View.GONE
        }

        // A null crew gives a null crewType here, and so does any id the manager returns no type
        // for.
        val crewType: CrewType? = if (order != null) CrewTypeManager.getInstance().getCrewType(order.crewGroupId) else null

        val visible: Int
        // Only a known crew type with isUseClientAgreement false hides the control. A null
        // crewType falls to the else branch, so the control is shown by default.
        if (crewType != null && !crewType.isUseClientAgreement) {
            visible = View.GONE
        } else {
            downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
            downloadOfferImageView.setImageDrawable(BitmapUtils.createStateSelector(context, R.drawable.ic_transporter_partner_info_offer, R.color.auth_view_toolbar_action_color, R.color.secondary_text_color))
            // The icon and the label both start the same guarded download.
            this.downloadOfferImageView.setOnClickListener { startOfferDownload() }
            this.downloadOfferTextView.setOnClickListener { startOfferDownload() }
            visible = View.VISIBLE
        }
        offerContainerView.visibility = visible
        downloadOfferTextView.visibility = visible
        downloadOfferImageView.visibility = visible
        offerDivider.visibility = visible
    }

    private fun initLayout() {
        // Passing true for attachToRoot adds the inflated views as children of this container, so
        // the findViewById calls in bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_transporter_info_view, this, true)
        bindViews()
        setHeaderTexts()
    }

    private fun bindViews() {
        header = findViewById(R.id.transporter_header)
        driverInfoTitle = findViewById(R.id.transporter_driver_info_title)
        driverInfoContent = findViewById(R.id.transporter_driver_info_content)
        driverInfoDivider = findViewById(R.id.transporter_driver_info_divider)
        partnerInfoTitle = findViewById(R.id.transporter_partner_info_title)
        partnerInfoContent = findViewById(R.id.transporter_partner_info_content)
        partnerInfoDivider = findViewById(R.id.transporter_partner_info_divider)
        offerContainerView = findViewById(R.id.transporter_partner_info_offer)
        offerDivider = findViewById(R.id.transporter_partner_info_offer_title_divider)
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }
}
