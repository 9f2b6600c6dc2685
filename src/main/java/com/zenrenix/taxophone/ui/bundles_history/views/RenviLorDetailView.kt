/*
 * Hosts a bundle-history detail screen: a map with a draggable sheet on top, made of a top
 * crew-info panel, a middle panel and a bottom action view, plus a background view whose alpha and
 * visibility are animated. displayMode selects what the middle panel holds: bundle info in STATE,
 * attributes in ATTRS, and nothing in NONE. Mode changes run as queues built by
 * AnimationQueueFactory and played by AnimationQueueRunner, and their callbacks are the companion
 * helpers that move views between containers. Touches on the top and middle panels go either to
 * the draggable container, which drives HeightDragAnimator, or to the panel's own content,
 * depending on the swipe direction SwipeDetector recorded. The map is attached in
 * onAttachedToWindow, removed from its container on detach and destroyed only in releaseMap.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.constraintlayout.widget.ConstraintLayout
import animation_state.AnimationQueueRunner
import transitions.AnimationQueueFactory
import app.ui.bundles.AttributesListView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.provider.special_transport_provider.models.WorkType
import com.zenrenix.taxophone.utils.animation_utils.HeightDragAnimator
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.utils.animation_utils.DragViewHolder
import addressmap.JaldaToMapSetup
import app.ui.jaldato.OrderActionsListener
import app.widget.OverScrollContainer
import app.widget.SwipeDetector
import app.widget.SwipeDetector.SwipeDirection
import java.util.concurrent.ConcurrentHashMap

/**
 * Receives callbacks from the map touch layer and from the bottom, bundle-info and crew-info child
 * views, so most overrides below are entered from those views rather than called in this class.
 */
class RenviLorDetailView : OverScrollContainer, MapViewTouchableLayer.TouchListener, JaldaToBottomView2.OrderActionListener, BundleInfoView.Listener, CrewInfoView2.CrewInfoListener, OrderActionsListener {
    private var swipeDetector: SwipeDetector? = null
    /**
     * Last direction reported by swipeDetector. While it is null or NOT_DETECTED, every touch is
     * still fed to the detector; once UP or DOWN is set, detection stops until an UP or CANCEL on
     * the top or middle panel resets it to NOT_DETECTED.
     */
    private var swipeDirection: SwipeDirection? = null
    private var modeAnimator: HeightDragAnimator? = null
    private var viewAnimator: AnimationQueueFactory? = null
    private var stateRunner: AnimationQueueRunner? = null
    private var mapView: BaseMapView? = null
    lateinit var rootView: ConstraintLayout
    lateinit var mapContainer: FrameLayout
    lateinit var mapViewTouchableLayer: MapViewTouchableLayer
    lateinit var backgroundView: View
    lateinit var draggableContainer: FrameLayout
    lateinit var topContainer: InterceptableFrameLayout
    lateinit var middleContainer: InterceptableFrameLayout
    lateinit var bottomContainer: FrameLayout
    private lateinit var crewInfoView: CrewInfoView2
    private lateinit var bundleInfoView: BundleInfoView
    private lateinit var attributesListView: AttributesListView
    private lateinit var bottomView: JaldaToBottomView2
    /**
     * Both heights stay 0 until their one-shot layout listeners measure the views, and
     * applyMapPadding does nothing while either is 0.
     */
    private var bottomViewHeight = 0
    private var crewInfoHeight = 0
    /**
     * Set on ACTION_DOWN and ACTION_UP of the draggable container and required for MOVE events to
     * reach modeAnimator; it is cleared only in onOrderCancelled and onOrderUpdated.
     */
    private var isDragging = false
    /**
     * Set by onOrderTimeChanged and consumed by the next onOrderCancelled or onOrderUpdated;
     * without it, those two callbacks only clear isDragging.
     */
    private var orderListPending = false
    var backClickHandler: (() -> Unit)? = null
    var orderSelectListener: ((Long) -> Unit)? = null
    /**
     * These are copied into bundleInfoView in onAttachedToWindow, so reassigning one after attach
     * is not forwarded until the next attach.
     */
    var currentBundle: OrderBundle? = null
    var workType: WorkType? = null
    var orderBundles: ConcurrentHashMap<OrderBundle, List<JaldaToOrder>>? = null
    var workTypes: List<WorkType>? = null
    private var orders: List<JaldaToOrder>? = null
    /**
     * Starting in NONE means touch handling is enabled and map touches pass through before any
     * mode change.
     */
    private var displayMode: DisplayMode =
        DisplayMode.NONE

