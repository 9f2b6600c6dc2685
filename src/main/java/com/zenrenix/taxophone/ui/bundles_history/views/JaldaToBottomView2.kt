/*
 * A bottom bar of bundle action buttons, inflated from layout_bundle_bottom_view, that shows one
 * of three button sets when onAttached runs, chosen by displayType. Construction inflates the
 * layout, caches the four buttons and wires their clicks. The cancel and back-to-history groups
 * both go to onCancelClick, and the close-attributes button goes to onCloseAttrsClick; each
 * forwards to the optional OrderActionListener. Callers set displayType, and for order mode also
 * orders, before onAttached, because that is when labels and visibility are decided. The button
 * groups share inner ids for a clickable background, an image and a text, which the setGroup
 * helpers look up.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.activities.BundlesStatusActivity

import app.widget.OverScrollContainer

class JaldaToBottomView2 @JvmOverloads constructor(context: Context) :
    OverScrollContainer(context) {

    companion object {
        /**
         * Applied once to the cancel icon's padding; a left padding of 8 px becomes (8 *
         * 1.25).toInt() = 10 px on every side.
         */
        private const val SCALE_TITLE_SIZE_FACTOR = 1.25F
    }

    /**
     * Picks the button set onAttached shows: ORDER shows cancel plus an optional driver call,
     * HISTORY shows only the back button, ATTRS shows only the close button.
     */
    @Keep
    enum class DisplayType {
        ORDER,
        HISTORY,
        ATTRS
    }

    /**
     * Back-to-history clicks also arrive here as onCancelRequested, since both groups share
     * onCancelClick.
     */
    interface OrderActionListener {
        fun onCancelRequested()
        fun onCloseAttrsRequested()
    }

    lateinit var cancelButton: ConstraintLayout
    lateinit var driverCallButton: ConstraintLayout
    lateinit var backHistoryButton: ConstraintLayout
    lateinit var closeAttrsButton: Button

    /**
     * Becomes true only after a cancel click reaches a non-null listener, and is never reset.
     */
    private var cancelRequested = false
    /**
     * Keeps repeated showOrderMode calls from multiplying the padding by 1.25 again each time.
     */
    private var iconPadded = false

    var orders: List<JaldaToOrder> = emptyList()
    var listener: OrderActionListener? = null

    var displayType: DisplayType? = null

    init {
        initViews()
    }

    private fun initViews() {
        // Passing attachToRoot as true makes the inflated children part of this container, so
        // bindViews can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_bottom_view, this, true)
        // bindViews must run before the bind* helpers, which read the lateinit button fields and
        // would fail if those were still unset.
        bindViews()
        bindCancelButton()
        bindCloseAttrsButton()
        bindBackHistoryButton()
    }

    private fun bindCloseAttrsButton() {
        closeAttrsButton.setText(R.string.fragment_referral_code_checked_button)
        closeAttrsButton.setOnClickListener(::onCloseAttrsClick)
    }

    fun setCallDriverClickHandler(listener: OnClickListener?) {
        // setGroupClickListener ignores a null listener, so passing null leaves any earlier
        // handler attached.
        setGroupClickListener(driverCallButton, listener)
    }

    private fun bindViews() {
        cancelButton = findViewById(R.id.order_cancel_button)
        driverCallButton = findViewById(R.id.driver_call_button)
        backHistoryButton = findViewById(R.id.back_history_button)
        closeAttrsButton = findViewById(R.id.close_attrs)
    }

    fun setDriverCallEnableState(enable: Boolean) {
        setGroupEnabled(driverCallButton, enable)
    }

    private fun areAllOrdersCompleted(): Boolean {
        // An empty list counts as not completed, so order mode shows the cancel label. Two orders
        // with one incomplete also return false.
        if (orders.isEmpty()) return false
        orders.forEach {
            if (it?.isOrderCompleted() == false) {
                return false
            }
        }
        return true
    }

    private fun setGroupClickListener(group: ViewGroup?, listener: OnClickListener?) {
        if (group == null || listener == null) return

        // The click listener goes on the group's inner clickable background, not on the group
        // itself.
        group.findViewById<View?>(R.id.order_button_clickable_back)?.setOnClickListener(listener)
    }

    private fun setGroupEnabled(group: ViewGroup?, enable: Boolean) {
        if (group == null) return

        group.findViewById<View?>(R.id.order_button_clickable_back)?.isEnabled = enable
        // A disabled group keeps its icon visible at 45% opacity.
        group.findViewById<ImageView?>(R.id.order_button_image)?.alpha = if (enable) 1f else 0.45f
    }

    private fun setGroupIcon(group: ViewGroup?, @DrawableRes iconResId: Int) {
        if (group == null) return

        group.findViewById<ImageView?>(R.id.order_button_image)?.setImageDrawable(
            BitmapUtils.createAccentTintedDrawable(
                context,
                iconResId
            )
        )
    }

    private fun setGroupText(group: ViewGroup?, @StringRes textResId: Int) {
        if (group == null) return

        group.findViewById<TextView?>(R.id.button_text)?.setText(textResId)
    }

    private fun bindCancelButton() {
        setCancelAction(cancelButton)
    }

    private fun bindBackHistoryButton() {
        setCancelAction(backHistoryButton)
    }

    private fun showAttrsMode() {
        // Each mode sets the visibility of all four buttons, so nothing from an earlier mode stays
        // visible. INVISIBLE keeps their layout space.
        closeAttrsButton.visibility = View.VISIBLE
        backHistoryButton.visibility = View.INVISIBLE
        driverCallButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE
    }

    private fun showHistoryMode() {
        setGroupText(backHistoryButton, R.string.bundles_history_menu_title)
        setGroupIcon(backHistoryButton, R.drawable.ic_back_to_history)
        backHistoryButton.visibility = View.VISIBLE
        driverCallButton.visibility = View.INVISIBLE
        cancelButton.visibility = View.INVISIBLE
        closeAttrsButton.visibility = View.INVISIBLE
    }

    private fun showOrderMode() {
        setCancelButtonText(
            if (areAllOrdersCompleted()) R.string.special_transport_close_bundle
            else R.string.special_transport_cancel_bundle
        )
        setGroupIcon(cancelButton, R.drawable.ic_order_cancel)
        if (!iconPadded) {
            iconPadded = true
            scaleImagePadding(cancelButton.findViewById(R.id.order_button_image))
        }
        cancelButton.visibility = View.VISIBLE
        // The driver call button appears when either helper reports a phone number, and is hidden
        // only when both report none.
        if (!BundlesStatusActivity.DriverPhoneHelper.hasVtmPhoneNumber()
            && !BundlesStatusActivity.DriverPhoneHelper.hasDriverPhoneNumber()
        ) {
            driverCallButton.visibility = View.INVISIBLE
        } else {
            driverCallButton.visibility = View.VISIBLE
            setGroupText(driverCallButton, R.string.call_and_exit_dialog_call_btn)
            setGroupIcon(driverCallButton, R.drawable.ic_phone)
        }
        backHistoryButton.visibility = View.INVISIBLE
        closeAttrsButton.visibility = View.INVISIBLE
    }

    private fun scaleImagePadding(view: ImageView?) {
        if (view == null) return

        // All four sides are computed from paddingLeft, so the result is uniform even if the sides
        // differed before.
        view.setPadding(
            (view.paddingLeft * SCALE_TITLE_SIZE_FACTOR).toInt(),
            (view.paddingLeft * SCALE_TITLE_SIZE_FACTOR).toInt(),
            (view.paddingLeft * SCALE_TITLE_SIZE_FACTOR).toInt(),
            (view.paddingLeft * SCALE_TITLE_SIZE_FACTOR).toInt()
        )
        view.requestLayout()
    }

    // Shows the button set matching the current display type
    public override fun onAttached() {
        when (displayType) {
            // A null type changes nothing, leaving whatever visibility the layout or an earlier
            // mode set.
            null -> {}
            DisplayType.ORDER -> showOrderMode()
            DisplayType.HISTORY -> showHistoryMode()
            DisplayType.ATTRS -> showAttrsMode()
        }
    }

    private fun setCancelAction(group: ViewGroup) =
        setGroupClickListener(group, ::onCancelClick)

    private fun onCancelClick(view: View) {
        // The flag is set only when a listener exists, so a click without one does not mark a
        // cancel as in progress.
        listener?.let {
            it.onCancelRequested()
            cancelRequested = true
        }
    }

    /** True once the user asked to cancel (the cancel click reached the listener). */
    fun isCancelInProgress(): Boolean = cancelRequested

    private fun onCloseAttrsClick(view: View) {
        listener?.onCloseAttrsRequested()
    }

    /**
     * showOrderMode overwrites this text with the close or cancel label each time it runs.
     */
    fun setCancelButtonText(@StringRes textId: Int) {
        setGroupText(cancelButton, textId)
    }
}
