/*
 * Builds and runs the screen for topping up an account, implementing FundsFillingViewContract. The
 * screen is one inflated layout with client info, an amount field, a scrollable list of payment
 * options and an action button. showPaymentForm clears the list and rebuilds it in a fixed order:
 * the google_pay row, the add_sber row, stored cards, the add-card row, then the add_sbp row. A
 * row's click stores a PaymentItem in selectedPaymentItem before calling the shared listener, and
 * the bind and update methods read that field to pick icons, check marks and alpha.
 * listElementsClickable gates every row click handler, and the wait overlay views must be passed
 * to setupPaymentViews before any call shows or hides them.
 */
package app.funds.filling

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Animatable
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import app.dialog2.MessageDialog
import app.widget.OverScrollContainer

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.view.PaymentOptionItemView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import address.model.ButtonStyle

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

/**
 * Adds the inflated layout as a child of OverScrollContainer. showRetryDialog casts context to
 * AppCompatActivity, so the view must be built with an activity context or that call throws
 * ClassCastException.
 */
class FundsFillingView(context: Context) : OverScrollContainer(context), FundsFillingViewContract {

    /**
     * These public views are assigned in bindViews, which runs from init, so they can be read as
     * soon as the constructor returns.
     */
    lateinit var titleTextView: TextView
    lateinit var subtitleTextView: TextView
    lateinit var accountImageView: ImageView
    lateinit var amountTextView: TextView
    lateinit var valueEditText: EditText
    lateinit var valueHintTextView: TextView
    lateinit var cardsContainerScroll: NestedScrollView
    lateinit var cardsContainerLayout: LinearLayout
    lateinit var actionButton: Button
    lateinit var userInfoLoad: ProgressBar
    lateinit var clientInfoGroup: Group
    lateinit var transferConfirmed: ImageView
    lateinit var transferConfirmedMsg: TextView

    private lateinit var waitShadowView: View
    private lateinit var waitProgressBar: ProgressBar
    private lateinit var waitMsgTextView: TextView

    /**
     * These fields keep row references so the update methods can restyle rows after the list is
     * built. Each stays null until its add method runs, and until then the update methods do
     * nothing because of the ?.let guards.
     */
    private var googlePayItem: PaymentOptionItemView? = null
    private var addCardItem: PaymentOptionItemView? = null
    private var addSberItem: PaymentOptionItemView? = null
    private var addSbpItem: PaymentOptionItemView? = null
    private var cardsUpdatingItem: PaymentOptionItemView? = null
    /**
     * Holds the stored-card rows. addCardOptions clears it, and addCardOption adds each row before
     * binding it.
     */
    private val cardItems = ArrayList<PaymentOptionItemView>()

    /**
     * When false, all row click handlers ignore taps, so the selection and listener stay unchanged
     * while the flag is off.
     */
    private var listElementsClickable = true
    /**
     * Stops showRetryDialog from stacking a second dialog while one is open. Both dialog buttons
     * clear it.
     */
    private var dialogShowing = false

    /**
     * Selected rows are drawn fully opaque and unselected ones at 35% opacity.
     */
    private val activeAlpha = 1.0f
    private val inactiveAlpha = 0.35f

    /**
     * An empty selectedId means nothing is chosen yet. Ids this view stores are "google_pay", a
     * card's cardId, "add_card", "add_sber", "add_sbp" and "update".
     */
    private var selectedPaymentItem = PaymentItem("")

    /**
     * Delay before scrollCardsToBottom scrolls, in milliseconds.
     */
    private val scrollDelayMs = 500L

    init {
        inflateView()
    }

    private fun inflateView() {
        // The layout is inflated with attachToRoot false and then added explicitly, so the
        // inflated root becomes a child of this container.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_funds_filling_view, this, false))
        bindViews()

        // This must run after bindViews, because it writes to views that bindViews looks up.
        resetTransferViews()
    }

