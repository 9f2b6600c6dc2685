/*
 * Shows the row of order action buttons under an order: cancel, call driver, acceleration, chat,
 * client coming and share trip. Outside code calls one of the show, refresh or reset methods for
 * each order stage, and each one reads OrderController (active order, flags, crew) to decide which
 * buttons are visible. Most of these methods then call updateButtonState to dim buttons when the
 * user is not the order owner, and updateGuidelines to move the side guidelines in when exactly
 * two buttons are visible. Taps go through handlers installed by the setup methods, which ignore
 * most clicks while flapView is visible and otherwise forward to the Listener and log analytics.
 * State shared between calls: listenerAttached makes onAttached fire once per cycle,
 * clientComingPending lets showCrewAtPlaceState restore the client-coming button after
 * refreshButtons relabels it, and waitForUpdateComplete is read when the accepted state is drawn.
 */
package com.zenrenix.taxophone.view.view.select_crew

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import analytics.AnalyticsTracker
import app.client.ClientInfoRepository
import app.company.TaxiCompanyRepository
import crewtypes.CrewTypeManager
import app.order.OrderController
import appstate.PaymentManager
import requirements.RequirementsRepository
import app.util3.StringUtils
import app.util3.SystemUtils
import app.garlavex.GarlaVexManager
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView

/**
 * Only a single-Context constructor exists and there is no AttributeSet constructor, so XML layout
 * inflation cannot create this view; it is built from code.
 */
class SelectCrewOrderStatusView : OverScrollContainer {

    /**
     * All the lateinit view fields are assigned by bindViews inside the constructor, so after
     * construction they are set.
     */
    lateinit var root: ConstraintLayout
    lateinit var topDivider: View
    lateinit var cancelButton: ConstraintLayout
    lateinit var driverCallButton: ConstraintLayout
    lateinit var accelerationButton: ConstraintLayout
    lateinit var chatButton: ConstraintLayout
    lateinit var msgCount: TextView
    lateinit var clientComingButton: ConstraintLayout
    lateinit var shareTripButton: ConstraintLayout
    lateinit var guidelineStart: Guideline
    lateinit var guidelineEnd: Guideline
    lateinit var statusView: TextView
    /**
     * Most state methods set this to GONE. hideButtonsKeepSpace also sets it to GONE even though
     * the buttons stay INVISIBLE.
     */
    lateinit var placeholder: BottomsPlaceholderView
    /**
     * While this view is VISIBLE, the cancel, call, acceleration, chat and client-coming handlers
     * return early. Share trip is not gated by it.
     */
    lateinit var flapView: View

    /**
     * Nullable, so every callback made with ?. does nothing once detachListener has run.
     */
    private var listener: Listener? = null
    /**
     * Guards onAttached in refreshButtons so it fires once. Only resetToAccepted and
     * showStatusUnavailable set it back to false.
     */
    private var listenerAttached = false
    private var statusViewCollapsed: Boolean = false
    /**
     * Set to true by refreshButtons, which may overwrite the client-coming button's icon and text.
     * Cleared by showCrewAtPlaceState once it has rebuilt that button.
     */
    private var clientComingPending = false
    /**
     * Read only in the busy branch of showAcceptedState, where it decides whether the pulsing line
     * placeholder is VISIBLE or GONE.
     */
    private var waitForUpdateComplete = false

    /**
     * Callbacks from this view to its host. isBusy is the only query; the view reads it on every
     * accepted-state redraw and on every acceleration tap.
     */
    interface Listener {
        fun onClientInside()
        fun onShareTripClicked()
        fun onAccelerate()
        fun onReset()
        fun onClientComingConfirmed()
        /**
         * When true, the acceleration button becomes a price-change button (pencil icon, price
         * text), a tap on it calls onCancelWhileBusy, and the driver call button is hidden in the
         * accepted state.
         */
        fun isBusy(): Boolean
        fun onCallDriver()
        fun onCancelOrder()
        fun onChatOpened()
        fun onCancelWhileBusy()
        fun onNotReady()
        /**
         * Called from refreshButtons at most once per listenerAttached cycle.
         */
        fun onAttached()
    }

    interface CompletionListener { fun onComplete() }
    interface ErrorListener { fun onError(throwable: Throwable) }

    /**
     * Inflates and wires the whole view, so every lateinit field is ready when construction
     * returns.
     */
    constructor(context: Context) : super(context) {
        setupViews()
    }

    /**
     * The order matters here. The layout must be inflated before bindViews can find its children,
     * and the setup methods use the fields bindViews assigns.
     */
    private fun setupViews() {
        // attachToRoot true adds the layout's children directly under this container, so
        // findViewById on this finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_order_status_view, this, true)
        bindViews()
        setupCancelButton()
        setupDriverCallButton()
        setupAccelerationButton()
        setupChatButton()
        setupClientComingButton()
        setupShareTripButton()
        setupMsgCountBackground()
        // The divider uses alpha 1 in dark theme and 0.5 otherwise. hideFlap and refreshButtons
        // reapply the same rule.
        topDivider.alpha = if (SystemUtils.isDarkThemeActive()) 1f else 0.5f
    }