    /**
     * STATE shows bundleInfoView in the middle panel, ATTRS shows attributesListView and turns off
     * the sheet's touch routing, and NONE leaves the middle panel empty or gone.
     */
    @Keep
    enum class DisplayMode {
        STATE, ATTRS, NONE
    }

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    /**
     * Creates the child views and wires every listener; crew info and the bottom view are only put
     * into containers later, in onAttachedToWindow.
     */
    private fun initViews(context: Context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.layout_bundles_history_detail_view, this, true)
        rootView = this.findViewById(R.id.root_view)
        mapContainer = this.findViewById(R.id.map_container)
        mapViewTouchableLayer = this.findViewById(R.id.map_touchable_layer)
        backgroundView = this.findViewById(R.id.transparent_black_background)
        draggableContainer = this.findViewById(R.id.draggable_container)
        topContainer = this.findViewById(R.id.top_container)
        middleContainer = this.findViewById<InterceptableFrameLayout>(R.id.middle_container)
        bottomContainer = this.findViewById(R.id.bottom_container)

        crewInfoView = CrewInfoView2(getContext())
        crewInfoView.setListener(this)
        bundleInfoView = BundleInfoView(getContext())
        attributesListView = AttributesListView(getContext())

        bottomView = JaldaToBottomView2(getContext())

        // Клик по видимому фону скрывает панель состояния или выходит из attrs-режима
        backgroundView.setOnClickListener(OnClickListener { view: View? ->
            if (backgroundView.getVisibility() != VISIBLE) return@OnClickListener
            onBackgroundTapped()
        })