    private fun bindViews() {
        titleTextView =
            findViewById<TextView>(R.id.item_payment_options_title)
        subtitleTextView =
            findViewById<TextView>(R.id.item_payment_options_subtitle)
        amountTextView = findViewById(R.id.item_payment_options_amount)
        accountImageView = findViewById(R.id.account_icon)
        valueEditText =
            findViewById<EditText>(R.id.bonus_selected_value)
        valueHintTextView =
            findViewById(R.id.amount_selected_value_hint)
        cardsContainerScroll =
            findViewById(R.id.payment_options_list_scroller)
        cardsContainerLayout =
            findViewById(R.id.payment_options_list_layout)
        actionButton =
            findViewById<Button>(R.id.action_button)
        userInfoLoad = findViewById(R.id.user_info_load_progress)
        clientInfoGroup =
            findViewById<Group>(R.id.account_group)
        transferConfirmed =
            findViewById<ImageView>(R.id.transfer_confirmed_img)
        transferConfirmedMsg =
            findViewById<TextView>(R.id.transfer_confirmed_img_msg)
    }

    private fun hideWaitViews() {
        // Restores the default wait message, so text changed during an earlier wait does not carry
        // over to the next one.
        waitMsgTextView.text =
            context.getString(R.string.funds_filling_screen_amount_wait_msg)
        waitShadowView.visibility = View.GONE
        waitProgressBar.visibility = View.GONE
        waitMsgTextView.visibility = View.GONE
    }

    private fun resetTransferViews() {
        valueHintTextView.setText(R.string.funds_filling_screen_amount_hint)
        transferConfirmedMsg.setText(R.string.transfer_confirmed_msg)
        transferConfirmed.visibility = View.GONE
        transferConfirmedMsg.visibility = View.GONE
    }

    // Методы для отображения Google Pay
    private fun addGooglePayOption(cardSelectedListener: (PaymentItem) -> Unit) {
        // Builds the google_pay row. The click only records the selection and calls the listener.
        // It does not redraw icons or alpha, so the look reflects the selection as it was when the
        // row was bound.
        googlePayItem = PaymentOptionItemView(context).apply {
            this.setTitle("Google Pay")
            setRemoveCardImageVisibility(false)

            setClickListener {
                if (listElementsClickable) {
                    selectedPaymentItem = PaymentItem("google_pay")
                    cardSelectedListener.invoke(selectedPaymentItem)
                }
            }
        }
        // Binding happens before the row joins the layout, and it may claim the default selection.
        bindGooglePayOption()
        cardsContainerLayout.addView(googlePayItem)
    }