    fun onSwipe() {
    }

    /**
     * The button layouts reuse the same child ids (order_button_image, button_text,
     * order_button_clickable_back), so each lookup is scoped to its own container through apply.
     */
    private fun setupCancelButton() {
        cancelButton.apply {
            findViewById<ImageView>(R.id.order_button_image)?.apply {
                setImageDrawable(
                    BitmapUtils.createAccentTintedDrawable(
                        context, R.drawable.ic_order_cancel
                    )
                )
                // Only the cancel icon gets its padding enlarged. The scaling compounds if this
                // setup ever runs again.
                scaleIconPadding(this)
            }
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString())
            // The handler sits on the inner clickable view rather than the container. This is the
            // same view that requestCancel disables.
            findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener {
                    if (flapView.visibility == View.VISIBLE) return@setOnClickListener
                    requestCancel()
                }
        }
    }

    /**
     * Tapping only forwards onCallDriver. Unlike the other buttons there is no owner check, only
     * the flap guard.
     */
    private fun setupDriverCallButton() {
        driverCallButton.apply {
            findViewById<ImageView>(R.id.order_button_image)
                ?.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_phone))
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.call_and_exit_dialog_call_btn).toString())
            findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener {
                    if (flapView.visibility == View.VISIBLE) return@setOnClickListener
                    listener?.onCallDriver()
                }
        }
    }

    private fun setupAccelerationButton() {
        accelerationButton.apply {
            findViewById<ImageView>(R.id.order_button_image)
                ?.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_acceleration))
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_acceleration).toString())
            findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener {
                    // The checks run in a fixed order: no listener does nothing; busy calls
                    // onCancelWhileBusy even while the flap is shown; after that come the flap and
                    // owner checks; finally it accelerates and logs two analytics events.
                    if (listener == null) return@setOnClickListener
                    val busy = isListenerBusy()
                    if (busy) {
                        listener?.onCancelWhileBusy()
                        return@setOnClickListener
                    }
                    if (flapView.visibility == View.VISIBLE) return@setOnClickListener
                    if (!isOrderOwner()) return@setOnClickListener
                    listener?.onAccelerate()
                    AnalyticsTracker.getInstance().logStatusUpdate()
                    sendAccelerateEvent()
                }
        }
    }

    /**
     * Chat uses its own ids (chat_button_clickable, chat_button_image). Its icon is set later by
     * setChatIcon, not here.
     */
    private fun setupChatButton() {
        chatButton.apply {
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.order_status_chat_button_message).toString())
            findViewById<View>(R.id.chat_button_clickable)
                ?.setOnClickListener {
                    if (flapView.visibility == View.VISIBLE) return@setOnClickListener
                    if (!isOrderOwner()) return@setOnClickListener
                    listener?.onChatOpened()
                    sendChatOpenEvent()
                }
        }
    }

    /**
     * One handler serves two order states. crew_at_place confirms the client is coming and logs
     * it, client_inside reports the client is inside, and any other state does nothing.
     * refreshButtons may relabel the button, but this handler stays.
     */
    private fun setupClientComingButton() {
        clientComingButton.apply {
            findViewById<ImageView>(R.id.order_button_image)
                ?.setImageDrawable(BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_client_is_coming))
            findViewById<ConstrainedTextView>(R.id.button_text)
                ?.setLimitedText(resources.getText(R.string.select_crew_status_view_client_is_coming).toString())
            findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener {
                    if (flapView.visibility == View.VISIBLE) return@setOnClickListener
                    if (!isOrderOwner()) return@setOnClickListener
                    if (isCrewAtPlace()) {
                        listener?.onClientComingConfirmed()
                        AnalyticsTracker.getInstance().logOrderAccepted()
                        sendClientComingEvent()
                    } else if (isClientInside()) {
                        listener?.onClientInside()
                    }
                }
        }
    }

    /**
     * There is no flap or owner check. isShareTripEnabled is read at tap time, and the icon and
     * text are set by refreshButtons.
     */
    private fun setupShareTripButton() {
        shareTripButton.apply {
            findViewById<View>(R.id.order_button_clickable_back)
                ?.setOnClickListener {
                    if (!OrderController.getInstance().isShareTripEnabled) return@setOnClickListener
                    listener?.onShareTripClicked()
                }
        }
    }

    private fun setupMsgCountBackground() {
        // The cast throws ClassCastException if requirements_count_background is not a
        // GradientDrawable. setColor then tints the badge with the accent color.
        val d = ContextCompat.getDrawable(
            context, R.drawable.requirements_count_background
        ) as GradientDrawable
        d.setColor(ContextCompat.getColor(context, R.color.accent))
        msgCount.background = d
        msgCount.postInvalidate()
    }

    private fun bindViews() {
        // guideline_0 and guideline_1 are the guidelines that updateGuidelines moves.
        root = findViewById(R.id.root)
        topDivider = findViewById(R.id.top_divider)
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        accelerationButton = findViewById(R.id.acceleration_button)
        chatButton = findViewById(R.id.chat_button)
        msgCount = findViewById(R.id.msg_count)
        clientComingButton = findViewById(R.id.client_coming_button)
        shareTripButton = findViewById(R.id.share_trip_button)
        guidelineStart = findViewById(R.id.guideline_0)
        guidelineEnd = findViewById(R.id.guideline_1)
        statusView = findViewById(R.id.order_status)
        placeholder = findViewById(R.id.placeholder)
        flapView = findViewById(R.id.flap)
    }

    private fun isOrderOwner(): Boolean {
        // With no active order this returns true, so before an order exists nothing is dimmed and
        // owner-gated taps go through.
        val order = OrderController.getInstance().activeOrder ?: return true
        return order.isOrderOwner
    }

    private fun isListenerBusy(): Boolean {
        // A null listener counts as not busy.
        return listener?.isBusy() == true
    }

    private fun isCrewAtPlace(): Boolean {
        // A missing order or a null state gives false, because the literal is compared against the
        // state.
        val order = OrderController.getInstance().activeOrder ?: return false
        return "crew_at_place" == order.state
    }

    private fun isClientInside(): Boolean {
        val order = OrderController.getInstance().activeOrder ?: return false
        return "client_inside" == order.state
    }

    /**
     * Tries the current client's dispatcher phone if it is non-empty, then the company phone for
     * the GarlaVexManager-selected entry. If neither is found it returns null, and an empty
     * company phone also gives null.
     */
    fun getDispatcherPhone(): String? {
        val client = ClientInfoRepository.getInstance().currentClient
        if (client != null && client.dispatcherPhone.isNotEmpty()) return client.dispatcherPhone
        val vtmInfo = GarlaVexManager.getInstance().findSelectedVtm()
        val companyPhone = TaxiCompanyRepository.getInstance().getCompanyPhone(vtmInfo)
        if (!companyPhone.isNullOrEmpty()) return companyPhone
        return null
    }

    private fun getDriverPhone(): String? {
        val crew = getAssignedCrew() ?: return null
        return crew.driverPhone
    }

    /**
     * No crew counts as assigned while the state is null, "new" or "driver_refused". In any other
     * state the active order's assignedCrew is returned, which may itself be null.
     */
    private fun getAssignedCrew(): CrewInfo? {
        val activeOrder = OrderController.getInstance().activeOrder ?: return null
        val current = OrderController.getInstance().activeOrder ?: return null
        val state = current.state ?: return null
        return when (state) {
            "new", "driver_refused" -> null
            else -> activeOrder.assignedCrew
        }
    }

    fun hasDriverPhone(): Boolean {
        // Null and empty phone strings both count as no phone.
        return !getDriverPhone().isNullOrEmpty()
    }

    fun hasDispatcherPhone(): Boolean {
        return !TextUtils.isEmpty(getDispatcherPhone())
    }

    /**
     * Counts all six buttons, including share trip. Only VISIBLE counts; INVISIBLE and GONE do
     * not. One or three visible buttons give false.
     */
    private fun hasTwoVisibleButtons(): Boolean {
        var count = 0
        if (cancelButton.visibility == View.VISIBLE) count++
        if (driverCallButton.visibility == View.VISIBLE) count++
        if (accelerationButton.visibility == View.VISIBLE) count++
        if (chatButton.visibility == View.VISIBLE) count++
        if (clientComingButton.visibility == View.VISIBLE) count++
        if (shareTripButton.visibility == View.VISIBLE) count++
        return count == 2
    }

    /**
     * Two visible buttons put the guidelines at 12% and 88%, leaving 76% of the width for the row.
     * Any other count uses 7% and 93%, leaving 86%.
     */
    private fun getStartGuidelinePercent(): Float = if (hasTwoVisibleButtons()) 0.12f else 0.07f
    private fun getEndGuidelinePercent(): Float = if (hasTwoVisibleButtons()) 0.88f else 0.93f

    private fun updateGuidelines() {
        // Starts a 500 ms AutoTransition on root, so the guideline move animates. Other layout
        // changes made later in the same frame are animated by it too.
        TransitionManager.beginDelayedTransition(
            root, AutoTransition().setDuration(500L)
        )
        val startParams = guidelineStart.layoutParams as ConstraintLayout.LayoutParams
        val startTarget = getStartGuidelinePercent()
        // Exact float equality holds because both sides come from the same constants. layoutParams
        // is reassigned only on a change, which avoids needless relayouts.
        if (startParams.guidePercent != startTarget) {
            startParams.guidePercent = startTarget
            guidelineStart.layoutParams = startParams
        }
        val endParams = guidelineEnd.layoutParams as ConstraintLayout.LayoutParams
        val endTarget = getEndGuidelinePercent()
        if (endParams.guidePercent != endTarget) {
            endParams.guidePercent = endTarget
            guidelineEnd.layoutParams = endParams
        }
    }

    /**
     * The mark is keyed by the order id as a string. Ids of zero or below are never considered
     * flagged. markOrderSeen saves the mark and clearOrderFlag removes it.
     */
    private fun isOrderFlagged(): Boolean {
        val order = OrderController.getInstance().activeOrder ?: return false
        val id = order.orderId
        if (id <= 0) return false
        return OrderController.getInstance().hasOrderMark("$id")
    }

    /**
     * Returns false for combined orders. Otherwise it takes the prior flag from the active order,
     * or from the uncreated order when there is none. The crew type comes from crewGroupId when it
     * is above 0, and the default type otherwise. Example: an active order with crewGroupId 0 uses
     * the default type, and then needs a non-empty requirements list and a non-prior order.
     */
    private fun canAccelerate(): Boolean {
        val active = OrderController.getInstance().activeOrder
        // The uncreated order is read even when an active order exists, but it only matters when
        // active is null.
        val uncreated: UncreatedOrder = OrderController.getInstance().uncreatedOrder
        val isPrior = active?.isPrior ?: uncreated.isPrior
        if (active?.isPartOfCombined == true) return false
        val groupId = active?.crewGroupId ?: 0
        val type = if (active != null && groupId > 0) {
            CrewTypeManager.getInstance().getCrewTypeByGroupId(groupId)
        } else {
            CrewTypeManager.getInstance().defaultType
        }
        val requirements = RequirementsRepository.getInstance().loadForCrewType(type)
        return requirements != null && requirements.isNotEmpty() && !isPrior
    }

    /**
     * Any one of three sources is enough: call-driver enabled with a selected crew, a driver
     * phone, or a dispatcher phone. Example: in state "new" there is no crew phone, yet a client
     * dispatcher phone alone still gives true.
     */
    private fun canCallDriver(): Boolean {
        val crew = OrderController.getInstance().selectedCrew
        val hasBusy = OrderController.getInstance().isCallDriverEnabled && crew != null
        val hasDrvPhone = hasDriverPhone()
        val hasDspPhone = hasDispatcherPhone()
        return (hasBusy) || hasDrvPhone || hasDspPhone
    }

    private fun isChatStateAllowed(): Boolean {
        val order = OrderController.getInstance().activeOrder
        // No active order gives false. Otherwise the state must be one of
        // CreatedOrder.userCanUseChatStates().
        return order != null && CreatedOrder.userCanUseChatStates().contains(order.state)
    }

    private fun isChatEnabled(): Boolean {
        return OrderController.getInstance().canUseChat() && isChatStateAllowed()
    }

    /**
     * Dims the cancel button and disables its clickable view before notifying, so a second tap
     * cannot send onCancelOrder again. resetCancelButton reverses this.
     */
    private fun requestCancel() {
        if (listener == null) return
        if (!isOrderOwner()) return
        cancelButton.alpha = 0.4f
        cancelButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.apply {
                isEnabled = false
                isClickable = false
            }
        // The null check at the top is what makes the !! hold, as long as nothing replaces the
        // listener in between.
        listener!!.onCancelOrder()
    }

    private fun sendAccelerateEvent() {
        // The analytics events carry an empty Bundle; only the event name is sent.
        AnalyticsTracker.getInstance().logEventWithBundle("on_accelerate_click", Bundle())
    }

    private fun sendChatOpenEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_chat_open", Bundle())
    }

    private fun sendClientComingEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_client_coming", Bundle())
    }

    private fun notifyWaitingForOrder() {
        // Tells the host the order cannot be updated yet. When updates are allowed, nothing is
        // sent.
        if (!OrderController.getInstance().isOrderUpdateAllowed) {
            listener?.onNotReady()
        }
    }

    private fun applyLayoutAnimation() {
        ViewAnimationUtils.setWrapContentHeight(this)
    }

    private fun clearOrderFlag() {
        // Without an active order, or with an id of zero or below, nothing is removed.
        val order = OrderController.getInstance().activeOrder ?: return
        val id = order.orderId
        if (id > 0) {
            OrderController.getInstance().removeOrderMark("$id")
        }
    }

    private fun notifyListenerReset() {
        listener?.onReset()
    }

    /**
     * Sets five buttons to GONE. Share trip and the placeholder are left as they are.
     */
    private fun hideAllButtons() {
        cancelButton.visibility = View.GONE
        driverCallButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
    }

    /**
     * INVISIBLE keeps the buttons' space, so the row's height does not collapse while it waits for
     * the next state. Share trip is hidden the same way.
     */
    private fun hideButtonsKeepSpace() {
        cancelButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        accelerationButton.visibility = View.INVISIBLE
        chatButton.visibility = View.INVISIBLE
        clientComingButton.visibility = View.INVISIBLE
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.INVISIBLE
    }

    /**
     * Each padding value is multiplied by 1.25 and truncated, for example 10 becomes 12 (12.5) and
     * 8 becomes 10.
     */
    private fun scaleIconPadding(icon: ImageView) {
        icon.setPadding(
            (icon.paddingLeft * 1.25).toInt(),
            (icon.paddingTop * 1.25).toInt(),
            (icon.paddingRight * 1.25).toInt(),
            (icon.paddingBottom * 1.25).toInt()
        )
        icon.requestLayout()
    }

    fun setChatIcon(icon: Drawable) {
        // The icon is not stored. A call made while chat is unavailable is dropped, and the image
        // is not restored later.
        if (!OrderController.getInstance().canUseChat() || !isChatStateAllowed()) return
        val imageView = chatButton.findViewById<ImageView>(R.id.chat_button_image)
        imageView?.setImageDrawable(icon)
    }

    fun detachListener() {
        listener = null
    }

    fun setListener(l: Listener?) {
        // Replacing the listener does not clear listenerAttached, so a new listener only gets
        // onAttached after resetToAccepted or showStatusUnavailable.
        listener = l
    }

    fun setStatusViewCollapsed(statusViewCollapsed: Boolean) {
        this.statusViewCollapsed = statusViewCollapsed
    }

    fun setWaitForUpdateComplete(waitForUpdateComplete: Boolean) {
        // Has an effect only if it is set before showAcceptedState runs with a busy listener.
        this.waitForUpdateComplete = waitForUpdateComplete
    }

    fun resetLayout() {
        // Hides the buttons but keeps their space, the same as resetButtons and clearButtons.
        hideButtonsKeepSpace()
    }

    /**
     * Accepted state: cancel is shown, and the acceleration button is rebuilt for the busy or
     * normal case. Driver call is shown only when callable and not busy, and chat, client coming
     * and share trip are hidden.
     */
    fun showAcceptedState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        if (cancelButton.visibility != View.VISIBLE) {
            cancelButton.visibility = View.VISIBLE
        }
        val accelIcon = accelerationButton.findViewById<ImageView>(R.id.order_button_image)
        val accelText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val linePlaceholder = accelerationButton.findViewById<View>(R.id.line_placeholder)
        val busy = isListenerBusy()
        // Busy case: the button shows a pulsing line, a pencil icon and two lines of text with the
        // order price.
        if (busy) {
            linePlaceholder?.let {
                ViewAnimationUtils.startColorPulse(
                    context,
                    ViewAnimationUtils.getGradientBackground(it),
                    R.color.placeholder_color
                )
                it.visibility = if (waitForUpdateComplete) View.VISIBLE else View.GONE
            }
            accelIcon?.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context, R.drawable.ic_pencil
                )
            )
            accelText?.let {
                it.setLines(2)
                val fullText = resources.getString(R.string.aucion_change_bnt_msg)
                // With no active order the price is formatted from 0.0.
                val totalSum = OrderController.getInstance().activeOrder?.totalSum ?: 0.0
                val priceText = PaymentManager.getInstance().formatPriceWithKey(totalSum)
                val formatted = String.format(fullText, priceText)
                val highlightColor = ContextCompat.getColor(
                    context, R.color.vtm_info_text_color
                )
                // Highlights from just after the last newline of the unformatted template to the
                // end of the formatted text. For example, template "A\n%s" gives start 2, and
                // formatted "A\n150" highlights "150". The start is taken from the template, so it
                // lines up only when nothing before that newline is substituted.
                it.text = StringUtils.highlightText(formatted, fullText.lastIndexOf("\n") + 1, formatted.length, highlightColor)
            }
        } else {
            linePlaceholder?.visibility = View.GONE
            accelIcon?.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_acceleration)
            )
            accelText?.apply {
                setLines(1)
                setLimitedText(resources.getString(R.string.select_crew_status_view_client_acceleration))
            }
        }
        // While busy, the driver call button is hidden even when a phone is available.
        if (canCallDriver() && !isListenerBusy()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        // A busy listener keeps the button visible even when canAccelerate is false, because it
        // now acts as the price-change control.
        if (canAccelerate() || isListenerBusy()) {
            accelerationButton.visibility = View.VISIBLE
        } else {
            accelerationButton.visibility = View.GONE
        }
        if (chatButton.visibility != View.GONE) {
            chatButton.visibility = View.GONE
        }
        if (clientComingButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
        }
        shareTripButton.visibility = View.GONE
        // updateButtonState skips hidden buttons, so it must run after the visibility above is
        // final.
        updateButtonState(cancelButton, isOrderOwner())
        updateButtonState(accelerationButton, isOrderOwner())
        updateGuidelines()
    }

    // --- Button state ---

    private fun updateButtonState(button: ConstraintLayout, enabled: Boolean) {
        // A hidden button keeps its old alpha and enabled state, and shows that state if it is
        // later made visible without another call here.
        if (button.visibility != View.VISIBLE) return
        // The 0.4 alpha matches the dimming used by requestCancel and disableDriverCall.
        button.alpha = if (enabled) 1f else 0.4f
        button.isEnabled = enabled
        button.isClickable = enabled
        val clickable = button.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.isEnabled = enabled
            clickable.isClickable = enabled
            // Enabled buttons get the selector background, which has a pressed state. Disabled
            // buttons get the plain round shape.
            clickable.setBackgroundResource(
                if (enabled) R.drawable.selector_round_button else R.drawable.shape_round_button
            )
        }
        val textView = button.findViewById<ConstrainedTextView>(R.id.button_text)
        if (textView != null) {
            if (enabled) {
                textView.setTextColor(ContextCompat.getColor(context, R.color.order_state_buttons))
            } else {
                textView.setTextColor(
                    ContextCompat.getColor(context, R.color.primary_text_color)
                )
            }
        }
    }

    fun setShareTripEnabled(enabled: Boolean) {
        // Has no effect unless share trip is currently VISIBLE.
        updateButtonState(shareTripButton, enabled)
    }

    /**
     * Undoes disableDriverCall by re-enabling the clickable view and restoring the icon alpha. The
     * container alpha and text color are not changed.
     */
    fun enableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.isEnabled = true
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)
            ?.alpha = 1f
    }

    /**
     * Uses the updated order's crew type for the requirement list but canAccelerate for the other
     * checks. A null requirement list hides the button, like an empty one.
     */
    fun refreshAccelerationButton() {
        // Without an updated order it returns at once, and the guidelines are not touched.
        val order = OrderController.getInstance().updatedOrder ?: return
        val requirements = RequirementsRepository.getInstance()
            .loadForCrewType(order.usedCrewType)
        if (canAccelerate()) {
            accelerationButton.visibility =
                if (requirements != null && requirements.isNotEmpty()) View.VISIBLE else View.GONE
        } else {
            accelerationButton.visibility = View.GONE
        }
        updateGuidelines()
    }

    /**
     * Undoes requestCancel's dimming and disabling. The container's own enabled flag is not
     * changed.
     */
    fun resetCancelButton() {
        cancelButton.alpha = 1f
        val clickable = cancelButton.findViewById<View>(R.id.order_button_clickable_back)
        if (clickable != null) {
            clickable.isEnabled = true
            clickable.isClickable = true
        }
    }

    /**
     * New order state: cancel is hidden, call driver depends on canCallDriver, and acceleration,
     * client coming and share trip are hidden. onNotReady may be sent at the end.
     */
    fun showNewOrderState() {
        val controller = OrderController.getInstance()
        placeholder.visibility = View.GONE
        cancelButton.visibility = View.GONE
        if (canCallDriver()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        // Chat is evaluated only when it is not already visible, so a visible chat button stays
        // visible even if chat has become unavailable.
        if (chatButton.visibility != View.VISIBLE) {
            if (controller.canUseChat() && isChatStateAllowed()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        updateButtonState(cancelButton, isOrderOwner())
        updateButtonState(chatButton, isOrderOwner())
        // The height change is applied before the guideline update so both animate together.
        applyLayoutAnimation()
        updateGuidelines()
        notifyWaitingForOrder()
    }

    /**
     * Order done: the mark is removed, the buttons are hidden with their space kept, the host is
     * told to reset, and a chat event is logged.
     */
    fun onOrderCompleted() {
        clearOrderFlag()
        hideButtonsKeepSpace()
        notifyListenerReset()
        AnalyticsTracker.getInstance().logChatEvent()
    }

    fun resetButtons() {
        hideButtonsKeepSpace()
    }

    /**
     * Crew at place: cancel depends on canCancelOrder, and call and chat on their checks. Client
     * coming is shown unless this order was marked by markOrderSeen, and acceleration and share
     * trip are hidden.
     */
    fun showCrewAtPlaceState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        if (OrderController.getInstance().canCancelOrder()) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }
        if (canCallDriver()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (isChatEnabled()) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        if (isOrderFlagged()) {
            clientComingButton.visibility = View.GONE
        } else {
            // The button's content may have been replaced by refreshButtons()
            if (clientComingPending) {
                clientComingPending = false
                // Rerunning the setup restores the client-coming icon and text and installs the
                // same tap logic again.
                setupClientComingButton()
            }
            clientComingButton.visibility = View.VISIBLE
        }
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        updateGuidelines()
        // onNotReady is considered only when cancelling is not allowed.
        if (!OrderController.getInstance().canCancelOrder()) {
            notifyWaitingForOrder()
        }
        updateButtonState(cancelButton, isOrderOwner())
        updateButtonState(chatButton, isOrderOwner())
        updateButtonState(clientComingButton, isOrderOwner())
    }

    /**
     * Finished state: cancel is always shown, and driver call appears only when the caller asks
     * for it and a call is possible. Every other button is hidden.
     */
    fun showFinishedState(animate: Boolean, showDriverCall: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        placeholder.visibility = View.GONE
        chatButton.visibility = View.GONE
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        if (showDriverCall && canCallDriver()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        cancelButton.visibility = View.VISIBLE
        updateButtonState(cancelButton, isOrderOwner())
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    /**
     * Refresh: fires onAttached once, repurposes the client-coming button depending on cashless
     * payment, and shows share trip for owners when it is enabled. It then either hides all
     * buttons or shows chat and call according to their checks.
     */
    fun refreshButtons(animate: Boolean) {
        clientComingPending = true
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root, AutoTransition().setDuration(500L)
            )
        }
        placeholder.visibility = View.GONE
        if (!listenerAttached) {
            if (listener != null) {
                listenerAttached = true
                listener!!.onAttached()
            }
        }
        val clientIcon = clientComingButton.findViewById<ImageView>(R.id.order_button_image)
        val clientText = clientComingButton.findViewById<ConstrainedTextView>(R.id.button_text)
        // Without cashless payment, the client-coming button gets the confirm icon and finish
        // text. Its tap handler is unchanged, so the tap still acts on the order state.
        if (!OrderController.getInstance().isCashlessUsed) {
            clientComingButton.visibility = View.VISIBLE
            clientIcon?.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context, R.drawable.ic_confirm
                )
            )
            clientText?.setLimitedText(resources.getText(R.string.finish_order_error_btn_msg).toString())
        } else if (cancelButton.visibility != View.GONE) {
            clientComingButton.visibility = View.GONE
            clientText?.text = null
        } else {
            clientComingButton.visibility = View.GONE
            clientIcon?.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context, R.drawable.ic_order_cancel
                )
            )
            clientText?.setLimitedText(
                resources.getText(R.string.available_crews_status_cancel_order_dialog_title).toString()
            )
        }
        val isOwner = isOrderOwner()
        if (OrderController.getInstance().isShareTripEnabled && isOwner) {
            val shareIcon = shareTripButton.findViewById<ImageView>(R.id.order_button_image)
            val shareText = shareTripButton.findViewById<ConstrainedTextView>(R.id.button_text)
            shareIcon?.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context, R.drawable.ic_share_trip
                )
            )
            shareText?.setLimitedText(resources.getText(R.string.share_trip_btn_text).toString())
            shareTripButton.visibility = View.VISIBLE
        } else {
            shareTripButton.visibility = View.GONE
        }
        // With no call, no chat and cashless payment, only share trip can remain. The divider's
        // theme alpha is restored unless the flap is covering it.
        if (!canCallDriver() && !isChatEnabled() && OrderController.getInstance().isCashlessUsed) {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            chatButton.visibility = View.GONE
            driverCallButton.visibility = View.GONE
            topDivider.visibility = View.VISIBLE
            if (SystemUtils.isDarkThemeActive()) {
                if (topDivider.alpha != 1f && flapView.visibility != View.VISIBLE) {
                    topDivider.alpha = 1f
                }
            } else {
                if (topDivider.alpha != 0.5f && flapView.visibility != View.VISIBLE) {
                    topDivider.alpha = 0.5f
                }
            }
            hideAllButtons()
        } else {
            cancelButton.visibility = View.GONE
            accelerationButton.visibility = View.GONE
            if (isChatEnabled()) {
                chatButton.visibility = View.VISIBLE
            } else {
                chatButton.visibility = View.GONE
            }
            if (canCallDriver()) {
                driverCallButton.visibility = View.VISIBLE
            } else {
                driverCallButton.visibility = View.GONE
            }
        }
        updateButtonState(cancelButton, isOwner)
        updateButtonState(chatButton, isOwner)
        updateButtonState(clientComingButton, isOwner)
        updateGuidelines()
        notifyWaitingForOrder()
    }

    /**
     * Prepare state: the row is shaken and cancel is shown, while call and chat depend on their
     * checks. The first updateGuidelines starts the transition using the old visibility, and the
     * second recomputes the guidelines for the new one.
     */
    fun showPrepareState() {
        shakeLayout()
        val controller = OrderController.getInstance()
        TransitionManager.beginDelayedTransition(root, AutoTransition())
        updateGuidelines()
        cancelButton.visibility = View.VISIBLE
        driverCallButton.visibility = if (canCallDriver()) View.VISIBLE else View.GONE
        chatButton.visibility = if (controller.canUseChat() && isChatStateAllowed()) View.VISIBLE else View.GONE
        shareTripButton.visibility = View.GONE
        updateGuidelines()
    }

    private fun shakeLayout() {
        // Delegates the height change to ViewAnimationUtils with an offset of -10.
        ViewAnimationUtils.adjustHeightToContent(this, -10)
    }

    /**
     * Removes the order mark and hides the buttons while keeping their space.
     */
    fun onOrderCanceled() {
        clearOrderFlag()
        hideButtonsKeepSpace()
        clearButtons()
    }

    /**
     * Same steps as onOrderCanceled.
     */
    fun onRequestCleared() {
        clearOrderFlag()
        hideButtonsKeepSpace()
        clearButtons()
    }

    /**
     * The text is set before the animation starts, and the callback leaves the status view
     * VISIBLE.
     */
    private fun showUnavailableStatus() {
        placeholder.visibility = View.GONE
        statusView.setText(R.string.available_crews_status_unavailable_status)
        ViewAnimations2.setVisibilityAnimatedGone(statusView, true) {
            statusView.visibility = View.VISIBLE
        }
    }

    /**
     * The text is cleared both immediately and again in the completion callback, which also makes
     * the view GONE.
     */
    fun clearStatusView() {
        statusView.text = null
        ViewAnimations2.setVisibilityAnimatedGone(statusView, false) {
            statusView.visibility = View.GONE
            statusView.text = null
        }
    }

    fun clearAccelerateText() {
        val accelerationText = accelerationButton.findViewById<ConstrainedTextView>(R.id.button_text)
        val stringRes = resources.getString(R.string.aucion_change_bnt_msg)
        if (accelerationText != null) {
            // A single space is substituted for the price, so the label keeps the template's
            // wording without any amount.
            val text = String.format(stringRes, " ")
            accelerationText.text = text
        }
    }

    fun clearButtons() {
        hideButtonsKeepSpace()
    }

    /**
     * Like showNewOrderState, except that cancel is visible and chat is re-evaluated every time,
     * whatever its current visibility.
     */
    fun showOrderStarted(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        val controller = OrderController.getInstance()
        placeholder.visibility = View.GONE
        cancelButton.visibility = View.VISIBLE
        if (canCallDriver()) {
            driverCallButton.visibility = View.VISIBLE
        } else {
            driverCallButton.visibility = View.GONE
        }
        if (controller.canUseChat() && isChatStateAllowed()) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        clientComingButton.visibility = View.GONE
        accelerationButton.visibility = View.GONE
        topDivider.visibility = View.VISIBLE
        shareTripButton.visibility = View.GONE
        updateButtonState(cancelButton, isOrderOwner())
        updateButtonState(chatButton, isOrderOwner())
        applyLayoutAnimation()
        updateGuidelines()
    }

    /**
     * Unlike onOrderCompleted, the host is not asked to reset and nothing is logged.
     */
    fun onOrderAborted() {
        clearOrderFlag()
        hideButtonsKeepSpace()
    }

    /**
     * Active trip: cancel is shown, acceleration and client coming are hidden, and chat follows
     * its check. Share trip is left as it was.
     */
    fun showActiveTripState(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(
                root, AutoTransition().setDuration(500L)
            )
        }
        cancelButton.visibility = View.VISIBLE
        accelerationButton.visibility = View.GONE
        // Driver call is only ever turned on here. A button that is already visible stays visible
        // even if calling is no longer possible.
        if (driverCallButton.visibility != View.VISIBLE && canCallDriver()) {
            driverCallButton.visibility = View.VISIBLE
        }
        if (isChatEnabled()) {
            chatButton.visibility = View.VISIBLE
        } else {
            chatButton.visibility = View.GONE
        }
        clientComingButton.visibility = View.GONE
        placeholder.visibility = View.GONE
        updateGuidelines()
        updateButtonState(cancelButton, isOrderOwner())
        updateButtonState(chatButton, isOrderOwner())
    }

    fun resetMinHeight() {
        // A minimum height of 0 lets the row shrink to its content. setMinHeightForButtons
        // restores the dimension-based minimum.
        root.minimumHeight = 0
        requestLayout()
    }

    fun setMinHeightForButtons() {
        root.minimumHeight = resources.getDimension(R.dimen.order_control_buttons_bottom_min_height).toInt()
        requestLayout()
    }

    /**
     * Disables the clickable view and fades the icon to 0.4. The text color and container alpha
     * are not changed.
     */
    fun disableDriverCall() {
        driverCallButton.findViewById<View>(R.id.order_button_clickable_back)
            ?.isEnabled = false
        driverCallButton.findViewById<ImageView>(R.id.order_button_image)
            ?.alpha = 0.4f
    }

    fun resetToAccepted(animate: Boolean) {
        // Clearing this makes the next refreshButtons call onAttached again.
        listenerAttached = false
        placeholder.visibility = View.GONE
        shareTripButton.visibility = View.GONE
        showAcceptedState(animate)
    }

    fun showFlap() {
        // While the flap is shown, most button taps are ignored. The divider is made INVISIBLE so
        // it keeps its space.
        flapView.visibility = View.VISIBLE
        topDivider.visibility = View.INVISIBLE
    }

    fun hideFlap() {
        flapView.visibility = View.GONE
        // Restores the theme-based divider alpha that setupViews applies.
        topDivider.visibility = View.VISIBLE
        topDivider.alpha = if (SystemUtils.isDarkThemeActive()) 1f else 0.5f
    }

    fun hideClientComing(animate: Boolean) {
        if (animate) {
            // Without a transition argument, beginDelayedTransition uses the default
            // AutoTransition.
            TransitionManager.beginDelayedTransition(root)
        }
        clientComingButton.setOnClickListener(null)
        clientComingButton.visibility = View.GONE
        updateGuidelines()
    }

    fun isCrewConnected(): Boolean {
        // Reports the call-driver flag from OrderController; no crew check is made here.
        return OrderController.getInstance().isCallDriverEnabled
    }

    /**
     * The saved mark makes showCrewAtPlaceState hide client coming for this order until a cancel,
     * completion, abort or clear removes it.
     */
    fun markOrderSeen() {
        val order = OrderController.getInstance().activeOrder ?: return
        val id = order.orderId
        if (id > 0) {
            OrderController.getInstance().saveOrderMark("$id")
        }
    }

    /**
     * Hides the buttons while keeping their space, shows the unavailable status text, and clears
     * listenerAttached so the next refreshButtons fires onAttached again.
     */
    fun showStatusUnavailable(animate: Boolean) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root, AutoTransition())
        }
        hideButtonsKeepSpace()
        showUnavailableStatus()
        listenerAttached = false
    }
}
