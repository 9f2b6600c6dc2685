/*
 * Shows an award amount editor above a list of payment options for the active order, and stores
 * the amount in a Requirement value that the getters read back. Construction inflates the layout
 * and loads the requirement for the order's crew type. It also wires a text watcher that
 * normalises and clamps typed amounts, and hooks the plus and minus buttons to step the value.
 * onAttached rebuilds the option rows from PaymentManager state and re-renders the amount. Option
 * clicks replace selectedPaymentItem, which each rebuild reads to draw icons and checks, and they
 * report to the host through AwardListener.
 */
package com.zenrenix.taxophone.view.view.order_finish;

import appstate.PaymentManager;
import payment.PaymentSettings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.view.BasePaymentView;
import com.zenrenix.taxophone.view.view.PaymentOptionItemView;
import com.zenrenix.taxophone.view.view.special_transport_attrs.AccelerationAttrNumber;

import androidx.appcompat.content.res.AppCompatResources;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chat.RequirementsAdapter2;

import app.client.ClientInfoRepository;

import app.log.AppLogger;

import crewtypes.CrewTypeManager;

import requirements.RequirementsRepository;

import app.order.OrderController;

import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;
import app.util3.StringUtils;
import app.util3.SystemUtils;

/**
 * The amount is held in the requirement field, not in the text field: each edit is parsed and
 * written back into the requirement value, and the getters read from there.
 */
public class AwardView extends BasePaymentView {

    // Уникальный маркер для выбора "добавить новую карту"
    private static final String ADD_CARD_TAG = "add_card";
    /**
     * Selection id for the Google Pay row; updateGooglePayOption and onGooglePayClicked compare
     * selectedPaymentItem against it.
     */
    private static final String GOOGLE_PAY_TAG = "google_pay";

    /**
     * Amount editor; its inner EditText carries the watcher, and its value_minus and value_plus
     * children become the step buttons.
     */
    private AccelerationAttrNumber amountView;
    /**
     * Holds every payment option row; rebuildPaymentOptions clears and refills it, so rows added
     * by other methods disappear on the next rebuild.
     */
    private LinearLayout cardsContainer;
    private View minusButton;
    private View plusButton;
    private ImageView transferConfirmedImage;
    private TextView transferConfirmedMessage;
    private NestedScrollView optionsScroller;
    /**
     * Shown and hidden together with loadProgress by setProgressVisible.
     */
    private View whiteFlap;
    private ProgressBar loadProgress;

    private AwardListener listener;
    private Requirement requirement;
    /**
     * Set in the RTL path of onTextChanged just before that path's own setText, so the nested
     * callback fired by setText sees true, clears it and returns.
     */
    private boolean ignoreTextChange;
    /**
     * Kept in a field so the watcher can detach itself before rewriting the text and reattach
     * afterwards, which stops setText from re-entering the callbacks.
     */
    private TextWatcher amountWatcher;

    // Регулярки для чистки текста суммы
    private final Pattern zeroPattern = Pattern.compile("^0{2,}$");
    /**
     * Captures the tail after leading zeros when that tail has only the digits 1-9: "007" gives
     * "7", while "0105" does not match because its tail holds a zero.
     */
    private final Pattern leadingZerosPattern = Pattern.compile("^0+([1-9]+)$");
    /**
     * Pulls the precision digits out of a printf-style float format, so "%.2f" gives "2";
     * getMaxDecimals uses it.
     */
    private final Pattern maxDecimalsPattern = Pattern.compile("^%.(\\d+)f.*");
    /**
     * Matches text that ends in a second dot and captures what comes before it: "1.5." gives
     * "1.5", which drops a trailing extra separator.
     */
    private final Pattern decimalPattern = Pattern.compile("^(.+?\\..+)\\.");

    /**
     * Read once at construction; the watcher and the step rendering use it to swap between the
     * locale separator and the dot that Double.parseDouble needs.
     */
    private final String decimalSeparator = NumberUtils.getDecimalSeparator();
    /**
     * Used by updateAmountText: integerFormat for whole values, decimalFormat through
     * NumberFormatter for values with a fraction.
     */
    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();

    /**
     * Stored-card rows only, refilled by addStoredCardOptions; applyCardIcon uses its emptiness as
     * a guard.
     */
    private final ArrayList<PaymentOptionItemView> cardOptions = new ArrayList<>();
    /**
     * One placeholder row reused by showCardsUpdating. It is created in a field initializer, which
     * runs after the superclass constructor, so getContext() is already set.
     */
    private final PaymentOptionItemView updatingOption = new PaymentOptionItemView(getContext());

    /**
     * When false, clicks on stored cards, Google Pay, add card and the step buttons change
     * nothing. SberPay, SBP and add-card clicks still set PaymentManager flags, and SberPay and
     * SBP clicks still change option states.
     */
    private boolean listElementsClickable = true;
    /**
     * An empty id means nothing is chosen yet. The id can also be a stored card id,
     * GOOGLE_PAY_TAG, ADD_CARD_TAG or "update". Empty and "update" let the next rendered Google
     * Pay or stored-card row claim the selection.
     */
    private PaymentSelection selectedPaymentItem = new PaymentSelection("");
    /**
     * These four rows stay null until their add method builds them, and each update method returns
     * early while its row is null.
     */
    private PaymentOptionItemView addCardOption;
    private PaymentOptionItemView googlePayOption;
    private PaymentOptionItemView sberPayOption;
    private PaymentOptionItemView sbpOption;

    /**
     * Host callbacks. showError receives the card-limit message, and setActionButtonEnabled
     * follows isAmountValid after amount edits and on attach. setSelectedCard(null) is sent when
     * the add-card path is chosen or the start listener runs.
     */
    public interface AwardListener {
        /**
         * Показать одну из ошибок (см. R.string)
         */
        void showError(int resId);

        void setActionButtonEnabled(boolean isActive);

        void setSelectedCard(String cardId);
    }

    /**
     * The chosen payment option: cardId is the option id and sberPay marks a stored SberPay card.
     * The id is final, so changing the choice means building a new instance.
     */
    public static class PaymentSelection {

        private final String cardId;
        private boolean sberPay;

        public String getCardId() {
            return cardId;
        }