        // Замер высот: CrewInfoView и bottomView двигают «центр» карты, поэтому
        // его нужно компенсировать паддингом после первого layout-а.
        bottomView.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removing the listener first makes it run once, on the first global layout
                    // only.
                    bottomView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    // A spec of 0 is UNSPECIFIED with size 0, so the view reports its natural
                    // height regardless of its parent.
                    bottomView.measure(0, 0)
                    bottomViewHeight = bottomView.getMeasuredHeight()
                    applyMapPadding()
                }
            })
        crewInfoView.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    crewInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    crewInfoView.measure(0, 0)
                    crewInfoHeight = crewInfoView.getMeasuredHeight()
                    applyMapPadding()
                }
            })

        // The detector only records a direction; the touch listeners below use it to decide
        // whether MOVE events go to the sheet or to the panel's content.
        swipeDetector = object : SwipeDetector(getContext()) {
            override fun onSwipe(direction: SwipeDirection) {
                this@RenviLorDetailView.swipeDirection = direction
            }
        }

        // После первого layout-а передаём корневой View фабрике анимаций.
        rootView.getViewTreeObserver()
            .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this)
                    // viewAnimator is created further down in this method, before any layout pass
                    // can run, so it is already set when this fires.
                    viewAnimator!!.measureView(rootView)
                }
            })

        viewAnimator = AnimationQueueFactory(rootView, context)
        stateRunner = AnimationQueueRunner()
        modeAnimator = HeightDragAnimator(getContext())

        // The draggable container always consumes its events by returning true, even when touch is
        // disabled in ATTRS, so they go no further.
        draggableContainer.setOnTouchListener(OnTouchListener { v: View?, event: MotionEvent? ->
            if (event == null || !isTouchEnabled()) return@OnTouchListener true
            when (event.getAction()) {
                // DOWN and UP both set isDragging and go to modeAnimator unconditionally; UP does
                // not clear isDragging.
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                    this.isDragging = true
                    modeAnimator!!.onTouchEvent(buildDragParams(event), this)
                }

                MotionEvent.ACTION_MOVE -> if (this.isDragging) {
                    // Upward drags always reach modeAnimator; downward ones only while
                    // middleContainer is taller than the small margin, so with a margin of 100 px
                    // a downward drag stops once the middle panel is 100 px or less. With no
                    // direction yet, MOVE is ignored here.
                    when (swipeDirection) {
                        SwipeDirection.UP -> modeAnimator!!.onTouchEvent(
                            buildDragParams(
                                event
                            ), this
                        )

                        SwipeDirection.DOWN -> if (middleContainer.getHeight() > modeAnimator!!.getSmallMargin()) modeAnimator!!.onTouchEvent(
                            buildDragParams(event),
                            this
                        )

                        else -> {}
                    }
                }
            }
            // Detection stops once a direction is known, so a gesture keeps the first direction it
            // was given.
            if (swipeDirection == null || swipeDirection == SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.handleTouch(event)
            }
            return@OnTouchListener true
        })

        // DOWN goes to both the sheet and the panel's content, and MOVE goes to only one of them.
        // Returning false lets topContainer's own touch handling run as well.
        topContainer.setOnTouchListener(OnTouchListener { view: View?, event: MotionEvent? ->
            if (event == null || !isTouchEnabled()) return@OnTouchListener false
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchToDraggable(event)
                    dispatchToFirstChild(topContainer, event)
                }

                MotionEvent.ACTION_MOVE -> if (isSwipeActive()) dispatchToDraggable(event)
                else dispatchToFirstChild(topContainer, event)

                // UP or CANCEL ends the gesture for both receivers and resets the direction, so
                // the next gesture is detected afresh.
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    topContainer.performClick()
                    dispatchToDraggable(event)
                    dispatchToFirstChild(topContainer, event)
                    swipeDirection = SwipeDirection.NOT_DETECTED
                }
            }
            if (swipeDirection == null || swipeDirection == SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.handleTouch(event)
            }
            return@OnTouchListener false
        })

        // Same routing as the top panel, applied to the middle panel's first child.
        middleContainer.setOnTouchListener(OnTouchListener { view: View?, event: MotionEvent? ->
            if (event == null || !isTouchEnabled()) return@OnTouchListener false
            when (event.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    dispatchToDraggable(event)
                    dispatchToFirstChild(middleContainer, event)
                }

                MotionEvent.ACTION_MOVE -> if (isSwipeActive()) dispatchToDraggable(event)
                else dispatchToFirstChild(middleContainer, event)

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    middleContainer.performClick()
                    dispatchToDraggable(event)
                    dispatchToFirstChild(middleContainer, event)
                    swipeDirection = SwipeDirection.NOT_DETECTED
                }
            }
            if (swipeDirection == null || swipeDirection == SwipeDirection.NOT_DETECTED) {
                swipeDetector!!.handleTouch(event)
            }
            return@OnTouchListener false
        })
    }

    /**
     * True only for UP or DOWN; null, NOT_DETECTED and any other direction leave MOVE events with
     * the panel's content.
     */
    private fun isSwipeActive(): Boolean {
        if (swipeDirection == null) return false
        return swipeDirection == SwipeDirection.DOWN || swipeDirection == SwipeDirection.UP
    }

    /**
     * displayMode becomes ATTRS before the queues start, so touch routing is already off while
     * they play. The ATTRS show queue gets hideBottomView and onAttrsEntering as its callbacks,
     * and onAttrsSettled is the trailing callback given to stateRunner.start along with a queue
     * from createQueue.
     */
    override fun onWorkAttrsClicked() {
        displayMode = DisplayMode.ATTRS

        val stopAnim = viewAnimator!!.createQueue()
        val attrs = viewAnimator!!.createShowQueue(
            BundlesStatusActivity.DisplayMode.ATTRS,
            { hideBottomView(this) },
            { onAttrsEntering(this) })
        stateRunner!!.start(
            attrs,
            stopAnim
        ) { onAttrsSettled(this) }
    }

    /**
     * A map is requested from JaldaToMapSetup on every attach and replaces the previous mapView
     * reference. The indexOfChild check keeps the same view from being added twice. If attachMap
     * returns null, the later null-guarded map calls do nothing.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val mapView = JaldaToMapSetup().attachMap(context, null)
        this.mapView = mapView
        if (mapView != null) {
            if (mapContainer.indexOfChild(mapView) == -1) {
                mapContainer.addView(mapView)
                mapView.setShouldUseCoordinatesCorrection(true)
                mapViewTouchableLayer.setListener(this)
                mapViewTouchableLayer.setMapUserInteractionEnabled(true)
                mapView.setMapVisible(true)
            }
        }

        bottomView.displayType = JaldaToBottomView2.DisplayType.HISTORY
        bottomView.listener = this
        bottomView.displayType = JaldaToBottomView2.DisplayType.HISTORY
        bundleInfoView.setListener(this)

        ensureCrewInfoAttached()
        bundleInfoView.currentBundle = currentBundle
        bundleInfoView.workType = workType
        bundleInfoView.workTypes = workTypes
        bundleInfoView.orderBundles = orderBundles
        ensureBottomViewAttached()
    }

    /**
     * Clearing the container pairs with the indexOfChild check on attach, so a later attach adds a
     * map again; the map itself is destroyed only in releaseMap.
     */
    override fun onDetachedFromWindow() {
        mapContainer.removeAllViews()
        super.onDetachedFromWindow()
    }

    private fun ensureBottomViewAttached() {
        if (bottomContainer.indexOfChild(bundleInfoView) == -1) {
            this.showInContainer(R.id.bottom_container, this.bottomView)
        }
    }

    /**
     * Skips adding when crew info is already in the top panel, so repeated attaches don't stack
     * copies.
     */
    private fun ensureCrewInfoAttached() {
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            this.showInContainer(R.id.top_container, this.crewInfoView)
        }
    }

    /**
     * Both heights must be measured first. For example, a bottom view of 180 px and crew info of
     * 120 px give 300 px plus whatever getTotalSpacing returns, applied only if a map exists.
     */
    private fun applyMapPadding() {
        if (this.bottomViewHeight == 0 || crewInfoHeight == 0) return
        val totalBottomPadding = bottomViewHeight + crewInfoHeight + ViewAnimationUtils.getTotalSpacing()
        val currentMapView = this.mapView
        if (currentMapView != null) {
            currentMapView.setBottomPadding(totalBottomPadding)
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the hidden first child's space in the layout; an empty
     * container is left alone.
     */
    private fun setDraggableVisible(visible: Boolean) {
        val draggableChild = draggableContainer.getChildAt(0)
        if (draggableChild != null) {
            draggableChild.setVisibility(if (!visible) INVISIBLE else VISIBLE)
        }
    }

    /**
     * Builds a fresh holder for each event, pairing each view with the role HeightDragAnimator
     * reads from it; the same views fill the same roles for every event.
     */
    private fun buildDragParams(event: MotionEvent?): DragViewHolder {
        val params = DragViewHolder()
        params.container = rootView
        params.draggableView = draggableContainer
        params.headerView = topContainer
        params.heightView = middleContainer
        params.footerView = bottomContainer
        params.alphaView = backgroundView
        params.touchEvent = event
        return params
    }

    /**
     * Opens a pending transition: the middle panel is shown empty and bound to modeAnimator. The
     * next onOrderCancelled fills it with bundle info (STATE), while the next onOrderUpdated
     * collapses it (NONE).
     */
    override fun onOrderTimeChanged() {
        orderListPending = true
        middleContainer.setVisibility(VISIBLE)
        modeAnimator!!.bindChildView(middleContainer)
        middleContainer.removeAllViews()
    }

    /**
     * Acts only after onOrderTimeChanged. It puts bundleInfoView in the middle panel, expands it,
     * shows the background, fades bundle info and background up to full alpha over 150 ms, then
     * enters STATE.
     */
    override fun onOrderCancelled() {
        if (!orderListPending) {
            this.isDragging = false
            return
        }
        orderListPending = false
        middleContainer.setVisibility(VISIBLE)
        if (middleContainer.indexOfChild(bundleInfoView) == -1) {
            this.showInContainer(R.id.middle_container, this.bundleInfoView)
        }
        modeAnimator!!.expandView(middleContainer)
        modeAnimator!!.bindChildView(middleContainer)
        if (backgroundView.getVisibility() != VISIBLE) backgroundView.setVisibility(VISIBLE)
        // The bound child is set to full alpha at once, while bundle info and background fade in.
        val bound = modeAnimator!!.getChildView()
        if (bound != null && bound.getAlpha() < 1f) bound.setAlpha(1f)
        if (bundleInfoView.getVisibility() != VISIBLE) bundleInfoView.setVisibility(VISIBLE)
        if (bundleInfoView.getAlpha() < 1f) bundleInfoView.animate().alpha(1f).setDuration(150)
            .start()
        if (backgroundView.getAlpha() < 1f) backgroundView.animate().alpha(1f).setDuration(150)
            .start()
        bundleInfoView.onAttached()
        displayMode = DisplayMode.STATE
        this.isDragging = false
    }

    /**
     * Acts only after onOrderTimeChanged. It collapses and empties the middle panel, restores crew
     * info if it is missing, fades the background out over 150 ms before setting it GONE, and
     * returns to NONE.
     */
    override fun onOrderUpdated() {
        if (!orderListPending) {
            this.isDragging = false
            return
        }
        orderListPending = false
        middleContainer.setVisibility(GONE)
        middleContainer.removeAllViews()
        modeAnimator!!.hideView(middleContainer)
        modeAnimator!!.bindChildView(middleContainer)
        // Crew info can be missing here because onAttrsEntering empties the top panel.
        if (topContainer.indexOfChild(crewInfoView) == -1) {
            crewInfoView.setVisibility(VISIBLE)
            crewInfoView.setAlpha(1f)
            this.showInContainer(R.id.top_container, this.crewInfoView)
        }
        val bound = modeAnimator!!.getChildView()
        if (bound != null && bound.getAlpha() < 1f) bound.setAlpha(1f)
        if (backgroundView.getAlpha() > 0f) {
            backgroundView.animate().alpha(0f).setDuration(150).withEndAction {
                hideBackgroundView(
                    this
                )
            }.start()
        }
        bottomView.onAttached()
        bundleInfoView.onAttached()
        displayMode = DisplayMode.NONE
        this.isDragging = false
    }

    /**
     * Leaves ATTRS for STATE. displayMode changes first, so touch routing is back on while the
     * queue runs, and onStateEntered and onStateSettled restore crew info and bundle info.
     */
    override fun onCloseAttrsRequested() {
        displayMode = DisplayMode.STATE

        val stopAnim = viewAnimator!!.createQueue()
        val attrs =
            viewAnimator!!.createShowQueue(
                BundlesStatusActivity.DisplayMode.STATE,
                null
            ) {
                onStateEntered(
                    this
                )
            }
        stateRunner!!.start(
            attrs,
            stopAnim
        ) { onStateSettled(this) }
    }

    /**
     * Outside STATE, meaning NONE or ATTRS, the cancel is handed to backClickHandler if one is
     * set.
     */
    override fun onCancelRequested() {
        if (displayMode == DisplayMode.STATE) {
            hideStateView()
        } else {
            backClickHandler?.invoke()
        }
    }

    /**
     * A tap in NONE does nothing, and the background's click listener already ignores taps while
     * it is not VISIBLE.
     */
    fun onBackgroundTapped() {
        if (displayMode == DisplayMode.STATE) {
            hideStateView()
        } else if (displayMode == DisplayMode.ATTRS) {
            onCloseAttrsRequested()
        }
    }

    fun showCrewInfo() {
        crewInfoView.updatePager()
        crewInfoView.setVisibility(VISIBLE)
    }

    /**
     * Two or more orders show the indicator and the first order's status; a single order shows the
     * status without the indicator; null or empty clears the status text.
     */
    fun setOrders(orders: List<JaldaToOrder>?) {
        this.orders = orders
        crewInfoView.setOrders(orders)
        crewInfoView.setIndicatorVisible(orders != null && orders.size > 1)
        if (orders != null && !orders.isEmpty()) {
            val state = orders[0].state
            crewInfoView.setStatusText(JaldaToOrder.getStatusString(state))
        } else {
            crewInfoView.setStatusText(null)
        }
    }

    /**
     * The camera is re-enabled even when the id is not found, while orderSelectListener and the
     * bundle-info update run only for an id present in orders.
     */
    override fun onOrderSelected(orderId: Long) {
        mapView?.setCameraEnabled(true)
        if (orders == null || orders!!.isEmpty()) return

        val selected = findOrderById(orderId) ?: return

        orderSelectListener?.invoke(orderId)
        crewInfoView.setStatusText(JaldaToOrder.getStatusString(selected.state))
        bundleInfoView.setJaldaToOrder(selected)
        bundleInfoView.onAttached()
    }

    /**
     * Linear search returning the first match, so with duplicate ids the earlier order wins.
     */
    private fun findOrderById(orderId: Long): JaldaToOrder? {
        if (orders == null || orders!!.isEmpty()) return null
        for (candidate in orders!!) {
            if (candidate.id == orderId) return candidate
        }
        return null
    }

    /**
     * The map gets touches only in NONE; while a panel mode is active they are dropped.
     */
    override fun onMapTouch(event: MotionEvent?) {
        if (displayMode == DisplayMode.NONE) {
            mapContainer.dispatchTouchEvent(event)
        }
    }

    override fun onTap(event: MotionEvent?) {
    }

    override fun onLongPress(event: MotionEvent?) {
    }

    /**
     * ATTRS is the only mode that turns off the sheet and panel touch listeners.
     */
    private fun isTouchEnabled(): Boolean {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE
    }

    /**
     * Only child 0 receives the event; any further children never see it.
     */
    private fun dispatchToFirstChild(parent: ViewGroup, event: MotionEvent?) {
        if (event == null) return
        if (parent.getChildCount() > 0) {
            val child = parent.getChildAt(0)
            if (child != null) child.dispatchTouchEvent(event)
        }
    }

    private fun dispatchToDraggable(event: MotionEvent?) {
        if (event == null) return
        draggableContainer.dispatchTouchEvent(event)
    }

    /**
     * Setting this changes displayMode without running any animation or moving views.
     */
    var currentAnimationState: DisplayMode
        get() = displayMode
        set(state) {
            this.displayMode = state
        }

    public override fun onAttached() {
    }

    fun refreshMap() {
        mapView?.refreshMap()
    }

    /**
     * Afterwards, refreshMap and the camera call in onOrderSelected do nothing until
     * onAttachedToWindow attaches a map again.
     */
    fun releaseMap() {
        if (mapView != null) {
            mapView!!.setCameraEnabled(true)
            mapView!!.setListener(null)
            mapView!!.onDestroy()
        }
        mapView = null
    }

    /**
     * displayMode is not changed here directly; it becomes NONE only through resetDisplayMode, the
     * trailing callback passed to stateRunner.start.
     */
    private fun hideStateView() {
        val bgAnim = viewAnimator!!.createHideQueue(
            false
        ) { hideBackgroundNow(this) }
        val stopAnim = viewAnimator!!.createShowQueue(
            BundlesStatusActivity.DisplayMode.NONE,
            null
        ) { clearMiddleContainer(this) }
        stateRunner!!.start(stopAnim, bgAnim) { resetDisplayMode(this) }
    }

    /**
     * Callbacks for the animation queues, written as static helpers that take the view explicitly;
     * being nested in the class, they can reach its private members.
     */
    companion object {
        private fun hideBackgroundView(`this`: RenviLorDetailView) {
            `this`.backgroundView.setVisibility(GONE)
        }

        /**
         * Undoes onAttrsEntering: crew info returns to the top panel, the bottom view goes back to
         * HISTORY, and the top panel returns to wrap-content height.
         */
        private fun onStateEntered(`this`: RenviLorDetailView) {
            `this`.showInContainer(R.id.top_container, `this`.crewInfoView)
            `this`.bundleInfoView.setAlpha(1f)
            `this`.crewInfoView.setAlpha(1f)
            `this`.bottomView.displayType = JaldaToBottomView2.DisplayType.HISTORY
            `this`.bottomView.onAttached()
            `this`.bundleInfoView.onAttached()
            `this`.crewInfoView.onAttached()
            ViewAnimationUtils.setWrapContentHeight(`this`.topContainer)
        }

        private fun onStateSettled(`this`: RenviLorDetailView) {
            `this`.showInContainer(R.id.middle_container, `this`.bundleInfoView)
            `this`.setDraggableVisible(true)
        }

        private fun hideBottomView(`this`: RenviLorDetailView) {
            ViewAnimationUtils.fitHeightToContent(`this`.bottomView)
        }

        /**
         * Empties the top panel, which removes crew info, and switches the bottom view to ATTRS.
         */
        private fun onAttrsEntering(`this`: RenviLorDetailView) {
            `this`.topContainer.removeAllViews()
            `this`.bottomView.displayType = JaldaToBottomView2.DisplayType.ATTRS
            `this`.bottomView.onAttached()
            `this`.attributesListView.setAlpha(1f)
        }

        /**
         * Hides the sheet's draggable child while the attributes list fills the middle panel.
         */
        private fun onAttrsSettled(`this`: RenviLorDetailView) {
            `this`.showInContainer(R.id.middle_container, `this`.attributesListView)
            `this`.setDraggableVisible(false)
        }

        /**
         * Same effect as hideBackgroundView; hideStateView passes it to its hide queue.
         */
        private fun hideBackgroundNow(`this`: RenviLorDetailView) {
            `this`.backgroundView.setVisibility(GONE)
        }

        private fun clearMiddleContainer(`this`: RenviLorDetailView) {
            `this`.middleContainer.removeAllViews()
        }

        private fun resetDisplayMode(`this`: RenviLorDetailView) {
            `this`.displayMode = DisplayMode.NONE
        }
    }
}
