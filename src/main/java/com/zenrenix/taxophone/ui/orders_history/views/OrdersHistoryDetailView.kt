/*
 * Shows the details of one order-history item on a scrolling screen with pull-to-refresh. The
 * layout is inflated and its child views are looked up once, in init. The host then sets
 * historyItem and calls onAttached, which runs the update steps in a fixed order; each step shows
 * or hides one section and passes the item to that section's child view. Public setters wire the
 * host's click handlers and toggle optional blocks (rating, agreement, transporter link, options
 * buttons). A map view is created on attach to window and torn down on detach. On detach the
 * subscriptions shared with the crew view are also cleared, and the transporter panel slides in
 * and out through a PairHeightAnimator.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import addressmap.OrderCreationMapSetup
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.PairHeightAnimator
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.view.view.OrdersHistoryAddressView
import com.zenrenix.taxophone.view.view.finish_order.OrderStatisticsView
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView
import address.model.MapScreenContext
import app.orders.OrdersHistoryManager
import app.util3.DisplayUtils
import app.util3.GeoUtils
import app.widget.OverScrollContainer

/**
 * The class has only a Context constructor, so it cannot be inflated from XML and must be created
 * in code; the lint suppression accepts that.
 */
@SuppressLint("ViewConstructor")
class OrdersHistoryDetailView(context: Context) : OverScrollContainer(context) {
    /**
     * Must be set before onAttached, updateRating or setRatingVisible; while it is null, those
     * methods call errorHandler instead of updating.
     */
    var historyItem: OrdersHistoryItem? = null
    
    /**
     * Called by every null-checking update step, so one onAttached with a null item invokes it
     * seven times (updateCombinedState does not call it).
     */
    var errorHandler: (() -> Unit)? = null

    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow; a new map is built on
     * each attach.
     */
    private var orderMapView: BaseMapView? = null

    lateinit var scrollView: NestedScrollView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var optionSeparatorView: View
    private lateinit var repeatOrderButton: Button
    private lateinit var moreOptionsButton: Button
    private lateinit var closeTransporterButton: Button
    private lateinit var mapViewContainer: FrameLayout
    private lateinit var mapViewTouchableLayer: View
    private lateinit var historyAddressView: OrdersHistoryAddressView
    private lateinit var orderStatisticsView: OrderStatisticsView
    private lateinit var orderStatisticsDividerView: View
    private lateinit var cancelStateView: OrdersHistoryCancelStateView
    private lateinit var orderCancelDividerView: View
    private lateinit var tipsView: OrdersHistoryTipsView
    private lateinit var crewInfoView: CrewInfoView
    private lateinit var orderAgreementDividerView: View
    private lateinit var agreementView: AgreementView
    private lateinit var crewInfoDividerView: View
    private lateinit var orderRatingDividerView: View
    private lateinit var orderRatingView: OrderHistoryRatingView
    private lateinit var orderAnswersDividerView: View
    private lateinit var addRatingView: OrdersHistoryAddFeedbackView
    private lateinit var tariffAttrView: OrdersHistoryTariffAttrView
    private lateinit var bottomPlaceHolder: View
    private lateinit var transporterView: OrdersHistoryTransporterLinkView
    private lateinit var transporterDividerView: View
    private lateinit var transporterShadowView: View
    private lateinit var transporterContentView: OrdersHistoryTransporterInfoView

    /**
     * Remembered by setTransporterInfo so that hideTransporterInfo animates back toward the same
     * anchor.
     */
    private var transporterAnchorView: View? = null
    private var transporterSlider: PairHeightAnimator? = null
    /**
     * Changes only in the animation end callbacks, so while a slide is running it still reports
     * the previous state.
     */
    private var transporterInfoVisible = false

    private lateinit var combinedOrderBackgroundView: View
    private lateinit var combinedOrderIconImageView: ImageView
    private lateinit var combinedOrderMsgTextView: TextView

    /**
     * Handed to crewInfoView through initSubscriptions; onDetachedFromWindow clears it, which
     * disposes the current subscriptions while leaving the container usable on the next attach.
     */
    private val subscriptions = io.reactivex.disposables.CompositeDisposable()