        public boolean isSberPay() {
            return sberPay;
        }

        public void setSberPay(boolean sberPay) {
            this.sberPay = sberPay;
        }

        public PaymentSelection(String cardId) {
            this.cardId = cardId;
        }
    }

    /**
     * Inflation and all wiring happen here, so the requirement is looked up once, for whichever
     * order is active at construction time.
     */
    public AwardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    /**
     * Same source as getTipsValue, but a negative stored value reads as 0; with no requirement or
     * value the result is 0.
     */
    public double getAwardAmount() {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                return Math.max(value.getDecimalValue(), 0);
            }
        }

        return 0;
    }

    /**
     * The returned listener is handed to the card dialogs; when it runs, it switches the SberPay
     * and add-card rows back to active.
     */
    public PropertyAnimator.EndListener getEndListener() {
        return this::onEndAnimationFinished;
    }

    @Override
    protected ClientInfo getSelectedClientInfo() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            int clientId = order.getClientId();
            if (clientId > 0) {
                List<ClientInfo> clientInfos = ClientInfoRepository.getInstance().getClientList();
                if (clientInfos != null && !clientInfos.isEmpty()) {
                    for (ClientInfo client : clientInfos) {
                        if (client != null && client.getId() == clientId) {
                            return client;
                        }
                    }
                }
            }
        }
        return ClientInfoRepository.getInstance().getCurrentClient();
    }

    public PaymentSelection getSelectedPaymentItem() {
        return selectedPaymentItem;
    }

    /**
     * When run, the returned listener clears the host's selected card through
     * setSelectedCard(null).
     */
    public PropertyAnimator.EndListener getStartListener() {
        return this::onStartAnimationFinished;
    }

    public Requirement getTips() {
        return requirement;
    }

    /**
     * Returns the raw stored value, negatives included, and 0 when there is no requirement or
     * value.
     */
    public double getTipsValue() {
        if (requirement != null) {
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                return value.getDecimalValue();
            }
        }

        return 0;
    }

    /**
     * Reverses showSuccess: brings back the editor and the option list and hides the confirmation
     * image and message.
     */
    public void hideSuccess() {
        amountView.setVisibility(View.VISIBLE);
        optionsScroller.setVisibility(View.VISIBLE);
        cardsContainer.setVisibility(View.VISIBLE);
        transferConfirmedImage.setVisibility(View.GONE);
        transferConfirmedMessage.setVisibility(View.GONE);
    }

    /**
     * Only zeroes the stored value; the text field keeps its content until
     * refreshAmountFromRequirement or an edit rewrites it.
     */
    public void resetAmount() {
        if (requirement != null && requirement.getValue() != null) {
            requirement.getValue().setCurrentValue(0.0);
        }
    }

    /**
     * Прокрутка списка с опциями платежа в нижнюю часть
     */
    public void scheduleScrollDown() {
        // Runs scrollOptionsDown 500 ms later through the scroller's message queue instead of
        // scrolling at once.
        optionsScroller.postDelayed(this::scrollOptionsDown, 500);
    }

    @Override
    public void onAttached() {
        amountView.refresh();
        rebuildPaymentOptions();

        // Only a shown view drives the host's action button.
        if (listener != null && isShown()) {
            listener.setActionButtonEnabled(isAmountValid());
        }

        refreshAmountFromRequirement();
    }

    public void setListElementsClickable(boolean clickable) {
        listElementsClickable = clickable;
    }

    public void setListener(AwardListener listener) {
        this.listener = listener;
    }

    /**
     * Показать подтверждение перевода
     */
    public void showSuccess() {
        amountView.setVisibility(View.GONE);
        optionsScroller.setVisibility(View.GONE);
        cardsContainer.setVisibility(View.GONE);
        transferConfirmedImage.setVisibility(View.VISIBLE);
        transferConfirmedMessage.setVisibility(View.VISIBLE);

        // Only an animated drawable is started; a static image is just made visible.
        if (transferConfirmedImage.getDrawable() instanceof Animatable) {
            ((Animatable) transferConfirmedImage.getDrawable()).start();
        }
    }

    /**
     * Показать анимацию "Обновление карт"
     */
    public void showCardsUpdating() {
        // "update" marks a pending refresh. updateGooglePayOption and applyCardIcon treat it like
        // an empty id, so the next rebuild picks a default selection again.
        selectedPaymentItem = new PaymentSelection("update");
        Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(),
                R.drawable.ic_bank_card, R.color.icon_disabled_color);
        updatingOption.setPaymentIcon(iconDrawable, false, false);
        updatingOption.setTitle(R.string.select_payment_options_updating_cards);
        updatingOption.setActiveTitle(false);
        updatingOption.setCardProgress(true);
        updatingOption.setRemoveCardImageVisibility(false);
        updatingOption.setVisibility(View.VISIBLE);
        // A view can have only one parent, so the shared row is added only if absent;
        // rebuildPaymentOptions removes it again along with the other rows.
        if (cardsContainer.indexOfChild(updatingOption) == -1) {
            cardsContainer.addView(updatingOption);
        }
    }

    /**
     * Показать полосу прогресса
     */
    public void setProgressVisible(boolean visible) {
        loadProgress.setVisibility(visible ? VISIBLE : GONE);
        whiteFlap.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Обновить состояние флага опции "ДОБАВИТЬ НОВУЮ КАРТУ"
     */
    public void updateAddCardOption(boolean isActive) {
        // Does nothing before addAddCardOption has built the row.
        if (addCardOption == null) {
            return;
        }

        if (isActive) {
            addCardOption.setTitle(R.string.select_payment_options_add_card);
            addCardOption.setPaymentIcon(BitmapUtils.createAccentDrawable(getContext(),
                    R.drawable.ic_add_card), false, false);
            addCardOption.setActiveTitle(true);
            addCardOption.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(),
                    R.drawable.ic_add_bank_card));
            addCardOption.setClickable(true);
        } else {
            Drawable iconDrawable = BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color);
            addCardOption.setPaymentIcon(iconDrawable, false, false);
            addCardOption.setActiveTitle(false);
            Drawable checkIcon = BitmapUtils.tintDrawableWithColor(getContext(),
                    R.drawable.ic_add_bank_card, R.color.footer_button_view_disabled_color);
            addCardOption.setCheckIcon(checkIcon);
            addCardOption.setClickable(false);
        }
    }

    private boolean canAddMoreCards() {
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // A card limit of 0 means no limit. With a limit of 3 and 3 stored cards the result is
        // false; with a limit of 0 it is true whenever card payment is available.
        return isCardPaymentAvailable() && (paymentManager.getCardLimit() == 0
                || paymentManager.getCardCount() < paymentManager.getCardLimit());
    }

    private boolean isCardPaymentAvailable() {
        // Card rows need a payment system and must not be blocked by the cash-denied flag.
        return PaymentManager.getInstance().hasPaymentSystem() && !PaymentManager.getInstance().isCashDenied();
    }

    private boolean isGooglePayAvailable() {
        return PaymentManager.getInstance().isGpayEnabled();
    }

    private void addSberPayOption() {
        // When isFamilyAccountOrDefault(false) is true, no SberPay row is built and the field is
        // reset, so later updateSberPayOption calls return early.
        if (isFamilyAccountOrDefault(false)) {
            this.sberPayOption = null;
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // No row is built when cards are not allowed, a SberPay card is already stored, the
        // account type is not allowed or the card agreement check fails; the field keeps its
        // previous value in that case.
        if (!paymentManager.isCardAllowed() || paymentManager.hasSberPayCard() ||
                !isAllowedAccountType() || !checkCardAgreement()) {
            return;
        }
        this.sberPayOption = new PaymentOptionItemView(getContext());
        // The row is styled as active before it joins the container.
        updateSberPayOption(true);
        updateSbpOption(true);
        sberPayOption.setClickListener(v -> onSberPayClicked(paymentManager, v));
        sberPayOption.setRemoveCardImageVisibility(false);
        sberPayOption.setRippleBackground();
        cardsContainer.addView(sberPayOption);
    }

    private void addSbpOption() {
        if (isFamilyAccountOrDefault(false)) {
            this.sbpOption = null;
            return;
        }
        final PaymentManager paymentManager = PaymentManager.getInstance();
        // No row is built when SBP is disabled, an SBP card is already stored or the account type
        // is not allowed.
        if (!paymentManager.isSbpEnabled() || paymentManager.hasSbpCard() ||
                !isAllowedAccountType()) {
            return;
        }
        this.sbpOption = new PaymentOptionItemView(getContext());
        updateSbpOption(true);
        sbpOption.setClickListener(v -> onSbpClicked(paymentManager, v));
        sbpOption.setRemoveCardImageVisibility(false);
        sbpOption.setRippleBackground();
        cardsContainer.addView(sbpOption);
    }

    /**
     * Builds one stored-card row. Its title is set here and set again by applyCardIcon, which adds
     * the SBP wording for SBP cards.
     */
    private void addStoredCardOption(CardForStorage card, String paymentKeyFour,
                                     boolean isSberPayCard) {
        final PaymentOptionItemView view = new PaymentOptionItemView(getContext());
        view.setClickListener(v -> onStoredCardClicked(card, isSberPayCard, v));
        view.setTitle(card.getNumber());
        // Commission text is shown only when it is non-empty and not "0", and it is inserted into
        // the commission string resource.
        if (!TextUtils.isEmpty(paymentKeyFour) && !paymentKeyFour.equals("0")) {
            view.setComment(String.format(
                    getContext().getString(R.string.select_payment_options_card_commission),
                    paymentKeyFour));
        }
        view.setRemoveCardImageVisibility(false);
        // The view goes into cardOptions before applyCardIcon runs, so that method's empty-list
        // guard passes.
        cardOptions.add(view);
        cardsContainer.addView(view);
        applyCardIcon(view, card);
    }

    private void addAddCardOption() {
        this.addCardOption = new PaymentOptionItemView(getContext());
        addCardOption.setClickListener(this::onAddCardClicked);
        addCardOption.setRemoveCardImageVisibility(false);
        addCardOption.setRippleBackground();
        cardsContainer.addView(addCardOption);
        // The row starts active; SberPay and SBP clicks switch it to inactive and non-clickable
        // until the end listener restores it.
        updateAddCardOption(true);
    }

    private void addGooglePayOption() {
        this.googlePayOption = new PaymentOptionItemView(getContext());
        googlePayOption.setTitle("Google Pay");
        googlePayOption.setRemoveCardImageVisibility(false);
        googlePayOption.setClickListener(this::onGooglePayClicked);
        // rebuildPaymentOptions adds this row first, so this call gets the first chance to claim
        // an empty or "update" selection for Google Pay.
        updateGooglePayOption();
        cardsContainer.addView(googlePayOption);
    }

    private void addStoredCardOptions() {
        // Cleared even when no cards come back, so views from an earlier rebuild are not kept.
        cardOptions.clear();
        final PaymentManager paymentManager = PaymentManager.getInstance();
        final List<CardForStorage> cards = paymentManager.getCards();
        if (cards == null || cards.isEmpty()) {
            return;
        }
        for (CardForStorage card : cards) {
            // The same commission text is applied to every card.
            addStoredCardOption(card, PaymentSettings.getCommissionText(), card.isSberPayCard());
        }
    }

    /**
     * Row order is Google Pay, SberPay, SBP, stored cards, add card. Card rows appear only when
     * card payment is available. Each call throws away the old rows, and that is how a selection
     * change gets repainted.
     */
    private void rebuildPaymentOptions() {
        cardsContainer.removeAllViews();

        if (isGooglePayAvailable()) {
            addGooglePayOption();
        }

        if (isCardPaymentAvailable()) {
            addSberPayOption();
            addSbpOption();
            addStoredCardOptions();
            addAddCardOption();
        }

        cardsContainer.setVisibility(View.VISIBLE);
    }

    private void applyCardIcon(PaymentOptionItemView itemView, CardForStorage cardForStorage) {
        if (cardOptions.isEmpty()) {
            return;
        }
        // Default selection: when Google Pay has not claimed it first, the first stored card in
        // list order becomes selected, together with its SberPay mark.
        if (selectedPaymentItem.getCardId().equals("") || selectedPaymentItem.getCardId().equals("update")) {
            selectedPaymentItem = new PaymentSelection(cardForStorage.getCardId());
            selectedPaymentItem.setSberPay(cardForStorage.isSberPayCard());
        }

        final boolean isSelected = selectedPaymentItem.getCardId().equals(cardForStorage.getCardId());
        final Drawable paymentIcon;
        // Brands are checked in the order Visa, MasterCard, SberPay, SBP, and a card matching none
        // gets the generic icon. Branded icons keep their own colours when selected, while the
        // generic icon gets the accent tint.
        if (cardForStorage.isBrandVisa()) {
            final int iconId = R.drawable.ic_visa;
            if (!isSelected) {
                paymentIcon = BitmapUtils.getTintedDrawable(getContext(), iconId, R.color.icon_disabled_color);
            } else {
                paymentIcon = ContextCompat.getDrawable(getContext(), iconId);
            }
        } else if (cardForStorage.isBrandMasterCard()) {
            final int iconId = R.drawable.ic_mastercard;
            if (!isSelected) {
                paymentIcon = BitmapUtils.getTintedDrawable(getContext(), iconId, R.color.icon_disabled_color);
            } else {
                paymentIcon = ContextCompat.getDrawable(getContext(), iconId);
            }
        } else if (cardForStorage.isSberPayCard()) {
            final int iconId = R.drawable.ic_sberpay_logo_04;
            if (!isSelected) {
                paymentIcon = BitmapUtils.getTintedDrawable(getContext(), iconId, R.color.icon_disabled_color);
            } else {
                paymentIcon = ContextCompat.getDrawable(getContext(), iconId);
            }
        } else if (cardForStorage.isSbp()) {
            final int iconId = R.drawable.ic_sbp;
            if (!isSelected) {
                paymentIcon = BitmapUtils.getTintedDrawable(getContext(), iconId, R.color.icon_disabled_color);
            } else {
                paymentIcon = ContextCompat.getDrawable(getContext(), iconId);
            }
        } else {
            final int iconId = R.drawable.ic_bank_card;
            if (isSelected) {
                paymentIcon = BitmapUtils.createAccentDrawable(getContext(), iconId);
            } else {
                paymentIcon = BitmapUtils.getTintedDrawable(getContext(), iconId, R.color.icon_disabled_color);
            }
        }

        itemView.setPaymentIcon(paymentIcon, false, false);
        // SBP rows show the number inside the SBP title string, trimmed; other rows show the plain
        // number.
        itemView.setTitle(cardForStorage.isSbp() ? String.format(getContext().getString(R.string.sbp_payment_option_title), cardForStorage.getNumber()).trim() : cardForStorage.getNumber());

        final Drawable checkIcon;
        if (isSelected) {
            checkIcon = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active);
        } else {
            checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }

        itemView.setCheckIcon(checkIcon);

        // Unselected rows are dimmed to 35% opacity, and selected rows are fully opaque.
        final float alpha = isSelected ? 1f : 0.35f;
        itemView.setAlpha(alpha);
    }

    private void updateGooglePayOption() {
        if (googlePayOption == null) {
            return;
        }

        // Claims an empty or "update" selection for Google Pay.
        if (selectedPaymentItem.getCardId().equals("") || selectedPaymentItem.getCardId().equals("update")) {
            selectedPaymentItem = new PaymentSelection(GOOGLE_PAY_TAG);
        }

        final boolean isActive = selectedPaymentItem.getCardId().equals(GOOGLE_PAY_TAG);
        googlePayOption.setActiveTitle(isActive);

        final Drawable checkIcon;
        if (isActive) {
            checkIcon = BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active);
        } else {
            checkIcon = ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty);
        }

        googlePayOption.setCheckIcon(checkIcon);

        // When inactive, the mark is recoloured to the disabled colour through recolorResource,
        // with white as its extra colour argument.
        final Drawable paymentIcon = isActive ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray) : BitmapUtils.recolorResource(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF"));
        googlePayOption.setPaymentIcon(paymentIcon, true, false);

        float alpha = isActive ? 1f : 0.35f;
        googlePayOption.setAlpha(alpha);
    }

    /**
     * Always resets the title. Active means full-alpha logo, accent add icon and clickable;
     * inactive means a dimmed logo, disabled-tinted icon and not clickable.
     */
    private void updateSberPayOption(boolean isActive) {
        if (sberPayOption == null) {
            return;
        }

        sberPayOption.setTitle(R.string.add_sber_pay);
        final Drawable iconDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
        if (isActive) {
            if (iconDrawable != null) {
                // mutate gives this row its own drawable state, so setting the alpha does not
                // change other drawables loaded from the same resource.
                Drawable iconDrawableCopy = iconDrawable.mutate();
                iconDrawableCopy.setAlpha(255);
                sberPayOption.setPaymentIcon(iconDrawableCopy, true, true);
            }
            sberPayOption.setActiveTitle(true);
            sberPayOption.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(),
                    R.drawable.ic_add_bank_card));
            sberPayOption.setClickable(true);
        } else {
            if (iconDrawable != null) {
                Drawable iconDrawableCopy = iconDrawable.mutate();
                // 75 out of 255 dims the logo for the inactive state.
                iconDrawableCopy.setAlpha(75);
                sberPayOption.setPaymentIcon(iconDrawableCopy, true, true);
            }
            sberPayOption.setActiveTitle(false);
            Drawable checkIcon = BitmapUtils.tintDrawableWithColor(getContext(),
                    R.drawable.ic_sberpay_logo_04, R.color.footer_button_view_disabled_color);
            sberPayOption.setCheckIcon(checkIcon);
            sberPayOption.setClickable(false);
        }
    }

    /**
     * Mirrors updateSberPayOption for the SBP row, with the SBP logo and title.
     */
    private void updateSbpOption(boolean isActive) {
        if (sbpOption == null) {
            return;
        }

        sbpOption.setTitle(R.string.add_sbp_pay);
        final Drawable iconDrawable = AppCompatResources.getDrawable(getContext(), R.drawable.ic_sbp);
        if (isActive) {
            if (iconDrawable != null) {
                Drawable iconDrawableCopy = iconDrawable.mutate();
                iconDrawableCopy.setAlpha(255);
                sbpOption.setPaymentIcon(iconDrawableCopy, true, true);
            }
            sbpOption.setActiveTitle(true);
            sbpOption.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(),
                    R.drawable.ic_add_bank_card));
            sbpOption.setClickable(true);
        } else {
            if (iconDrawable != null) {
                Drawable iconDrawableCopy = iconDrawable.mutate();
                iconDrawableCopy.setAlpha(75);
                sbpOption.setPaymentIcon(iconDrawableCopy, true, true);
            }
            sbpOption.setActiveTitle(false);
            Drawable checkIcon = BitmapUtils.tintDrawableWithColor(getContext(),
                    R.drawable.ic_sbp, R.color.footer_button_view_disabled_color);
            sbpOption.setCheckIcon(checkIcon);
            sbpOption.setClickable(false);
        }
    }

    /**
     * Leaves the button without a listener if any argument is null or the requirement has no
     * value, so with no active order the plus and minus buttons do nothing.
     */
    private void setupStepButton(
            final View stepButton,
            final EditText targetView,
            final RequirementsAdapter2.Step step,
            final Requirement requirement,
            final String decimalSeparator) {
        if (stepButton == null || targetView == null || step == null || requirement == null || requirement.getValue() == null) {
            return;
        }
        stepButton.setOnClickListener(v -> onStepClicked(requirement, step, targetView, decimalSeparator, v));
    }

    private void setupAmountInput() {
        // Sets the editor's label, then attaches one watcher that handles zero cleanup in
        // onTextChanged and parsing, clamping and storing in afterTextChanged.
        amountView.setAttrName(getResources().getString(R.string.award_amount_hint));

        amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                // nop
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                // In RTL layouts the text is first rewritten into the form
                // NumberUtils.westernToArabic returns; the zero checks below still test the text
                // captured before that rewrite.
                final String text = s.toString();
                if (SystemUtils.isLayoutRtl()) {
                    if (ignoreTextChange) {
                        ignoreTextChange = false;
                        return;
                    }
                    ignoreTextChange = true;
                    final String newText = NumberUtils.westernToArabic(text);
                    amountView.getEditText().setText(newText);
                }
                final Matcher matcherZero = zeroPattern.matcher(text);
                final Matcher matcherLeadingZeros = leadingZerosPattern.matcher(text);
                if (matcherZero.matches()) {
                    // Each rewrite detaches the watcher first so setText does not call back in;
                    // the watcher is reattached after the branches.
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    amountView.getEditText().setText("0");
                } else if (matcherLeadingZeros.matches() && matcherLeadingZeros.groupCount() == 1) {
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    final String newText = matcherLeadingZeros.group(1);
                    amountView.getEditText().setText(newText);
                } else {
                    // Any other text is left as typed and the watcher stays attached.
                    return;
                }

                amountView.getEditText().addTextChangedListener(amountWatcher);
                // Moves the cursor to the end after a rewrite.
                amountView.getEditText().setSelection(amountView.getEditText().length());
            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Empty text is replaced with "0" while the watcher is still attached, so this
                // callback runs again on "0", then the outer call goes on to the cursor and parse
                // steps.
                if (s.toString().isEmpty()) {
                    amountView.getEditText().setText("0");
                } else {
                    // Bounds of 0 or below are ignored: the minimum falls back to 0 and the
                    // maximum to Integer.MAX_VALUE.
                    double minCheck = 0;
                    if (requirement != null && requirement.getValue() != null && requirement.getValue().getTypeNumMinValue() > 0) {
                        minCheck = requirement.getValue().getTypeNumMinValue();
                    }
                    double maxCheck = Integer.MAX_VALUE;
                    if (requirement != null && requirement.getValue() != null && requirement.getValue().getTypeNumMaxValue() > 0) {
                        maxCheck = requirement.getValue().getTypeNumMaxValue();
                    }
                    final double maxDecimals = getMaxDecimals();
                    // Detached for all rewrites in this branch and reattached after the decimal
                    // and integer paths.
                    amountView.getEditText().removeTextChangedListener(amountWatcher);
                    String amount = s.toString();
                    if (SystemUtils.isLayoutLtr()) {
                        if (!decimalSeparator.equals(".")) {
                            // With a comma separator, "12,5" becomes "12.5" for parsing and turns
                            // back into "12,5" when written to the field.
                            amount = amount.replace(decimalSeparator, ".");
                        }
                    } else {
                        if (!decimalSeparator.equals(".")) {
                            // In RTL with a non-dot separator, every Unicode non-digit character
                            // becomes a dot.
                            amount = amount.replaceAll("(?U)[\\D]", ".");
                        }
                    }
                    if (SystemUtils.isLayoutRtl()) {
                        if (amount.startsWith("\u0660")) {
                            amount = amount.replace("\u0660", "");
                        }
                    }
                    if (amount.contains(".")) {
                        try {
                            // A doubled dot left by the replacements collapses to one.
                            if (amount.contains("..")) {
                                amount = amount.replace("..", ".");
                            }
                            if (maxDecimals == 0) {
                                // With no decimals allowed, a trailing dot is dropped: "12."
                                // becomes "12".
                                if (amount.endsWith(".")) {
                                    amount = amount.substring(0, amount.length() - 1);
                                }
                            }
                            if (maxDecimals > 0) {
                                final String curDecCountStr = amount.substring(amount.indexOf(".") + 1);
                                final double curDecCount = curDecCountStr.length();
                                // When the fraction is longer than allowed, one character is cut
                                // from the end: with 2 decimals, "3.456" becomes "3.45".
                                if (curDecCount >= maxDecimals + 1) {
                                    amount = amount.substring(0, amount.length() - 1);
                                }
                            }
                            final Matcher decimalMatcher = decimalPattern.matcher(amount);
                            if (decimalMatcher.matches() && decimalMatcher.groupCount() == 1) {
                                amount = decimalMatcher.group(1);
                            }
                            // RTL digits are converted back to western digits only for parsing;
                            // the amount string keeps its displayed form.
                            double targetD = Double.parseDouble(SystemUtils.isLayoutLtr()
                                    ? (amount != null ? amount : "")
                                    : NumberUtils.arabicToWestern(amount));
                            // Rounded to two places for the range checks; the text written back
                            // comes from the string, not from this number.
                            targetD = NumberUtils.roundTo(targetD, 2);
                            if (SystemUtils.isLayoutRtl()) {
                                amount = NumberUtils.westernToArabic(amount);
                            }

                            // Out-of-range values are replaced by the bound in the currency
                            // format: with a maximum of 5000, typing 6000 shows 5000.
                            if (targetD < minCheck) {
                                amountView.getEditText().setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), minCheck));
                            } else if (targetD > maxCheck) {
                                amountView.getEditText().setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), maxCheck));
                            } else if (!decimalSeparator.equals(".") && amount != null) {
                                String amountTxt = amount.replaceAll("\\.", decimalSeparator);
                                amountView.getEditText().setText(amountTxt);
                            } else {
                                amountView.getEditText().setText(amount);
                            }
                        } catch (NumberFormatException | NullPointerException pEx) {
                            amountView.getEditText().setText("");
                        }
                    } else {
                        // NO DECIMAL
                        if (amount.isEmpty()) {
                            amount = "0";
                            if (SystemUtils.isLayoutRtl()) {
                                amount = NumberUtils.westernToArabic(amount);
                            }
                        }
                        try {
                            // Whitespace is stripped before parsing, so "1 000" gives 1000; text
                            // beyond the int range throws NumberFormatException, which clears the
                            // field and is logged.
                            int target = Integer.parseInt(amount.replaceAll("\\s", ""));

                            if (Double.valueOf(target) < minCheck) {
                                amountView.getEditText().setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), minCheck));
                            } else if (Double.valueOf(target) > maxCheck) {
                                amountView.getEditText().setText(String.format(PaymentManager.getInstance().getCurrencyFormat(), maxCheck));
                            } else if (SystemUtils.isLayoutLtr()) {
                                amountView.getEditText().setText(String.valueOf(target));
                            } else {
                                amountView.getEditText().setText(NumberUtils.westernToArabic(amount));
                            }
                        } catch (NumberFormatException | NullPointerException pEx) {
                            amountView.getEditText().setText("");
                            AppLogger.getInstance().logException(pEx);
                        }
                    }
                    amountView.getEditText().addTextChangedListener(amountWatcher);
                }

                // Puts the cursor at the end of whatever text the steps above left.
                if (amountView.getEditText().getText() != null && !amountView.getEditText().getText().toString().isEmpty()) {
                    amountView.getEditText().setSelection(amountView.getEditText().getText().length());
                }

                // The final parse reads the text as now shown, so clamped and normalised values
                // are what reach the requirement. An empty field stores 0, and a parse failure is
                // logged and leaves the stored value unchanged.
                double doubleResult = 0;
                try {

                    String sumStr = amountView.getEditText().getText().toString();

                    if (!sumStr.isEmpty()) {
                        if (SystemUtils.isLayoutLtr()) {
                            // LTR accepts a comma as the decimal mark here.
                            sumStr = sumStr.replace(",", ".");
                            doubleResult = Double.parseDouble(sumStr);
                        } else {
                            sumStr = sumStr.replace("\u066B", ".");
                            sumStr = NumberUtils.arabicToWestern(sumStr);
                            doubleResult = Double.parseDouble(sumStr);
                        }
                    }
                    if (requirement != null && requirement.getValue() != null) {
                        requirement.getValue().setCurrentValue(doubleResult);
                    }
                } catch (NumberFormatException nfEx) {
                    AppLogger.getInstance().logException(nfEx);
                }

                // The button check runs after the value is stored, because isAmountValid reads the
                // requirement rather than the text.
                if (listener != null && isShown()) {
                    listener.setActionButtonEnabled(isAmountValid());
                }
            }
        };
        amountView.getEditText().addTextChangedListener(amountWatcher);

        // The success message text is set once here; showSuccess only changes visibility.
        transferConfirmedMessage.setText(R.string.award_success_msg);
    }

    /**
     * Needs the inflated layout; the step buttons are looked up inside the amount editor, not in
     * this view.
     */
    private void findViews() {
        amountView = findViewById(R.id.award_view_award);
        cardsContainer = findViewById(R.id.award_view_cards_container);

        minusButton = amountView.findViewById(R.id.value_minus);
        plusButton = amountView.findViewById(R.id.value_plus);
        transferConfirmedImage = findViewById(R.id.transfer_confirmed_img);
        transferConfirmedMessage = findViewById(R.id.transfer_confirmed_img_msg);
        optionsScroller = findViewById(R.id.payment_options_list_scroller);
        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    /**
     * Order matters: findViews needs the inflated layout, and setupAmountInput needs the found
     * views. loadRequirement must run before the step buttons are wired, because setupStepButton
     * captures the requirement as it is at that moment.
     */
    private void inflateLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_award_view, this, true);
        loadRequirement();
        findViews();
        setupAmountInput();
        setupStepButton(plusButton, amountView.getEditText(), RequirementsAdapter2.Step.ADD, requirement, decimalSeparator);
        setupStepButton(minusButton, amountView.getEditText(), RequirementsAdapter2.Step.SUB, requirement, decimalSeparator);
    }

    private void loadRequirement() {
        // With no active order the requirement stays null, and the getters then return 0.
        final CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order != null) {
            final int crewTypeId = order.getCrewGroupId();
            final CrewType crewType = CrewTypeManager.getInstance().getCrewType(crewTypeId);
            requirement = RequirementsRepository.getInstance().getRequirementForType(crewType);
        }
    }

    /**
     * Valid only with non-empty text, a positive stored value, and either a stored card or the
     * isReadyToPay flag set. With no cards and the flag unset, the result is always false.
     */
    private boolean isAmountValid() {
        // Пустая сумма не позволяет отправить оплату
        if (TextUtils.isEmpty(amountView.getEditText().getText().toString().trim())) {
            return false;
        } else {
            // Without any stored card, the isReadyToPay flag alone decides whether the amount can
            // count as valid.
            final boolean isReadyToPay = PaymentManager.getInstance().isReadyToPay();
            final List<CardForStorage> cards = PaymentManager.getInstance().getCards();
            if (cards == null || cards.isEmpty()) {
                if (!isReadyToPay) {
                    return false;
                }
            }
            return requirement != null && requirement.getValue() != null
                    && requirement.getValue().getDecimalValue() > 0;
        }
    }

    /**
     * Returns 0 when the format is empty, does not match the pattern or its digits fail to parse;
     * expects a non-null format string.
     */
    private double getMaxDecimals() {
        String decimalPart = PaymentManager.getInstance().getFloatFormat();
        double maxDecimals = 0;
        if (!decimalPart.isEmpty()) {
            final Matcher maxDecimalsMatcher = maxDecimalsPattern.matcher(decimalPart);
            if (maxDecimalsMatcher.matches() && maxDecimalsMatcher.groupCount() == 1) {
                decimalPart = maxDecimalsMatcher.group(1);
                if (decimalPart != null && !decimalPart.isEmpty()) {
                    try {
                        maxDecimals = Double.parseDouble(decimalPart);
                    } catch (NumberFormatException pEx) {
                        AppLogger.getInstance().logException(pEx);
                    }
                }
            }
        }
        return maxDecimals;
    }

    /**
     * The row keeps the SberPay mark of its card, and the full rebuild repaints every icon and
     * check for the new selection.
     */
    private void onStoredCardClicked(CardForStorage card, final boolean isSberPayCard, View view) {
        if (listElementsClickable) {
            selectedPaymentItem = new PaymentSelection(card.getCardId());
            selectedPaymentItem.setSberPay(isSberPayCard);
            rebuildPaymentOptions();
        }
    }

    private void onEndAnimationFinished() {
        // Switches the SberPay and add-card rows back to their active look and clickable state.
        updateSberPayOption(true);
        updateAddCardOption(true);
    }

    private void onStartAnimationFinished() {
        if (listener != null) {
            // Clears the host's selected card; this runs whenever the start listener fires, even
            // when no add-card choice was made.
            listener.setSelectedCard(null);
        }
    }

    /**
     * Bank cards are marked not allowed and the Gpay flag is set before the limit check, so they
     * stay set even when the limit is reached.
     */
    private void onSberPayClicked(final PaymentManager paymentManager, View view) {
        paymentManager.setBankCardAllowed(false);
        paymentManager.setGpayFlag(true);
        final int maxCardsTotal = paymentManager.getCardLimit();
        // A limit of 0 means unlimited; at or above a non-zero limit, requestPermission is called
        // with the card-limit message and no option changes.
        if (maxCardsTotal != 0 && paymentManager.getCardCount() >= maxCardsTotal) {
            requestPermission(R.string.activity_add_card_limit);
        } else {
            // SberPay, add-card and SBP rows go inactive while the add flow is under way.
            updateSberPayOption(false);
            updateAddCardOption(false);
            updateSbpOption(false);
            // When push payment is on, one of two dialogs is shown, chosen by isPaymentAgreementRequired.
            // Otherwise the add-card selection path is used directly.
            if (paymentManager.isPushPayment()) {
                updateSberPayOption(false);
                updateAddCardOption(false);
                if (paymentManager.isPaymentAgreementRequired()) {
                    // Both dialogs receive the same start and end listeners: the start one clears
                    // the selected card, and the end one restores the SberPay and add-card rows.
                    final PropertyAnimator.EndListener startListener = getStartListener();
                    final PropertyAnimator.EndListener endListener = getEndListener();
                    showCardAgreementDialog(startListener, endListener);
                } else {
                    final PropertyAnimator.EndListener startListener = getStartListener();
                    final PropertyAnimator.EndListener endListener = getEndListener();
                    showSberConfirmationDialog(startListener, endListener);
                }
            } else {
                paymentManager.setGpayFlag(true);
                updateSberPayOption(false);
                updateAddCardOption(false);
                // Outside push payment, the click only selects the add-card path if list clicks
                // are enabled and another card fits under the limit; otherwise the host shows the
                // limit error.
                if (listElementsClickable) {
                    if (canAddMoreCards()) {
                        selectedPaymentItem = new PaymentSelection(ADD_CARD_TAG);
                        if (listener != null) {
                            listener.setSelectedCard(null);
                        }
                    } else {
                        notifyCardLimitReached();
                    }
                }
            }
        }
    }

    /**
     * Unlike SberPay, SBP clears the Gpay flag and marks bank cards allowed before the limit
     * check.
     */
    private void onSbpClicked(final PaymentManager paymentManager, View view) {
        paymentManager.setGpayFlag(false);
        paymentManager.setBankCardAllowed(true);

        final int maxCardsTotal = paymentManager.getCardLimit();
        if (maxCardsTotal != 0 && paymentManager.getCardCount() >= maxCardsTotal) {
            requestPermission(R.string.activity_add_card_limit);
        } else {
            // Only the SBP and add-card rows are switched inactive here.
            updateSbpOption(false);
            updateAddCardOption(false);
            if (listElementsClickable) {
                if (canAddMoreCards()) {
                    selectedPaymentItem = new PaymentSelection(ADD_CARD_TAG);
                    if (listener != null) {
                        listener.setSelectedCard(null);
                    }
                } else {
                    notifyCardLimitReached();
                }
            }
        }
    }

    /**
     * Steps the stored value by the requirement's increment and clamps it. Example: with a maximum
     * of 100 and an increment of 10, ADD from 95 gives 105, so the value becomes 100. SUB never
     * goes below 0 before the minimum check.
     */
    private void onStepClicked(Requirement requirement, RequirementsAdapter2.Step step, EditText targetView, String decimalSeparator, View v) {
        if (listElementsClickable) {
            if (requirement.getValue().isDecimalValue()) {

                final double currVal = requirement.getValue().getDecimalValue();
                final double maxValue = requirement.getValue().getTypeNumMaxValue();
                final double minValue = requirement.getValue().getTypeNumMinValue();
                final double incrementNum = requirement.getValue().getTypeNumIncrement();
                // The new value is computed as a float and floored at 0, so SUB from 3 with an
                // increment of 5 gives 0, which is then held to the minimum if the minimum is
                // higher.
                final float newVal = Math.max(0,
                        (float) (step == RequirementsAdapter2.Step.ADD ? currVal + incrementNum : currVal - incrementNum));
                if (newVal > maxValue || newVal < minValue) {
                    // Out of range, ADD snaps to the maximum and SUB snaps to the minimum.
                    requirement
                            .getValue()
                            .setCurrentValue(step == RequirementsAdapter2.Step.ADD ? maxValue : minValue);
                } else {
                    requirement
                            .getValue()
                            .setCurrentValue(newVal);
                }

                // Setting the text fires the amount watcher, which parses and stores the displayed
                // value again.
                updateAmountText(targetView, requirement);
            } else {
                // Integer requirements cast the bounds and increment to long, dropping any
                // fraction: an increment of 2.5 steps by 2.
                final long currVal = requirement.getValue().getNumberValue();
                final long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                final long minValue = (long) requirement.getValue().getTypeNumMinValue();
                final long incrementNum = (long) requirement.getValue().getTypeNumIncrement();
                final long newVal = Math.max(0, (step == RequirementsAdapter2.Step.ADD ? currVal + incrementNum : currVal - incrementNum));
                if (newVal > maxValue || newVal < minValue) {
                    requirement
                            .getValue()
                            .setCurrentValue(step == RequirementsAdapter2.Step.ADD ? maxValue : minValue);
                } else {
                    requirement
                            .getValue()
                            .setCurrentValue(newVal);
                }
                // Integer values are shown through showRequirementText, decimal values through
                // updateAmountText.
                showRequirementText(requirement, targetView, decimalSeparator);
            }
        }
    }

    private void scrollOptionsDown() {
        // Scrolls to the bottom of the option list.
        optionsScroller.fullScroll(FOCUS_DOWN);
    }

    private void onAddCardClicked(View view) {
        // The Gpay flag is cleared even when list clicks are disabled.
        PaymentManager.getInstance().setGpayFlag(false);
        if (listElementsClickable) {
            // Unlike Google Pay and stored-card clicks, this changes the selection without
            // rebuilding the rows.
            if (canAddMoreCards()) {
                selectedPaymentItem = new PaymentSelection(ADD_CARD_TAG);
                if (listener != null) {
                    listener.setSelectedCard(null);
                }
            } else {
                notifyCardLimitReached();
            }
        }
    }

    private void onGooglePayClicked(View view) {
        if (listElementsClickable) {
            // Rebuilds every row so the Google Pay row shows as active and the card rows are
            // dimmed.
            selectedPaymentItem = new PaymentSelection(GOOGLE_PAY_TAG);
            rebuildPaymentOptions();
        }
    }

    /**
     * Decimal values are written from their float string, with the dot swapped for the locale
     * separator when that separator is not a dot and not already present; integer values are
     * written as plain numbers.
     */
    private void showRequirementText(Requirement requirement, EditText targetView, final String decimalSeparator) {
        final Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        if (value.isDecimalValue()) {
            // The float conversion gives text such as "12.5", which becomes "12,5" with a comma
            // separator.
            String text = String.valueOf((float) value.getDecimalValue());
            if (!TextUtils.isEmpty(text) && !text.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                text = text.replaceAll("[.]", decimalSeparator);
                int targetDecimalSeparatorIndex = text.indexOf(decimalSeparator);
                int targetDecimalNum = text.substring(targetDecimalSeparatorIndex + 1).length();
                int numFracLength = value.getTypeNumFracLen();
                int newDecDiff = 0;
                if (targetDecimalNum < value.getTypeNumFracLen()) {
                    newDecDiff = numFracLength - targetDecimalSeparatorIndex;
                    final String zeros = StringUtils.repeat("0", newDecDiff);
                    text = text + zeros;
                }
            }
            targetView.setText(text);
        } else {
            targetView.setText(String.valueOf(value.getNumberValue()));
        }
    }

    /**
     * Returns early when the field requirement or its value is missing. With the wiring in
     * inflateLayout, the parameter and the field are the same object.
     */
    private void updateAmountText(final EditText targetView, final Requirement requirement) {
        if (this.requirement == null || this.requirement.getValue() == null) {
            return;
        }

        final Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        String text;

        if (value.isDecimalValue()) {
            if (this.requirement.getValue().isDecimalValue()) {
                final float decimalValue = (float) value.getDecimalValue();
                text = String.valueOf(decimalValue);
                // Values with a fraction go through NumberFormatter with that many decimal places;
                // whole values use integerFormat, so 12.0f is shown from the int 12.
                int decimalPlaces = NumberUtils.countDecimalPlaces(decimalValue);
                if (decimalPlaces > 0) {
                    // Minimum fraction digits are reset to 0 on the shared decimalFormat before
                    // each use.
                    decimalFormat.setMinimumFractionDigits(0);
                    final NumberFormatter formatter =
                            new NumberFormatter(decimalFormat, decimalPlaces);
                    text = formatter.formatKeepingScale(text, decimalValue);
                } else {
                    text = integerFormat.format((int) decimalValue);
                }
            } else {
                text = String.valueOf(this.requirement.getValue().getNumberValue());
            }
        } else {
            text = String.valueOf(value.getNumberValue());
        }

        targetView.setText(text);
    }

    private void notifyCardLimitReached() {
        if (listener != null) {
            // Reports the card-limit message to the host; without a listener nothing is shown.
            listener.showError(R.string.activity_add_card_limit);
        }
    }

    /**
     * Shows the stored value in the editor: 150.0 shows "150", 150.5 is written with the currency
     * format, and zero, negative or missing values show "0". Each setText fires the amount
     * watcher.
     */
    private void refreshAmountFromRequirement() {
        double textValue = 0;
        if (requirement != null && requirement.getValue() != null) {
            textValue = requirement.getValue().getDecimalValue();
            if (textValue > 0) {
                final int integerCheck = (int) textValue;
                // The value counts as whole only when it has no fractional part at all after the
                // int cast.
                final double equalityCheck = textValue - integerCheck;
                if (equalityCheck == 0) {
                    amountView
                            .getEditText()
                            .setText(String.format(Locale.US, "%d", integerCheck));
                } else {
                    final String defaultReference = PaymentManager.getInstance().getCurrencyFormat();
                    amountView
                            .getEditText()
                            .setText(String.format(defaultReference, textValue));
                }
            } else {
                amountView
                        .getEditText()
                        .setText("0");
            }
        } else {
            amountView
                    .getEditText()
                    .setText("0");
        }
    }
}