    private fun bindGooglePayOption() {
        googlePayItem?.let {

            // Because showPaymentForm adds this row first, it takes the selection when nothing is
            // chosen. The card rows after it then find a non-empty id and show as unselected.
            if (selectedPaymentItem.selectedId == "")
                selectedPaymentItem = PaymentItem("google_pay")

            val isActive = (selectedPaymentItem.selectedId == "google_pay")
            it.setActiveTitle(isActive)

            it.setCheckIcon(
                if (isActive) {
                    BitmapUtils.createAccentTintedDrawable(
                        context,
                        R.drawable.icon_radio_button_active
                    )
                } else {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.icon_radio_button_inactive_empty
                    )
                }
            )

            // The active state uses the plain drawable. The inactive state uses a copy recoloured
            // with the disabled colour and white.
            it.setPaymentIcon(
                if( isActive) {
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.ic_google_pay_mark_800_gray
                    )
                } else {
                    BitmapUtils.recolorResource(
                        R.drawable.ic_google_pay_mark_800_gray,
                        R.color.icon_disabled_color,
                        Color.parseColor("#FFFFFF")
                    )
                },
                true,
                false
            )
            // Dims the whole row, title and icons included, when it is not the selected option.
            it.alpha = if (isActive) { activeAlpha } else { inactiveAlpha }

        }

    }

    private fun addCardOption(
        cardSelectedListener: (PaymentItem) -> Unit,
        card: CardForStorage,
        commission: String?
    ) {
        // Builds one stored-card row. A click selects it by cardId.
        PaymentOptionItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    selectedPaymentItem = PaymentItem(card.cardId)
                    cardSelectedListener.invoke(selectedPaymentItem)
                }
            }

            setTitle(card.number)

            // The commission line is skipped when commission is null, empty or exactly "0". A
            // value such as "0.00" or "15" is still shown through the format string.
            if (!commission.isNullOrEmpty() && commission != "0") {
                setComment(
                    context.getString(
                        R.string.select_payment_options_card_commission,
                        commission
                    )
                )
            }
            setRemoveCardImageVisibility(false)
        }.also {
            // The row is added to cardItems before bindCardOption runs, so that method's
            // empty-list check passes for every card added here.
            cardItems.add(it)
            cardsContainerLayout.addView(it)
            bindCardOption(it, card)
        }
    }

    private fun bindCardOption(paymentOptionItemView: PaymentOptionItemView, card: CardForStorage) {
        // Returns without styling when no card rows exist.
        if (cardItems.isEmpty()) return

        // Если ничего не выбрано, выбранной становится первая карта
        if (selectedPaymentItem.selectedId == "")
            selectedPaymentItem = PaymentItem(card.cardId)

        val selected = selectedPaymentItem.selectedId == card.cardId

        // The first matching brand flag decides the icon. A card with several flags set gets the
        // icon of the earliest branch. Brand branches tint the logo only when the card is
        // unselected.
        when {
            card.isBrandVisa -> {
                paymentOptionItemView.setPaymentIcon(
                    if (!selected) {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_visa,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_visa
                        )
                    }, false, false
                )
            }
            card.isBrandMasterCard -> {
                paymentOptionItemView.setPaymentIcon(
                    if (!selected) {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_mastercard,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_mastercard
                        )
                    }, false, false
                )
            }

            card.isSberPayCard -> {
                paymentOptionItemView.setPaymentIcon(
                    if (!selected) {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_sberpay_logo_04,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_sberpay_logo_04
                        )
                    }, false, false
                )
            }

            card.isSbp -> {
                paymentOptionItemView.setPaymentIcon(
                    if (!selected) {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_sbp,
                            R.color.icon_disabled_color
                        )
                    } else {
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_sbp
                        )
                    }, false, false
                )
            }

            else -> {
                // Cards with no known brand get an accent-coloured generic icon when selected and
                // a disabled tint otherwise.
                paymentOptionItemView.setPaymentIcon(
                    if (selected) {
                        BitmapUtils.createAccentDrawable(
                            context,
                            R.drawable.ic_bank_card
                        )
                    } else {
                        BitmapUtils.getTintedDrawable(
                            context,
                            R.drawable.ic_bank_card,
                            R.color.icon_disabled_color
                        )
                    }, false, false
                )
            }
        }

        // For these cards the title comes from a format resource filled with card.number and
        // trimmed, so an empty number leaves no stray spaces. setActiveTitle is not called for
        // them.
        if (card.isSbp) {
            val sbpPaymentTitle =
                context.getString(R.string.sbp_payment_option_title)
            String.format(
                sbpPaymentTitle,
                card.number
            ).trim().also {
                paymentOptionItemView.setTitle(it)
            }
        } else
            paymentOptionItemView.setActiveTitle(selected)

        // The check icon works like a radio button: the accent-tinted filled mark for the selected
        // card, and the empty mark for all others.
        paymentOptionItemView.setCheckIcon(
            if (selected) {
                BitmapUtils.createAccentTintedDrawable(
                    context,
                    R.drawable.icon_radio_button_active
                )
            } else {
                ContextCompat.getDrawable(
                    context,
                    R.drawable.icon_radio_button_inactive_empty
                )
            }
        )
        paymentOptionItemView.alpha = if (selected) { activeAlpha } else { inactiveAlpha }
    }

    private fun addAddCardOption(
        cardSelectedListener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        // Builds the add-card row. It is always first drawn enabled, through
        // updateAddCardOption(true). The enabled argument only decides whether a click selects
        // "add_card" or calls errorListener.
        addCardItem = PaymentOptionItemView(context).apply {
            setClickListener {
                if (listElementsClickable) {
                    if (enabled) {
                        selectedPaymentItem = PaymentItem("add_card")
                        cardSelectedListener.invoke(selectedPaymentItem)
                    } else {
                        invokeErrorHandler(errorListener)
                    }
                }
            }
            setRemoveCardImageVisibility(false)
            setRippleBackground()
        }
        cardsContainerLayout.addView(addCardItem)
        // The row starts in the enabled style whatever the enabled flag says. Later calls to
        // updateAddCardOption can change it.
        updateAddCardOption(true)
    }

    private fun addAddSberOption(
        cardSelectedListener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        // Works like the add-card row, but selects "add_sber" and is drawn by updateAddSberOption.
        addSberItem =
            PaymentOptionItemView(context).apply {
                setClickListener {
                    if (listElementsClickable) {
                        if (enabled) {
                            selectedPaymentItem = PaymentItem("add_sber")
                            cardSelectedListener.invoke(selectedPaymentItem)
                        } else {
                            invokeErrorHandler(errorListener)
                        }
                    }
                }

                setRemoveCardImageVisibility(false)
                setRippleBackground()
            }
        cardsContainerLayout.addView(addSberItem)
        updateAddSberOption(true)
    }

    private fun addAddSbpOption(
        cardSelectedListener: (PaymentItem) -> Unit,
        enabled: Boolean,
        errorListener: () -> Unit
    ) {
        // Works like the add-card row, but selects "add_sbp" and is drawn by updateAddSbpOption.
        addSbpItem =
            PaymentOptionItemView(context).apply {
                setClickListener {
                    if (listElementsClickable) {
                        if (enabled) {
                            selectedPaymentItem = PaymentItem("add_sbp")
                            cardSelectedListener.invoke(selectedPaymentItem)
                        } else {
                            invokeErrorHandler(errorListener)
                        }
                    }
                }

                setRemoveCardImageVisibility(false)
                setRippleBackground()
            }
        cardsContainerLayout.addView(addSbpItem)
        updateAddSbpOption(true)
    }

    /**
     * Only forwards to errorListener.
     */
    private fun invokeErrorHandler(errorListener: () -> Unit) {
        errorListener.invoke()
    }

    private fun addCardOptions(
        cardSelectedListener: (PaymentItem) -> Unit,
        cards: List<CardForStorage>?,
        commission: String?,
    ) {
        // Clearing here keeps cardItems from holding rows removed by an earlier rebuild. A null or
        // empty cards list adds no rows and leaves cardItems empty.
        cardItems.clear()

        cards?.takeIf { it.isNotEmpty() }
            ?.forEach { card ->
                addCardOption(
                    cardSelectedListener = cardSelectedListener,
                    card = card,
                    commission = commission
                )
            }
    }

    fun updateAddSbpOption(enabled: Boolean) {
        addSbpItem?.let {
            // Drawable alpha runs from 0 to 255, so the disabled value 75 draws the icon at about
            // 29% opacity.
            val sbpIcon = AppCompatResources.getDrawable(context, R.drawable.ic_sbp)

            sbpIcon?.alpha = if (enabled) {
                255
            } else {
                75
            }

            // The title is set only when the row is enabled. A disabled call keeps whatever title
            // the row already has.
            if (enabled)
                it.setTitle(R.string.add_sbp_pay)
            it.setPaymentIcon(sbpIcon, enabled, enabled)
            it.setActiveTitle(enabled)
            it.setCheckIcon(
                if (enabled) {
                    BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card)
                } else {
                    BitmapUtils.tintDrawableWithColor(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                }
            )
            // Besides the icon styling, clickability follows the enabled flag.
            it.setClickable(enabled)
        }
    }

    override fun applyStyle() {
        // do nothing
    }

    override fun addCardsUpdatingItem() {
        // Adds a placeholder row with a progress indicator and no click listener. It also sets the
        // selection to "update". Because that id is not empty, the default-selection steps in
        // bindGooglePayOption and bindCardOption do nothing until setSelectedPaymentItem sets an
        // empty id again.
        cardsUpdatingItem = PaymentOptionItemView(context).apply {
            this@FundsFillingView.selectedPaymentItem = PaymentItem("update")
            setPaymentIcon(
                BitmapUtils.getTintedDrawable(
                    context,
                    R.drawable.ic_bank_card,
                    R.color.icon_disabled_color
                ), false, false
            )
            setTitle(R.string.select_payment_options_updating_cards)
            setActiveTitle(false)
            setCardProgress(true)
            setRemoveCardImageVisibility(false)
        }
        cardsContainerLayout.addView(cardsUpdatingItem)
    }

    override fun hideInputViews() {
        // Animates the client info, amount input, hint and card list to gone. Passing false asks
        // for hidden, with no completion callback.
        ViewAnimations2.setVisibilityAnimatedGone(clientInfoGroup, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(valueEditText, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(valueHintTextView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(cardsContainerScroll, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(cardsContainerLayout, false, null)
    }

    override fun updateAddSberOption(enabled: Boolean) {
        // Same logic as updateAddSbpOption, with the add_sber icon and title.
        addSberItem?.let {
            val sberIcon = AppCompatResources.getDrawable(context, R.drawable.ic_sberpay_logo_04)

            sberIcon?.alpha = if (enabled) {
                255
            } else {
                75
            }

            if (enabled)
                it.setTitle(R.string.add_sber_pay)
            it.setPaymentIcon(sberIcon, enabled, enabled)
            it.setActiveTitle(enabled)
            it.setCheckIcon(
                if (enabled) {
                    BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card)
                } else {
                    BitmapUtils.tintDrawableWithColor(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                }
            )
            it.setClickable(enabled)
        }
    }

    override fun setActionButtonVisible(visible: Boolean) {
        actionButton.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun updateAddCardOption(enabled: Boolean) {
        addCardItem?.let {
            // The enabled state uses accent drawables, and the disabled state uses disabled-colour
            // tints for both icons. Clickability is set to match, and the title is set only when
            // enabled.
            if (enabled) {
                it.setTitle(R.string.select_payment_options_add_card)
                it.setPaymentIcon(
                    BitmapUtils.createAccentDrawable(context, R.drawable.ic_add_card),
                    false, false
                )
                it.setActiveTitle(true)
                it.setCheckIcon(
                    BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_add_bank_card)
                )
                it.setClickable(true)
            } else {
                it.setPaymentIcon(
                    BitmapUtils.getTintedDrawable(
                        context,
                        R.drawable.ic_add_card,
                        R.color.icon_disabled_color
                    ),
                    false, false
                )
                it.setActiveTitle(false)
                it.setCheckIcon(
                    BitmapUtils.tintDrawableWithColor(
                        context,
                        R.drawable.ic_add_bank_card,
                        R.color.footer_button_view_disabled_color
                    )
                )
                it.setClickable(false)
            }
        }
    }

    override fun setupPaymentViews(
        shadow: View,
        bar: ProgressBar,
        message: TextView
    ) {
        // The wait views come from outside this layout, so they stay uninitialised until this is
        // called. hideWaitViews and setWaitViewsVisible will throw if they run first.
        this.waitShadowView = shadow
        this.waitProgressBar = bar
        this.waitMsgTextView = message

        hideWaitViews()
    }

    override fun setupTopBar(
        topBarView: TopBarView,
        backClickHandler: Callback?
    ) = topBarView.run {
        // Configures the shared top bar for this screen. The back click forwards to
        // backClickHandler only when it is non-null. Since run returns its last expression, the
        // function returns the result of onAttached.
        setShouldShowTitle(true)
        setTitle(context.getString(R.string.funds_filling_screen_title))
        applyTitleStyle()
        setBackgroundType(ButtonStyle.WHITE)
        setBackBackgroundType(ButtonStyle.WHITE)
        setClickListener {
            backClickHandler?.call()
        }
        setBackButtonState(true, false)
        onAttached()
    }


    override fun setClientInfoVisible(visible: Boolean) {
        // The account group is shown while visible is true and hidden, while still keeping its
        // space, otherwise.
        clientInfoGroup.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    override fun setWaitViewsVisible(visible: Boolean) {
        // All three overlay views animate together. This throws if setupPaymentViews has not
        // assigned them.
        ViewAnimations2.setVisibilityAnimatedGone(waitShadowView, visible, null)
        ViewAnimations2.setVisibilityAnimatedGone(waitProgressBar, visible, null)
        ViewAnimations2.setVisibilityAnimatedGone(waitMsgTextView, visible, null)
    }

    override fun getCurrentValueEditText(): EditText = valueEditText

    /**
     * Returns the stored PaymentItem itself, not a copy, so callers see the same object later
     * calls may replace.
     */
    override fun getSelectedPaymentItem(): PaymentItem {
        return selectedPaymentItem
    }

    override fun setUserInfoProgressVisible(visible: Boolean) {
        userInfoLoad.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun showRetryDialog(listener: () -> Unit) {
        // The flag is set before the dialog is built, so a second call in the meantime returns at
        // once. setCancelable(false) leaves the two buttons as the only ways to close the dialog,
        // and each clears the flag. Only the first button runs listener.
        if (!dialogShowing) {
            dialogShowing = true
            MessageDialog.DialogBuilder(context as AppCompatActivity)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.funds_transfer_error_message)
                .setButton1(R.string.chat_msg_send_error_repeat) {
                    dialogShowing = false
                    listener.invoke()
                }
                .setButton4(R.string.user_photo_select_dialog_negative) { dialogShowing = false }
                .setCancelable(false)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
        }
    }

    override fun setActionButtonClickListener(listener: (View) -> Unit) {
        actionButton.setOnClickListener { view -> listener(view) }
    }

    override fun scrollCardsToBottom() {
        // fullScroll uses the content height at the moment it runs. Posting it with a delay lets
        // rows added just before lay out first. The post goes through the scroll view's message
        // queue.
        cardsContainerScroll.postDelayed({
            cardsContainerScroll.fullScroll(View.FOCUS_DOWN)
        }, scrollDelayMs)
    }

    override fun setActionButtonEnabled(enabled: Boolean) {
        // All three flags are set together, so a disabled button also ignores taps and cannot take
        // focus.
        actionButton.isEnabled = enabled
        actionButton.isClickable = enabled
        actionButton.isFocusable = enabled
    }

    override fun setActionButtonText(text: String) {
        actionButton.text = text
    }

    override fun setAmount(amount: String?) {
        amountTextView.text = amount
    }

    override fun setClientInfo(info: ClientInfo) {
        // The name goes in the subtitle. The title text and the accent-coloured icon both depend
        // on isEntityClientType.
        subtitleTextView.text = info.name
        val icon =
            if (info.isEntityClientType) {
                titleTextView.text =
                    context.getText(R.string.activity_balance_item_client_type_entity)
                R.drawable.ic_acc_business
            } else {
                titleTextView.text =
                    context.getText(R.string.activity_balance_item_client_type_individual)
                R.drawable.ic_individual
            }
        accountImageView.setImageDrawable(BitmapUtils.createAccentDrawable(context, icon))
    }

    override fun setEditTextEnabled(enabled: Boolean) {
        valueEditText.isEnabled = enabled
    }

    override fun setListElementClickable(clickable: Boolean) {
        // This only stores the flag. Row click handlers read it on each tap, so it affects rows
        // already built as well as later ones.
        listElementsClickable = clickable
    }

    override fun setSelectedPaymentItem(paymentItem: PaymentItem) {
        // This does not restyle existing rows. The new selection shows only when rows are bound
        // again, for example by the next showPaymentForm.
        this.selectedPaymentItem = paymentItem
    }

    override fun showPaymentForm(
        listener: (PaymentItem) -> Unit,
        isStartPayment: Boolean,
        googlePayVisible: Boolean,
        isCardsVisible: Boolean,
        enabled: Boolean,
        isAddSber: Boolean,
        isSbpVisible: Boolean,
        cards: List<CardForStorage>?,
        commission: String?,
        errorHandler: () -> Unit
    ) {
        // The list is always emptied first. If isStartPayment is false, the method returns with
        // the list left empty and its visibility unchanged.
        cardsContainerLayout.removeAllViews()

        if (!isStartPayment) return

        // The order of these calls sets both the on-screen order and which row takes the default
        // selection when none is set: the google_pay row if visible, otherwise the first stored
        // card. selectedPaymentItem is not reset here, so an earlier choice carries over to the
        // rebuilt list.
        if (googlePayVisible)
            addGooglePayOption(listener)

        if (isAddSber)
            addAddSberOption(listener, enabled, errorHandler)

        // Stored cards and the add-card row appear only together, and the add-card row comes after
        // the cards.
        if (isCardsVisible) {
            addCardOptions(listener, cards, commission)
            addAddCardOption(listener, enabled, errorHandler)
        }

        if (isSbpVisible) {
            addAddSbpOption(listener, enabled, errorHandler)
        }

        // Makes the list visible again, since hideInputViews may have animated it to gone.
        cardsContainerLayout.visibility = View.VISIBLE
    }

    override fun showTransferConfirmed() {
        // The animation shows the confirmation image. Inside its callback, the drawable is started
        // if it is Animatable, and the confirmation message is made visible.
        ViewAnimations2.setVisibilityAnimatedGone(transferConfirmed, true) {
            (transferConfirmed.drawable as? Animatable)?.start()
            transferConfirmedMsg.visibility = View.VISIBLE
        }
    }

    /**
     * Passes valueEditText to the hideKeyboard overload that takes a view.
     */
    override fun hideKeyboard() {
        hideKeyboard(valueEditText)
    }
}