    /**
     * Read only by updateStatistics, so a change made through setStatisticsVisible shows up on the
     * next onAttached.
     */
    private var statisticsVisible = true

    init {
        initView()
    }

    /**
     * Only stores the flag and touches no views; call onAttached afterwards to apply it.
     */
    fun setStatisticsVisible(visible: Boolean) {
        statisticsVisible = visible
    }

    /**
     * Colors the refresh spinner with the accent color and sets the two option button labels.
     */
    private fun setupTexts() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(context, R.color.accent)
        )
        repeatOrderButton.text = context.getText(R.string.order_history_repeat_order)
        moreOptionsButton.text = context.getText(R.string.order_history_menu_more_options)
    }

    /**
     * Runs right after inflation, and every id below must exist in orders_history_detail_view,
     * because each result goes into a non-null lateinit property.
     */
    private fun findViews() {
        swipeRefreshLayout = this.findViewById(R.id.swipe_to_refresh)
        scrollView = this.findViewById(R.id.order_history_detail_scroll)
        optionSeparatorView = this.findViewById(R.id.options_separator)
        repeatOrderButton = this.findViewById(R.id.repeat_order)
        moreOptionsButton = this.findViewById(R.id.menu_more_options)
        closeTransporterButton = this.findViewById(R.id.close_transporter_view)
        mapViewContainer = this.findViewById(R.id.map_view_container)
        mapViewTouchableLayer = this.findViewById(R.id.map_touchable_layer)
        historyAddressView = this.findViewById(R.id.order_history_address_view)
        orderStatisticsView = this.findViewById(R.id.order_history_statistics_view)
        orderStatisticsDividerView = this.findViewById(R.id.order_history_statistics_divider)
        cancelStateView = this.findViewById(R.id.order_history_cancel_state)
        orderCancelDividerView = this.findViewById(R.id.order_history_cancel_divider)
        tipsView = this.findViewById(R.id.order_history_tips_view)
        crewInfoView = this.findViewById(R.id.order_history_crews_info_view)
        orderAgreementDividerView = this.findViewById(R.id.order_history_agreement_divider)
        agreementView = this.findViewById(R.id.order_history_agreement)
        crewInfoDividerView = this.findViewById(R.id.order_history_crews_info_divider)
        orderRatingDividerView = this.findViewById(R.id.order_history_rating_divider)
        orderRatingView = this.findViewById(R.id.order_history_rating)
        orderAnswersDividerView = this.findViewById(R.id.order_history_answers_divider)
        addRatingView = this.findViewById(R.id.order_history_add_comment)
        tariffAttrView = this.findViewById(R.id.order_history_tariff_attr)
        bottomPlaceHolder = this.findViewById(R.id.bottom_place_holder)
        transporterView = this.findViewById(R.id.order_history_transporter_link)
        transporterDividerView = this.findViewById(R.id.order_history_transporter_divider)
        transporterShadowView = this.findViewById(R.id.orders_history_transporter_info_back)
        transporterContentView = this.findViewById(R.id.orders_history_transporter_info)

        combinedOrderBackgroundView = this.findViewById(R.id.combined_order_background)
        combinedOrderIconImageView = this.findViewById(R.id.combined_order_icon)
        combinedOrderMsgTextView = this.findViewById(R.id.combined_order_msg)
    }

    /**
     * Counts both INVISIBLE and GONE as hidden.
     */
    private fun isAddRatingHidden(): Boolean {
        return this.addRatingView.visibility != View.VISIBLE
    }

    private fun showCombinedOrder(){
        combinedOrderBackgroundView.visibility = View.VISIBLE
        combinedOrderIconImageView.visibility = View.VISIBLE
        combinedOrderMsgTextView.visibility = View.VISIBLE

        combinedOrderBackgroundView.setBackgroundColor(ContextCompat.getColor(context, R.color.accent))

        // The icon is tinted with accent_button_text_color because it sits on the accent-colored
        // background set just above.
        val iconDrawable =  BitmapUtils.tintDrawableWithColor(context,R.drawable.ic_combined,R.color.accent_button_text_color)

        combinedOrderIconImageView.setImageDrawable(iconDrawable)

        combinedOrderMsgTextView.setText(R.string.combined_trip_view_title)
    }

    /**
     * Skips all setup when the map is not attached or when OrdersHistoryManager has no selected
     * item; it checks the manager's selection, not historyItem.
     */
    private fun setupMapView() {
        if (orderMapView == null || OrdersHistoryManager.getInstance().selectedItem == null) return

        orderMapView!!.setBottomPadding(this.bottomPadding)
        orderMapView!!.setShouldUseCoordinatesCorrection(true)

        // The same track position serves as both the map's initial position and the camera target.
        val geoPoint = GeoUtils.getTrackPosition()

        orderMapView!!.setMarkersDisplayingType(MapScreenContext.ORDERS_HISTORY_DETAIL)
        orderMapView!!.setMapInitialPosition(geoPoint)
        orderMapView!!.moveCamera(geoPoint, false)

        // Posted so the refresh runs after the current pass. The safe call covers a detach that
        // nulls orderMapView before the runnable runs.
        orderMapView!!.post { orderMapView?.refreshMap() }
    }

    /**
     * Unlike the other update steps, a null item only hides the combined-order badge and does not
     * call errorHandler.
     */
    private fun updateCombinedState() {
        if (historyItem != null && historyItem!!.isPartOfCombined()) {
            showCombinedOrder()
        } else {
            hideCombinedOrder()
        }
    }

    /**
     * The cancel-state block appears only for unfinished orders; finished orders hide it together
     * with its divider.
     */
    private fun updateCancelState() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        if (item.isFinished) {
            cancelStateView.visibility = View.GONE
            orderCancelDividerView.visibility = View.GONE
            return
        }

        cancelStateView.visibility = View.VISIBLE
        orderCancelDividerView.visibility = View.VISIBLE
        // The item is assigned before onAttached so that the child view renders this order.
        cancelStateView.historyItem = historyItem
        cancelStateView.onAttached()
    }

    private fun updateCrewInfo() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        val availableCrew = item.assignedCrew

        if (availableCrew != null) {
            crewInfoView.visibility = View.VISIBLE

            // The crew divider appears only for finished orders, even when a crew is assigned.
            if (item.isFinished) {
                crewInfoDividerView.visibility = View.VISIBLE
            } else {
                crewInfoDividerView.visibility = View.GONE
            }

            // Subscriptions are shared before onAttached, so anything the crew view subscribes to
            // ends when this view detaches.
            crewInfoView.initSubscriptions(subscriptions)
            crewInfoView.setAvailableCrew(availableCrew)
            crewInfoView.onAttached()
            // Paired with hideHeight in the else branch, so reusing this view for items with and
            // without a crew switches the height both ways.
            ViewAnimationUtils.setWrapContentHeight(crewInfoView)
        } else {
            crewInfoView.visibility = View.GONE
            crewInfoDividerView.visibility = View.GONE

            ViewAnimationUtils.hideHeight(crewInfoView)
        }
    }

    private fun updateHistoryAddress() {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        historyAddressView.setDisplayType(OrdersHistoryAddressView.DisplayType.DETAIL)
        historyAddressView.setOrdersHistoryItem(historyItem)
        historyAddressView.onAttached()
    }

    /**
     * This step only hides things. For finished orders it leaves rating visibility unchanged, and
     * setRatingVisible and updateRating decide what is shown.
     */
    private fun updateRatingVisibility() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            orderRatingView.visibility = View.GONE
            return
        }

        if (!item.isFinished) {
            orderRatingDividerView.visibility = View.GONE
            // The answers divider stays visible while the add-rating block is shown, because that
            // block still uses it.
            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
            //Скрытие рейтинга
            orderRatingView.visibility = View.GONE
        }
    }

    private fun updateStatistics() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        // A statistics block switched off through setStatisticsVisible stays hidden even for
        // finished orders.
        if (!this.statisticsVisible) {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE

            return
        }

        if (item.isFinished) {
            // The "history" display type and the item are set before onAttached so that the
            // statistics view renders this order's figures.
            orderStatisticsView.setCurrentDisplayType("history")
            orderStatisticsView.setCurrentHistoryItem(historyItem)
            orderStatisticsView.onAttached()
            orderStatisticsView.visibility = View.VISIBLE
            orderStatisticsDividerView.visibility = View.VISIBLE
        } else {
            orderStatisticsView.visibility = View.GONE
            orderStatisticsDividerView.visibility = View.GONE
        }
    }

    private fun updateTariffAttr(){
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        tariffAttrView.historyItem = historyItem
        tariffAttrView.onAttached()
    }

    /**
     * Unfinished orders get the tips view hidden, but it still receives the item and onAttached;
     * for finished orders its visibility is left as it was.
     */
    private fun updateTips() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            tipsView.visibility = View.GONE
            return
        }

        if (!item.isFinished) {
            tipsView.visibility = View.GONE
        }

        tipsView.historyItem = historyItem
        tipsView.onAttached()
    }

    /**
     * Also clears the background, icon and text, so a badge from a previous item leaves no stale
     * content.
     */
    private fun hideCombinedOrder(){
        combinedOrderBackgroundView.visibility = View.GONE
        combinedOrderIconImageView.visibility = View.GONE
        combinedOrderMsgTextView.visibility = View.GONE

        combinedOrderBackgroundView.background = null

        combinedOrderIconImageView.setImageDrawable(null)

        combinedOrderMsgTextView.text = null
    }

    /**
     * The order is required: inflation attaches the children to this container, findViews needs
     * them, and the overscroll and transporter setup need the found views.
     */
    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_detail_view, this, true)
        findViews()
        applyOverScrollMode(scrollView)
        setupTexts()
        initTransporterViews()
    }

    private fun initTransporterViews() {
        // The close button reuses the app_error_dialog_btn string as its label.
        closeTransporterButton.text = context.getText(R.string.app_error_dialog_btn)
        closeTransporterButton.setOnClickListener { hideTransporterInfo() }

        transporterShadowView.setOnClickListener { hideTransporterInfo() }

        // Hidden at start; it becomes visible only when animateShow completes.
        closeTransporterButton.visibility = View.GONE

        transporterSlider = PairHeightAnimator(transporterContentView, transporterShadowView)
    }


    /**
     * The map comes from OrderCreationMapSetup and is placed in map_view_container; if attachMap
     * returns null, nothing is shown and setupMapView exits early.
     */
    private fun attachMapView() {
        orderMapView = OrderCreationMapSetup().attachMap(context, null)
        orderMapView?.let { showInContainer(R.id.map_view_container, it) }
    }

    fun isTransporterInfoVisible() = transporterInfoVisible

    /**
     * For the host to call once the work started by the contentUpdateHandler from setRefreshLayout
     * has finished.
     */
    fun stopRefreshing() {
        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Sets the bottom spacer height: small_margin when the add-rating block is shown,
     * extra_medium_margin when it is hidden. A later updateRating with feedback resets it to
     * normal_margin, so the final height depends on call order.
     */
    fun setRatingVisible(visible: Boolean, ratingClickHandler: (() -> Unit)?) {
        if (historyItem == null) {
            errorHandler?.invoke()
            return
        }

        if (visible) {
            orderAnswersDividerView.visibility = View.VISIBLE
            addRatingView.visibility = View.VISIBLE
            addRatingView.ratingClickableView.setOnClickListener {
                ratingClickHandler?.invoke()
            }
            ViewAnimationUtils.setViewHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.small_margin).toInt())
        } else {
            addRatingView.visibility = View.GONE
            addRatingView.ratingClickableView.setOnClickListener(null)
            // Hiding also hides the rating divider, even if updateRating had made it visible.
            orderRatingDividerView.visibility = View.GONE
            orderAnswersDividerView.visibility = View.GONE
            ViewAnimationUtils.setViewHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.extra_medium_margin).toInt())
        }
    }

    fun setButtonClickHandlers(repeatClickHandler: () -> Unit, moreOptionsClickHandler: () -> Unit) {
        repeatOrderButton.setOnClickListener { repeatClickHandler.invoke() }
        moreOptionsButton.setOnClickListener { moreOptionsClickHandler.invoke() }
    }

    /**
     * The separator and both buttons share one visibility. Hiding them makes buttonsBlockHeight
     * zero, which shifts where the transporter panel slides to.
     */
    fun setOptionsVisible(visible: Boolean) {
        if (visible) {
            optionSeparatorView.visibility = View.VISIBLE
            repeatOrderButton.visibility = View.VISIBLE
        } else {
            optionSeparatorView.visibility = View.GONE
            repeatOrderButton.visibility = View.GONE
        }
        moreOptionsButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The steps mostly work independently, but updateRatingVisibility reads the add-rating block's
     * visibility. Call setRatingVisible first if that block should keep the answers divider.
     */
    public override fun onAttached() {
        updateCombinedState()
        updateHistoryAddress()
        updateStatistics()
        updateCancelState()
        updateTips()
        updateCrewInfo()
        updateRatingVisibility()
        updateTariffAttr()
    }

    /**
     * Hiding removes the listener, so a download request can no longer reach an earlier handler.
     */
    fun setAgreementVisible(visible: Boolean, agreementLoadHandler: () -> Unit) {
        if (!visible) {
            agreementView.visibility = View.GONE
            orderAgreementDividerView.visibility = View.GONE
            agreementView.listener = null
            return
        }

        agreementView.visibility = View.VISIBLE
        orderAgreementDividerView.visibility = View.VISIBLE
        agreementView.listener = AgreementLoadListener(agreementLoadHandler)
    }

    /**
     * Does nothing if the slider is missing; the close button and the visibility flag change only
     * after the hide animation ends.
     */
    fun hideTransporterInfo() {
        transporterSlider?.animateHide(transporterAnchorView) {
            closeTransporterButton.visibility = View.GONE
            transporterInfoVisible = false
        }
    }

    /**
     * With feedback present, the rating divider is shown and the bottom spacer is set to
     * normal_margin. Without feedback, the spacer is only made visible and keeps its current
     * height. In both cases the rating view gets the item and onAttached, even if
     * updateRatingVisibility hid it.
     */
    fun updateRating() {
        val item = historyItem
        if (item == null) {
            errorHandler?.invoke()
            return
        }

        if (item.feedback != null) {
            orderRatingDividerView.visibility = View.VISIBLE
            ViewAnimationUtils.setViewHeight(bottomPlaceHolder, context.resources.getDimension(R.dimen.normal_margin).toInt())
        } else {
            bottomPlaceHolder.visibility = View.VISIBLE
            orderRatingDividerView.visibility = View.GONE
            if (isAddRatingHidden()) {
                orderAnswersDividerView.visibility = View.GONE
            }
        }
        orderRatingView.historyItem = historyItem
        orderRatingView.onAttached()
    }

    /**
     * Fills the panel with driver and partner text, then slides it in. The anchor's click listener
     * is replaced so that tapping the anchor closes the panel.
     */
    fun setTransporterInfo(driverInfo: String?, partnerInfo: String?, anchorView: View?) {
        transporterAnchorView = anchorView
        transporterContentView.driverInfo = driverInfo
        transporterContentView.partnerInfo = partnerInfo
        transporterContentView.onAttached()

        anchorView?.setOnClickListener { hideTransporterInfo() }

        // buttonsBlockHeight is measured at this moment, so set the options visibility before
        // calling this method.
        transporterSlider?.animateShow(anchorView, buttonsBlockHeight) {
            closeTransporterButton.visibility = View.VISIBLE
            transporterInfoVisible = true
        }
    }

    /**
     * Hiding removes the click listener along with the link and its divider.
     */
    fun setTransporterLinkVisible(visible: Boolean, transporterLoadHandler: () -> Unit) {
        if (!visible) {
            transporterDividerView.visibility = View.GONE
            transporterView.visibility = View.GONE
            transporterView.listener = null
            return
        }

        transporterView.visibility = View.VISIBLE
        transporterDividerView.visibility = View.VISIBLE
        transporterView.listener = TransporterLoadListener(transporterLoadHandler)
    }

    /**
     * The handler is passed straight to the rating view, which decides when it is called and with
     * which Int.
     */
    fun setImageSelectHandler(imageClickHandler: (Int) -> Unit) {
        orderRatingView.setImageSelectionListener(imageClickHandler)
    }

    /**
     * Clicks are taken by the touchable layer in front of the map, not by the map view itself.
     */
    fun setMapClickHandler(mapClickHandler: () -> Unit) {
        mapViewTouchableLayer.setOnClickListener { mapClickHandler.invoke() }
    }

    fun setRefreshLayout(contentUpdateHandler: () -> Unit) {
        swipeRefreshLayout.setOnRefreshListener { contentUpdateHandler.invoke() }
    }

    fun stopAgreementDownload() {
        agreementView.setDownloading(false)
    }

    /**
     * 180dp converted to pixels on every read; applied as the map's bottom padding in
     * setupMapView.
     */
    private val bottomPadding: Int
        get() = DisplayUtils.dpToPxInt(180)

    // Height of the tallest visible button plus the block's margins
    private val buttonsBlockHeight: Int
        get() {
            // Both buttons are measured, including one that is GONE, and the larger height wins.
            // Example: repeat 120px and more options 130px give 130.
            var height = 0
            if (repeatOrderButton.visibility == VISIBLE || moreOptionsButton.visibility == VISIBLE) {
                height = ViewAnimationUtils.measureHeight(repeatOrderButton)
                    .coerceAtLeast(ViewAnimationUtils.measureHeight(moreOptionsButton))
            }
            // Margins are added under the same condition as the button height, so the result is
            // either 0 or a button height plus smallest_margin plus twice small_margin; with
            // margins of 4, 8 and 8px, 130 becomes 150.
            if (repeatOrderButton.visibility == VISIBLE || moreOptionsButton.visibility == VISIBLE) {
                height = height + context.resources.getDimension(R.dimen.smallest_margin).toInt()
                        .plus(context.resources.getDimension(R.dimen.small_margin).toInt())
                        .plus(context.resources.getDimension(R.dimen.small_margin).toInt())
            }
            return height
        }

    /**
     * attachMapView must run before setupMapView, because setup exits when orderMapView is null.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachMapView()
        setupMapView()
    }

    /**
     * Map teardown runs before super: the map state is updated, the camera is re-enabled, the map
     * is destroyed and its listener is dropped. The reference is then nulled so that a pending
     * refresh post does nothing.
     */
    override fun onDetachedFromWindow() {
        orderMapView?.updateMapState()
        orderMapView?.setCameraEnabled(true)
        orderMapView?.onDestroy()
        orderMapView?.setListener(null)
        orderMapView = null
        subscriptions.clear()
        super.onDetachedFromWindow()
    }

    /**
     * Enables or disables both option buttons together, not only the repeat button.
     */
    fun setCanRepeatOrder(enabled: Boolean) {
        repeatOrderButton.isEnabled = enabled
        moreOptionsButton.isEnabled = enabled
    }

    /**
     * Adapts the host's lambda to the agreement view's listener interface; a download request
     * simply invokes it.
     */
    private class AgreementLoadListener(private val clickHandler: () -> Unit) : AgreementView.AgreementListener {
        override fun onDownloadRequested() {
            clickHandler.invoke()
        }
    }

    /**
     * Adapts the host's lambda to the transporter link's click interface.
     */
    private class TransporterLoadListener(private val clickHandler: () -> Unit) : OrdersHistoryTransporterLinkView.ClickListener {
        override fun onClick() {
            clickHandler.invoke()
        }
    }
}
