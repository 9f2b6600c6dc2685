/*
 * Shows the selectable payment methods as rows and turns taps on them into a chosen payment type.
 * onAttached clears the layout and appends every row again in a fixed order. refreshAllItems and
 * bindCardItems then tint each row from isPaymentTypeUsable. A tap goes through
 * onPaymentTypeSelected to a select method that writes the choice. That method calls
 * applyPaymentOption, which repaints the rows and notifies the PaymentListener. onAttachedToWindow
 * starts Rx subscriptions for card processing, delayed card loading and promo codes, and their
 * results rebuild the list; card add and delete show a placeholder row until the card status
 * subject answers.
 */
package com.zenrenix.taxophone.view.view;

import appstate.PaymentManager;
import payment.PaymentSettings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptionsForEdit;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.view.activities.FinishOrderActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.PaymentMenuView;
import com.zenrenix.taxophone.view.view.main_menu.LinkToPaymentOptionView;

import app.promotion.PromotionRepository;
import app.log.AppLogger;
import app.client.ClientInfoRepository;
import app.dialog.CardAgreementDialog;
import app.dialog2.MessageDialog;
import app.order.OrderController;
import app.util3.ArrayUtils;
import app.util3.SystemUtils;
import analytics.AnalyticsTracker;
import address.model.OrderScreen2;
import auth.AuthProvider;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Scrollable list of payment choices (bonus, promo code, balances, cash, QR, wallets, saved cards,
 * add-card entries), rebuilt from scratch on every onAttached(). Which rows appear depends on
 * viewState: ORDER_EDIT reads and writes editPaymentOptions, every other state the shared
 * PaymentManager options.
 */
public class PaymentOptionsListView extends BasePaymentView {

    /**
     * Cards behind the card rows. refreshCards fills this list and cardViews in one loop, so index
     * i of one matches index i of the other, and bindCardItems depends on that pairing.
     */
    private List<CardForStorage> cards = new ArrayList<>();
    private TextView titleView;
    private LinkToPaymentOptionView bonusView;
    private CashlessPaymentOptionView individualBalanceView;
    private CashlessPaymentOptionView entityBalanceView;
    private LinearLayout paymentOptionsLayout;
    private NestedScrollView scroller;
    private PaymentListener listener;
    private String currentPaymentType; // payment type when the view was created, compared in hasPaymentTypeChanged()
    private PaymentOptionItemView cashView;
    private PaymentOptionItemView qrView;
    private LinkToPaymentOptionView referralView;
    /**
     * Holds the card-loading, card-status, add-card and promo subscriptions. onDetachedFromWindow
     * clears it, which disposes them all, so none of their callbacks can rebuild a detached view.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    private ProgressDialog progressDialog;
    /**
     * Card-processing subscription from subscribeToCardSelection. It is kept outside disposables
     * and is released only through unsubscribeBalance on detach.
     */
    private Disposable balanceDisposable;
    /**
     * Latest card-status subscription. Both card-watching methods remove the previous one from
     * disposables first; CompositeDisposable.remove also disposes it, so only the newest watcher
     * stays live.
     */
    private Disposable cardStatusDisposable;
    private Disposable paymentOptionsDisposable;
    private final List<View> cardViews = new ArrayList<>();
    private PaymentOptionItemView addCardView;
    /**
     * Screen this list serves. Callers set it through setViewState before the view is attached,
     * and most row builders, getSelectedClientInfo and the selection methods branch on it.
     */
    private OrderScreen2 viewState = OrderScreen2.MAIN_SCREEN;
    /**
     * Working options for an order being edited. It is used only while viewState is ORDER_EDIT;
     * isOrderEditMode needs both to hold.
     */
    private PaymentOptionsForEdit editPaymentOptions;
    /**
     * Set by onRemoveCardClick before the confirmation dialog opens, because the dialog's yes
     * callback (deleteSelectedCard) takes no argument.
     */
    private CardForStorage cardToDelete;
    /**
     * Progress row shown while a card is added or deleted. removeCardViews drops it together with
     * the card rows.
     */
    private PaymentOptionItemView updatingCardView;
    /**
     * False after each attach, which lets updateBalanceProgress show balance spinners.
     * refreshBalanceProgress or setUserDataLoadComplete sets it once balances are known.
     */
    private boolean userDataLoaded;
    private PaymentOptionItemView familyAccountView;
    private PaymentOptionItemView googlePayView;
    private PaymentOptionItemView sberPayView;
    private PaymentOptionItemView sbpView;
    /**
     * Re-entry guard for refreshCards, so a nested call cannot rebuild the card rows while a
     * rebuild is running.
     */
    private boolean cardsUpdating;

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {

        // attachToRoot is true, so the layout's children become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view, this, true);

        titleView = findViewById(R.id.payments_view_title);
        paymentOptionsLayout = findViewById(R.id.payment_options_list_layout);
        scroller = findViewById(R.id.scroller);

        // Snapshot of the shared payment type at construction. hasPaymentTypeChanged compares the
        // current type against it.
        currentPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();

        AnalyticsTracker.getInstance().logLocationEvent();
        createProgressDialog();
        // Needs scroller, which is assigned above; calling it before findViewById would
        // dereference null.
        observeScroll();
        configureOverScroll();
    }

    /**
     * Both parts are required. Example: viewState ORDER_EDIT with no options set returns false, so
     * onPaymentTypeSelected takes its shared-options branch and isPaymentTypeUsable reads
     * PaymentManager's options.
     */
    private boolean isOrderEditMode() {
        return editPaymentOptions != null && viewState == OrderScreen2.ORDER_EDIT;
    }

    public PaymentOptionsForEdit getPaymentOptions() {
        return editPaymentOptions;
    }

    @Override
    public void onAttached() {
        // Each add method appends to paymentOptionsLayout, so the call order below is the
        // top-to-bottom order of the rows.
        updateTitleView();
        paymentOptionsLayout.removeAllViews();
        addReferralItem();
        addBonusItem();
        addEntityBalanceItem();
        addIndividualBalanceItem();
        addFamilyItem();
        addCashItem();
        addQrItem();
        addGooglePayItem();
        // Card rows are appended here, after Google Pay and before the add-card, SberPay and SBP
        // entries.
        reloadCardsIfNeeded();
        addCardItem();
        addSberPayItem();
        addSbpItem();
        // Runs after every row is built, because the update methods skip rows whose field is null.
        refreshAllItems();
        // Must follow refreshAllItems: updateCashlessOptions sets the balance rows' visibility,
        // and updateBalanceProgress only puts spinners on rows that are VISIBLE.
        updateBalanceProgress();
        notifyMenuLayoutChanged();
        // Reports the scroll state once the list has been filled again.
        onOptionsRebuilt(this);
    }

    private void addReferralItem() {
        // No promo row while an order is edited. Otherwise it appears only on MAIN_SCREEN when
        // promotions can be used and a client exists that is not a family simple user.
        if (isOrderEditMode()) return;

        ClientInfo currentClient = getSelectedClientInfo();

        if (PromotionRepository.getInstance().canUsePromotions() && viewState == OrderScreen2.MAIN_SCREEN && currentClient != null
              && !currentClient.isFamilyAccountForSimpleUser()) {
            referralView = new LinkToPaymentOptionView(getContext());

            updateReferralTitle();

            updateReferralSubtitle();

            referralView.setVisibility(View.VISIBLE);
            referralView.setIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.icon_referral_code, R.color.accent));
            referralView.setIconPadding(R.dimen.smallest_margin);
            referralView.setLinkIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent));
            referralView.setClickListener(this::onCodesClick);
            paymentOptionsLayout.addView(referralView);

            // With bonuses disabled, no bonus row follows, so the referral row takes the bottom
            // margin. Layout params exist only after addView, which is why this runs after the row
            // is added.
            if (!PaymentManager.getInstance().isBonusEnabled()) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) referralView.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
                    referralView.setLayoutParams(layoutParams);
                    requestLayout();
                }
            }
        }
    }

    /**
     * Title priority: an existing referral code wins. Then the selected promo code if promos are
     * allowed. Then the raw referral if referrals are allowed and no partner is linked. Otherwise
     * the default title. Code titles are upper-cased.
     */
    private void updateReferralTitle() {
        if (referralView != null) {
            PromotionRepository promoRepo = PromotionRepository.getInstance();
            if (promoRepo.hasReferralCode()) {
                referralView.setTitle(promoRepo.getReferralRaw().toUpperCase());
            } else {
                if (promoRepo.isPromoAllowed()) {
                    referralView.setTitle(promoRepo.getSelectedPromoCode().toUpperCase());
                } else if (promoRepo.isReferralAllowed() && !promoRepo.isLinkedPartner()) {
                    referralView.setTitle(promoRepo.getReferralRaw().toUpperCase());
                } else {
                    referralView.setTitle(R.string.link_to_payment_option_promo_title);
                }
            }
        }
    }

    private void updateReferralSubtitle() {
        if (referralView != null) {
            PromotionRepository promoRepo = PromotionRepository.getInstance();
            String promoMessage = promoRepo.getPromoMessage();
            // The bold "used" subtitle appears when promos are allowed, or when referrals are
            // allowed with no linked partner and a non-empty promo message. Otherwise the plain
            // subtitle is shown.
            if ((promoRepo.isReferralAllowed() && !promoRepo.isLinkedPartner() && !TextUtils.isEmpty(promoMessage)) || promoRepo.isPromoAllowed()) {
                referralView.setSubtitle(R.string.link_to_payment_option_promo_used_subtitle_no_value);
                referralView.setSubtitleTypeFaceBold(true);
            } else {
                referralView.setSubtitle(R.string.menu_payment_item_subtitle);
                referralView.setSubtitleTypeFaceBold(false);
            }
        }
    }

    /**
     * With no active order, the user counts as the owner. loadCardsWithTimeout therefore shows its
     * progress dialog on a screen that has no order.
     */
    private boolean isOrderOwner() {
        CreatedOrder activeOrder = OrderController.getInstance().getActiveOrder();
        if (activeOrder == null) {
            return true;
        } else {
            return activeOrder.isOrderOwner();
        }
    }

    private void addFamilyItem() {
        // The add-family row appears only on MAIN_SCREEN, for a family super user without
        // employees, and only when card options are not hidden.
        if (viewState == OrderScreen2.MAIN_SCREEN && (hasFamilyAccountWithoutEmployees() && !shouldHideCardOptions())) {
            familyAccountView = new PaymentOptionItemView(getContext());

            updateFamilyItem(true);

            familyAccountView.setClickListener(view -> onFamilyAddClick(view));
            familyAccountView.setRemoveCardImageVisibility(false);
            familyAccountView.setRippleBackground();

            paymentOptionsLayout.addView(familyAccountView);
        }
    }

    private boolean hasFamilyAccountWithoutEmployees() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        // An entity client, or a current client that is not a family super user, rules the row out
        // at once. A null client falls through to the usable-family-account check.
        if ((client != null && (client.isEntityClientType() || !client.isFamilyAccountForSuperUser()))) {
            return false;
        } else {
            ClientInfo defaultClient = ClientInfoRepository.getInstance().findUsableFamilyAccount();
            // Example: with no current client and a usable family account that is a super user
            // without employees, the second clause returns true.
            return (client != null && client.isFamilyAccountForSuperUser() && !client.hasEmployees()) ||
                  (defaultClient != null && defaultClient.isFamilyAccountForSuperUser() && !defaultClient.hasEmployees());
        }
    }

    /**
     * false greys the icons and makes the row unclickable. In this code it is only called with
     * true.
     */
    private void updateFamilyItem(boolean isActive) {
        if (familyAccountView != null) {
            familyAccountView.setTitle(R.string.add_family_acc_item_title);

            if (isActive) {
                familyAccountView.setPaymentIcon(BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_add_family_item), false, false);
                familyAccountView.setActiveTitle(true);
                familyAccountView.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_add_bank_card));
                familyAccountView.setClickable(true);
            } else {
                familyAccountView.setPaymentIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_family_item, R.color.icon_disabled_color), false,
                      false);
                familyAccountView.setActiveTitle(false);
                familyAccountView.setCheckIcon(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_add_bank_card,
                      R.color.footer_button_view_disabled_color));
                familyAccountView.setClickable(false);
            }
        }
    }

    private void trackFamilyAccountAdd() {
        Bundle bundle = new Bundle();
        AnalyticsTracker.getInstance().logEventWithBundle("on_add_family_account", bundle);
    }

    private void trackEditFamilyAccount() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_edit_family_account", new Bundle());
    }

    private void trackPaymentOptionChange() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_payment_option_change", new Bundle());
    }

    private void addGooglePayItem() {
        // The same isFamilyAccountOrDefault gate as the other wallet rows, but with true. Clearing
        // the field makes updateGooglePayItem skip the row.
        if (isFamilyAccountOrDefault(true)) {
            googlePayView = null;
            return;
        }
        // Google Pay is never offered while an order is edited, which matches isPaymentTypeUsable
        // having no GP case in edit mode.
        if (isOrderEditMode()) return;

        if (canUseGooglePay()) {
            googlePayView = new PaymentOptionItemView(getContext());
            googlePayView.setTitle("Google Pay");

            googlePayView.setRemoveCardImageVisibility(false);
            googlePayView.setClickListener(view -> onGooglePayClick(view));
            paymentOptionsLayout.addView(googlePayView);

            // Sets the initial title state from the shared options; updateGooglePayItem later
            // redraws the icon and the check mark.
            boolean isTypeSelected = PaymentManager.getInstance().getPaymentOptions().useGooglePay();
            googlePayView.setActiveTitle(isTypeSelected);
        }
    }

    private void addQrItem() {
        // The QR row exists only while PaymentManager reports cash denied. Otherwise qrView is
        // cleared, so updateQrOption has nothing to draw.
        if (!PaymentManager.getInstance().isCashDenied()) {
            qrView = null;
            return;
        }
        qrView = new PaymentOptionItemView(getContext());
        qrView.setTitle(R.string.select_payment_options_qr);
        qrView.setClickListener(view -> onQrClick(view));
        paymentOptionsLayout.addView(qrView);
        qrView.setRemoveCardImageVisibility(false);
    }

    private void addCashItem() {
        // Clearing cashView makes updateCashOption skip the row when
        // isFamilyAccountOrDefault(false) holds.
        if (isFamilyAccountOrDefault(false)) {
            cashView = null;
            return;
        }
        if (canUseCash()) {
            cashView = new PaymentOptionItemView(getContext());
            cashView.setTitle(R.string.statistics_cash_text);
            cashView.setClickListener(view -> onCashClick(view));
            paymentOptionsLayout.addView(cashView);
            cashView.setRemoveCardImageVisibility(false);
        }
    }

    private boolean canUseCash() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // A missing client always allows cash.
        if (currentClient == null) return true;
        // Cash counts as cashless-restricted when a payment system exists, the client uses a
        // cashless account, or isCashNotAllowed holds.
        boolean cashless = PaymentManager.getInstance().hasPaymentSystem()
              || currentClient.isUseCashlessAccount()
              || PaymentManager.getInstance().isCashNotAllowed();
        // Example: payment system present and isCashNotAllowed false gives cashless true and a
        // false second clause, so no cash. With isCashNotAllowed true and a client not
        // cash-denied, the result is true.
        return !cashless || (!currentClient.isCashDenied() && PaymentManager.getInstance().isCashNotAllowed());
    }

    private boolean canUseGooglePay() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient == null) return false;

        if (currentClient.isCashDenied()) {
            return false;
        }

        // Google Pay availability hangs on the Google Pay setting and isReadyToPay. A
        // cash-denied or missing client never gets it.
        return PaymentManager.getInstance().isGpayEnabled() && PaymentManager.getInstance().isReadyToPay();
    }

    /**
     * Mirrors hasFamilyAccountWithoutEmployees but requires employees. For the current client it
     * also needs the client list to hold exactly one entry.
     */
    private boolean shouldShowFamilyBalance() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if ((client != null && (client.isEntityClientType() || !client.isFamilyAccountForSuperUser()))) {
            return false;
        } else {
            List clients = ClientInfoRepository.getInstance().getClientList();
            ClientInfo defaultClient = ClientInfoRepository.getInstance().findUsableFamilyAccount();

            // Example: current client is a family super user with employees and the client list
            // has two entries, so the first clause fails; the usable family account must then have
            // employees for true.
            return (client != null && client.isFamilyAccountForSuperUser() && clients != null && clients.size() == 1 && client.hasEmployees()) ||
                  (defaultClient != null && defaultClient.isFamilyAccountForSuperUser() && defaultClient.hasEmployees());
        }
    }

    private void addIndividualBalanceItem() {
        // This row is always built and added. updateCashlessOptions later decides whether it is
        // visible.
        individualBalanceView = new CashlessPaymentOptionView(getContext());
        ClientInfoRepository clientRepo = ClientInfoRepository.getInstance();
        ClientInfo currentClient = getSelectedClientInfo();
        if (clientRepo.hasSelectedClient() && (currentClient != null)) {
            // Clients with employees, and family simple users, get the family title instead of the
            // individual one.
            if (currentClient.hasEmployees() || currentClient.isFamilyAccountForSimpleUser()) {
                individualBalanceView.setTitle(R.string.nav_item_favorites_family_msg);
            } else {
                individualBalanceView.setTitle(R.string.activity_balance_item_client_type_individual);
            }

            individualBalanceView.setSubTitle(currentClient.getName());
        }
        individualBalanceView.setClickListener(view -> onIndividualCashlessClick(view));

        // currentClient is captured at build time. Every onAttached builds a new row, so the
        // captured client follows the latest selection.
        individualBalanceView.setAddFundsClickListener(view -> onIndividualAddFunds(currentClient, view));
        paymentOptionsLayout.addView(individualBalanceView);

        String comment = getCashLessComment();

        // The limit text is shown only when it is non-empty and the client passes
        // isTaxophoneCanViewBalance; otherwise the comment is cleared.
        if (!comment.isEmpty() && currentClient != null && currentClient.isTaxophoneCanViewBalance()) {
            individualBalanceView.setComment(comment);
        } else {
            individualBalanceView.setComment(null);
        }

        // updateBalanceProgress puts spinners only on MAIN_SCREEN and ORDER_EDIT, so on the finish
        // screen the amounts are filled in right away.
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            updateIndividualBalance();
            updateEntityBalance();
        }

        // The family edit link appears only on the main screen.
        boolean isFamilyVisible = shouldShowFamilyBalance() && viewState == OrderScreen2.MAIN_SCREEN;

        individualBalanceView.setFamilyEditVisible(isFamilyVisible, getFamilyEditClickListener());
    }

    private String getCashLessComment() {
        // A missing client gives an empty string, which the callers treat as "no comment".
        ClientInfo currentClient = getSelectedClientInfo();
        if (currentClient == null) return "";
        StringBuilder str = new StringBuilder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        String minLimit = paymentManager.getCashlessText();
        // First line: shown when there is cashless text and the client uses a minimum limit. With
        // order editing allowed it holds the formatted cashlessAvailable amount; otherwise it
        // holds the raw cashless text.
        if (!TextUtils.isEmpty(minLimit) && currentClient.useCashlessMinLimit()) {
            String limitString = OrderController.getInstance().isOrderEditAllowed() ? getContext().getString(R.string.activity_balance_cashless_available,
                  paymentManager.formatPrice(paymentManager.getCashlessAvailable())) : getContext().getString(R.string.activity_balance_cashless_available, minLimit);
            str.append(limitString);
        }
        if (currentClient.useCashlessLeft()) {
            // getFloatFormat() is used as the format pattern for the remaining amount.
            String cashlessLeft = String.format(paymentManager.getFloatFormat(), currentClient.getCashlessLeft());
            if (!TextUtils.isEmpty(cashlessLeft)) {
                str.append("\n");
                // With order editing allowed, the min-limit line shows PaymentManager's cashless
                // min limit instead of the client's remaining amount.
                String cashMinLimitString = OrderController.getInstance().isOrderEditAllowed() ? getContext().getString(R.string.activity_balance_cashless_min_limit,
                      PaymentManager.getInstance().formatPrice(PaymentManager.getInstance().getCashlessMinLimit())) :
                      getContext().getString(R.string.activity_balance_cashless_min_limit, cashlessLeft);
                str.append(cashMinLimitString);
            }
        }

        return str.toString();
    }

    private void onIndividualCashlessClick(View view) {
        onPaymentTypeSelected(PaymentType.CASHLESS, null);
    }

    private void onIndividualAddFunds(ClientInfo clientInfo, View view) {
        // Refilling goes through adding a card, and only for clients that can refill their balance
        // by bank card.
        if (listener != null && clientInfo != null && clientInfo.isCanRefillBalanceByBankCard()) {
            listener.onAddCardRequested();
        }
    }

    /**
     * Chooses its options by viewState alone, not isOrderEditMode, so in ORDER_EDIT with no edit
     * options set it sees null and keeps the "unused" subtitle.
     */
    private void addBonusItem() {
        ClientInfo currentClient = getSelectedClientInfo();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = viewState == OrderScreen2.ORDER_EDIT ? editPaymentOptions : paymentManager.getPaymentOptions();
        // A family simple user whose family account does not use bonuses gets no bonus row.
        if (currentClient != null && currentClient.isFamilyAccountForSimpleUser() && !currentClient.isFamilyAccountUseBonus()) {
            bonusView = null;
            return;
        }
        // In order edit a client with a bonus value of 0 or less gets no bonus row.
        if (currentClient != null && viewState == OrderScreen2.ORDER_EDIT && currentClient.getBonusValue() <= 0) {
            bonusView = null;
            return;
        }

        // The row is built for a non-null client if bonuses are enabled on MAIN_SCREEN or
        // ORDER_EDIT, or if bonuses are enabled on FINISH_ORDER_SCREEN for an order with bonus
        // that allows changing the sum, or if an implicit bonus is used.
        if (currentClient == null || ((!paymentManager.isBonusEnabled() || (viewState != OrderScreen2.MAIN_SCREEN && viewState != OrderScreen2.ORDER_EDIT)) && (
              !paymentManager.isBonusEnabled() || viewState != OrderScreen2.FINISH_ORDER_SCREEN || !paymentManager.isOrderWithBonus() || !paymentManager.canChangeBonusSumAtFinishOrder())
              && !paymentManager.isImplicitBonusUsed())) {
            return;
        }

        bonusView = new LinkToPaymentOptionView(getContext());
        bonusView.setTitle(R.string.select_payment_options_bonus);
        bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);

        bonusView.setVisibility(VISIBLE);
        bonusView.setIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bonus, R.color.accent));
        bonusView.setIconPadding(R.dimen.smallest_margin);
        bonusView.setLinkIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent));
        // Example: bonusSum 0.5 with useBonus false passes the first test, but (int) 0.5 is 0, so
        // the row gets the unused subtitle. bonusSum 3.0 or useBonus true gives the bold "used"
        // subtitle.
        if (paymentOptions != null && (paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0) && (((int) paymentOptions.getBonusSum() > 0) || paymentOptions.useBonus())) {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonus_used_subtitle);
            bonusView.setSubtitleTypeFaceBold(true);
        } else {
            bonusView.setSubtitle(R.string.link_to_payment_option_bonuses_unused_subtitle);
            bonusView.setSubtitleTypeFaceBold(false);
        }
        bonusView.setClickListener(this::onBonusClick);
        paymentOptionsLayout.addView(bonusView);
        // Layout params exist only after addView, so margins are set after the row is added.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) bonusView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
            // On the main screen with promotions, the referral row sits above this one, so a top
            // margin separates the two.
            if (PromotionRepository.getInstance().canUsePromotions() && viewState == OrderScreen2.MAIN_SCREEN)
                layoutParams.topMargin = (int) getResources().getDimension(R.dimen.small_margin);
            bonusView.setLayoutParams(layoutParams);
            requestLayout();
        }
    }

    private void addEntityBalanceItem() {
        // Always built and added; updateCashlessOptions decides whether it shows.
        entityBalanceView = new CashlessPaymentOptionView(getContext());
        ClientInfoRepository clientRepo = ClientInfoRepository.getInstance();
        ClientInfo currentClient = getSelectedClientInfo();
        entityBalanceView.setTitle(R.string.activity_balance_item_client_type_entity);
        if (clientRepo.hasSelectedClient() && currentClient != null) {
            entityBalanceView.setSubTitle(currentClient.getName());
        }

        // The captured client lets onAddFundsClick ignore taps when the row was built without a
        // client.
        entityBalanceView.setAddFundsClickListener(view -> onAddFundsClick(currentClient, view));
        entityBalanceView.setClickListener(view -> onCashlessClick(view));
        paymentOptionsLayout.addView(entityBalanceView);
        String comment = getCashLessComment();
        if (!comment.isEmpty() && currentClient != null && currentClient.isTaxophoneCanViewBalance()) {
            entityBalanceView.setComment(comment);
        } else {
            entityBalanceView.setComment(null);
        }

        boolean isFamilyAllowed = shouldShowFamilyBalance() && viewState == OrderScreen2.MAIN_SCREEN;

        entityBalanceView.setFamilyEditVisible(isFamilyAllowed, getFamilyEditClickListener());
    }

    private void onCashlessClick(View view) {
        onPaymentTypeSelected(PaymentType.CASHLESS, null);
    }

    private void onAddFundsClick(ClientInfo clientInfo, View view) {
        if (listener != null && clientInfo != null) {
            // Clients whose row can request an invoice get the add-funds request; any other client
            // is sent to add a card.
            if (entityBalanceView.canRequestInvoice()) {
                listener.onAddFundsRequested();
            } else {
                listener.onAddCardRequested();
            }
        }
    }

    /**
     * Both type checks use getSelectedClientInfo, so on the finish and edit screens they describe
     * the active order's client, not the current one.
     */
    public boolean isEntityClient() {
        ClientInfo selectedClient = getSelectedClientInfo();
        return selectedClient != null && selectedClient.isEntityClientType();
    }

    public boolean isIndividualClient() {
        ClientInfo selectedClient = getSelectedClientInfo();
        return selectedClient != null && selectedClient.isIndividualClientType();
    }

    private BaseActivity.VoidCallback getFamilyEditClickListener() {
        return this::onFamilyEditClick;
    }

    private void onFamilyEditClick() {
        // new Handler() binds to the calling thread's looper, so the listener call runs 100 ms
        // after the click returns instead of inside it.
        new Handler().postDelayed(this::openFamilyEdit, 100L);
    }

    private void openFamilyEdit() {
        // Without a listener, nothing opens and nothing is tracked.
        if (listener != null) {
            listener.onFamilyAccountRequested();
            trackEditFamilyAccount();
        }
    }

    private void addCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // paymentManager is captured into the click lambda and read again when the row is tapped.
        if (isAllowedAccountType()) {
            addCardView = new PaymentOptionItemView(getContext());
            updateAddCardItem(true);

            addCardView.setClickListener(view -> onAddCardClick(paymentManager, view));
            addCardView.setRemoveCardImageVisibility(false);

            addCardView.setRippleBackground();
            paymentOptionsLayout.addView(addCardView);
        }
    }

    private void addSberPayItem() {
        if (isFamilyAccountOrDefault(false)) {
            sberPayView = null;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // The SberPay entry is skipped when cards are not allowed, a SberPay card is already
        // saved, the account type is not allowed, or Sber is unavailable.
        if ((!paymentManager.isCardAllowed() || paymentManager.hasSberPayCard()) || !isAllowedAccountType() || !paymentManager.isSberAvailable()) {
            return;
        }

        sberPayView = new PaymentOptionItemView(getContext());
        updateSberPayItem(true);

        sberPayView.setClickListener(view -> onSberPayClick(paymentManager, view));
        sberPayView.setRemoveCardImageVisibility(false);

        sberPayView.setRippleBackground();
        paymentOptionsLayout.addView(sberPayView);
    }

    private void addSbpItem() {
        if (isFamilyAccountOrDefault(false)) {
            sbpView = null;
            return;
        }

        PaymentManager paymentManager = PaymentManager.getInstance();
        // SBP is gated by isSbpEnabled() and by having no SBP card yet.
        if (!paymentManager.isSbpEnabled() || paymentManager.hasSbpCard() || !isAllowedAccountType()) {
            return;
        }

        sbpView = new PaymentOptionItemView(getContext());
        updateSbpItem(true);

        sbpView.setClickListener(view -> onSbpClick(paymentManager, view));
        sbpView.setRemoveCardImageVisibility(false);

        sbpView.setRippleBackground();
        paymentOptionsLayout.addView(sbpView);
    }

    /**
     * true draws the row in accent colours and clickable; false greys it and blocks taps. The
     * flows pass false when an add flow starts and true when it ends or fails.
     */
    private void updateAddCardItem(boolean isResourceChanged) {
        if (addCardView != null) {
            addCardView.setTitle(R.string.select_payment_options_add_card);

            if (isResourceChanged) {
                addCardView.setPaymentIcon(BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_add_card), false, false);
                addCardView.setActiveTitle(true);
                addCardView.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_add_bank_card));
                addCardView.setClickable(true);
            } else {
                addCardView.setPaymentIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_add_card, R.color.icon_disabled_color), false, false);
                addCardView.setActiveTitle(false);
                addCardView.setCheckIcon(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_add_bank_card,
                      R.color.footer_button_view_disabled_color));
                addCardView.setClickable(false);
            }
        }
    }

    private void updateSberPayItem(boolean isResourceChanged) {
        if (sberPayView != null) {
            sberPayView.setTitle(R.string.add_sber_pay);

            Drawable sber = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_sberpay_logo_04);
            // Drawable alpha runs from 0 to 255, so 255 draws the logo fully opaque; the inactive
            // branch dims it to 75.
            if (isResourceChanged) {
                if (sber != null) {
                    sber.setAlpha(255);
                }
                sberPayView.setPaymentIcon(sber, true, true);
                sberPayView.setActiveTitle(true);
                sberPayView.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_add_bank_card));
                sberPayView.setClickable(true);
            } else {
                if (sber != null) {
                    sber.setAlpha(75);
                }
                sberPayView.setPaymentIcon(sber, true, true);
                sberPayView.setActiveTitle(false);
                sberPayView.setCheckIcon(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_sberpay_logo_04,
                      R.color.footer_button_view_disabled_color));
                sberPayView.setClickable(false);
            }
        }
    }

    private void updateSbpItem(boolean isResourceChanged) {
        if (sbpView != null) {
            sbpView.setTitle(R.string.add_sbp_pay);

            Drawable sbp = androidx.appcompat.content.res.AppCompatResources.getDrawable(getContext(), R.drawable.ic_sbp);
            if (isResourceChanged) {
                if (sbp != null) {
                    sbp.setAlpha(255);
                }
                sbpView.setPaymentIcon(sbp, true, true);
                sbpView.setActiveTitle(true);
                sbpView.setCheckIcon(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_add_bank_card));
                sbpView.setClickable(true);
            } else {
                if (sbp != null) {
                    sbp.setAlpha(75);
                }
                sbpView.setPaymentIcon(sbp, true, true);
                sbpView.setActiveTitle(false);
                sbpView.setCheckIcon(BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_sbp,
                      R.color.footer_button_view_disabled_color));
                sbpView.setClickable(false);
            }
        }
    }

    private void onAddCardClick(PaymentManager paymentManager, View view) {
        // Clears the wallet flag, so this flow adds a plain card rather than the SberPay kind.
        PaymentManager.getInstance().setGpayFlag(false);
        final int keyFive = paymentManager.getCardLimit();
        // A limit of 0 means no limit. Example: limit 3 with 3 saved cards gives the limit
        // message; limit 0 never blocks.
        if ((keyFive != 0) && (keyFive <= paymentManager.getCardCount())) {
            requestPermission(R.string.activity_add_card_limit);
        } else {
            // All three add entries are greyed before the flow starts, so a second tap cannot
            // start another flow.
            updateAddCardItem(false);
            updateSberPayItem(false);
            updateSbpItem(false);
            startAddCardFlow();
        }
    }

    private void onSberPayClick(PaymentManager paymentManager, View view) {
        // SberPay sets the flags opposite to onSbpClick: no bank card, wallet flag on.
        paymentManager.setBankCardAllowed(false);
        paymentManager.setGpayFlag(true);

        final int keyFive = paymentManager.getCardLimit();
        if ((keyFive != 0) && (keyFive <= paymentManager.getCardCount())) {
            requestPermission(R.string.activity_add_card_limit);
        } else {
            updateSberPayItem(false);
            updateAddCardItem(false);
            updateSbpItem(false);
            startAddCardFlow();

            // For push payments, either the card agreement or the Sber confirmation dialog opens.
            // Its start listener runs startAddCardFlow, and its end listener makes the SberPay and
            // add-card rows active again.
            if (paymentManager.isPushPayment()) {
                updateSberPayItem(false);
                updateAddCardItem(false);

                if (paymentManager.isPaymentAgreementRequired()) {
                    showCardAgreementDialog(getStartListener(), getEndListener());
                } else {
                    showSberConfirmationDialog(getStartListener(), getEndListener());
                }
            } else {
                paymentManager.setGpayFlag(true);

                updateSberPayItem(false);
                updateAddCardItem(false);
                startAddCardFlow();
            }
        }
    }

    private void onSbpClick(PaymentManager paymentManager, View view) {
        // SBP clears the wallet flag and allows a bank card before the limit check.
        paymentManager.setGpayFlag(false);
        paymentManager.setBankCardAllowed(true);

        final int keyFive = paymentManager.getCardLimit();
        if ((keyFive != 0) && (keyFive <= paymentManager.getCardCount())) {
            requestPermission(R.string.activity_add_card_limit);
        } else {
            updateSberPayItem(false);
            updateAddCardItem(false);
            updateSbpItem(false);

            startAddCardFlow();
        }
    }

    private PropertyAnimator.EndListener getEndListener() {
        // Reactivates only the SberPay and add-card rows; the SBP row is left as it was.
        return this::onAddCardAnimationEnd;
    }

    private void onAddCardAnimationEnd() {
        updateSberPayItem(true);
        updateAddCardItem(true);
    }

    private PropertyAnimator.EndListener getStartListener() {
        return this::startAddCardFlow;
    }

    private void startAddCardFlow() {
        // Without an auth token no flow runs, so the rows are made active again right away;
        // nothing else would do it.
        if (!AuthProvider.getInstance().hasToken()) {
            requestPermission(R.string.auth_required);
            updateAddCardItem(true);
            updateSberPayItem(true);
            updateSbpItem(true);
        } else {
            addCard();
        }
    }

    /**
     * Called from the delete dialog's yes button with the card stored in cardToDelete. The
     * placeholder appears before subscribing, so the status result can replace it.
     */
    public void deleteSelectedCard() {
        PaymentManager.getInstance().startCardCheck(cardToDelete);
        showUpdatingCardItem();
        getDeletingCardUpdates();
    }

    private void updateTitleView() {
        // The heading is shown only while an order is edited; on other screens it is emptied and
        // takes no space.
        if (viewState == OrderScreen2.ORDER_EDIT) {
            titleView.setText(R.string.nav_item_payments_methods);
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setText(null);
            titleView.setVisibility(GONE);
        }
    }

    private void updateBalanceProgress() {
        ClientInfo clientInfo = getSelectedClientInfo();
        // Spinners go only on visible balance rows, only before user data has loaded, and only on
        // MAIN_SCREEN or ORDER_EDIT.
        if (!userDataLoaded && clientInfo != null && clientInfo.isTaxophoneCanViewBalance()
              && (viewState == OrderScreen2.MAIN_SCREEN || viewState == OrderScreen2.ORDER_EDIT)) {
            if (entityBalanceView != null && entityBalanceView.getVisibility() == VISIBLE) {
                entityBalanceView.setProgress(true);
            }

            if (individualBalanceView != null && individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(true);
            }
        }
    }

    private void refreshBalanceProgress() {
        if (entityBalanceView != null && entityBalanceView.getVisibility() == VISIBLE) {
            entityBalanceView.setProgress(false);
            updateEntityBalance();
        }

        // userDataLoaded is set whenever the individual row exists, even when that row is hidden,
        // so later rebuilds show no spinners.
        if (individualBalanceView != null) {
            userDataLoaded = true;
            if (individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(false);
                updateIndividualBalance();
            }
        }
    }

    private void updateIndividualBalance() {
        if (individualBalanceView == null) return;
        ClientInfo selectedClient = getSelectedClientInfo();
        // Individual amounts are written only for an individual client; other clients leave the
        // row untouched.
        if (selectedClient == null || !selectedClient.isIndividualClientType()) return;
        if (selectedClient.isTaxophoneCanViewBalance()) {
            // With order editing allowed the amount is a plain formatted price; otherwise
            // formatPriceWithKey is put into the funds-filling amount template.
            if (OrderController.getInstance().isOrderEditAllowed()) {
                String formattedPrice = PaymentManager.getInstance().formatPrice(selectedClient.getCashlessValue());
                individualBalanceView.setAmount(formattedPrice);
            } else {
                Object[] args = new Object[] { PaymentManager.getInstance().formatPriceWithKey(selectedClient.getCashlessValue()) };
                String btnText = getResources().getString(R.string.funds_filling_screen_amount_title);
                individualBalanceView.setAmount(String.format(btnText, args));
            }
        } else {
            individualBalanceView.setAmount(null);
        }
    }

    private void updateEntityBalance() {
        if (entityBalanceView == null) return;
        ClientInfo selectedClient = getSelectedClientInfo();
        // Mirrors updateIndividualBalance for entity clients.
        if (selectedClient == null || !selectedClient.isEntityClientType()) return;

        if (selectedClient.isTaxophoneCanViewBalance()) {
            if (OrderController.getInstance().isOrderEditAllowed()) {
                String formattedPrice = PaymentManager.getInstance().formatPrice(selectedClient.getCashlessValue());
                entityBalanceView.setAmount(formattedPrice);
            } else {
                Object[] args = new Object[] { PaymentManager.getInstance().formatPriceWithKey(selectedClient.getCashlessValue()) };
                String btnText = getResources().getString(R.string.funds_filling_screen_amount_title);
                entityBalanceView.setAmount(String.format(btnText, args));
            }
        } else {
            entityBalanceView.setAmount(null);
        }
    }

    private void updateBonusItem() {
        if (bonusView != null) {
            // Bonus values are refreshed only on MAIN_SCREEN and ORDER_EDIT; the spinner is hidden
            // first.
            if (viewState == OrderScreen2.MAIN_SCREEN || viewState == OrderScreen2.ORDER_EDIT) {
                bonusView.setProgressVisible(false);
                updateBonusValue();
            }
        }
    }

    private void updateBonusValue() {
        ClientInfo currentClient = getSelectedClientInfo();
        if (currentClient == null) return;
        // Without a visible balance the value is cleared; with no bonus row there is nothing to
        // change.
        if (bonusView == null || !currentClient.isTaxophoneCanViewBalance()) {
            if (bonusView == null) return;
            bonusView.setValue(null);
            return;
        }
        if (ClientInfoRepository.getInstance().hasSelectedClient()) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            PaymentOptions paymentOptionsForEdit = getPaymentOptions();
            // A bonus already in use, in the shared options or in the edit options, hides the
            // value. getPaymentOptions returns the edit options even outside edit mode.
            if ((paymentOptions != null && paymentOptions.useBonus())
                  || (paymentOptionsForEdit != null && (paymentOptionsForEdit.useBonus() || paymentOptionsForEdit.getBonusSum() > 0))) {
                bonusView.setValue(null);
                return;
            }
            double maxSum = PaymentManager.getInstance().getBonusMax();

            // Example: a bonus max of 150.0 is formatted with the currency format pattern. A max
            // of 0 or less clears the value and switches the subtitle to the no-bonus text.
            if (maxSum > 0.0) {
                bonusView.setValue(String.format(PaymentManager.getInstance().getCurrencyFormat(), maxSum));
            } else {
                bonusView.setValue(null);
                bonusView.setSubtitle(R.string.no_bonus_str);
            }
        } else {
            bonusView.setValue(null);
        }
    }

    /**
     * Redraws the fixed rows only; card rows are redrawn separately by bindCardItems.
     */
    private void refreshAllItems() {
        updateCashlessOptions();
        updateCashOption();
        updateQrOption();
        updateGooglePayItem();
    }

    private void updateCashlessOptions() {
        // At most one balance row is visible: the entity row for entity clients, the individual
        // row for individual clients, and neither otherwise.
        if (isEntityClient()) {
            individualBalanceView.setVisibility(GONE);
            individualBalanceView.setClickable(false);
            boolean hasSber = PaymentManager.getInstance().isSberAvailable();
            // Selected rows get the accent icon, the active radio mark and full opacity;
            // unselected ones are greyed at 0.3 alpha.
            boolean isSelected = isPaymentTypeUsable(PaymentType.CASHLESS, null);
            entityBalanceView.setVisibility(hasSber ? VISIBLE : GONE);
            entityBalanceView.setIcon(isSelected ? BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_acc_business_large)
                  :
                  BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_acc_business_large, R.color.icon_disabled_color));
            entityBalanceView.setActiveTitle(isSelected);
            entityBalanceView.setCheckIcon(isSelected ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
                  : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            entityBalanceView.setAlpha(isSelected ? 1 : 0.3f);
        } else if (isIndividualClient()) {
            entityBalanceView.setVisibility(GONE);
            entityBalanceView.setClickable(false);
            // Whether the individual row shows is decided by isCashlessAvailable for the selected
            // client.
            boolean showPersonalBalance = isCashlessAvailable(getSelectedClientInfo());
            boolean isSelected = isPaymentTypeUsable(PaymentType.CASHLESS, null);
            individualBalanceView.setVisibility(showPersonalBalance ? VISIBLE : GONE);
            individualBalanceView.setIcon(isSelected ? BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_individual)
                  :
                  BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_individual, R.color.icon_disabled_color));
            individualBalanceView.setActiveTitle(isSelected);
            individualBalanceView.setCheckIcon(isSelected ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
                  : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            individualBalanceView.setAlpha(isSelected ? 1 : 0.3f);
        } else {
            individualBalanceView.setVisibility(GONE);
            entityBalanceView.setVisibility(GONE);
        }
    }

    private void updateQrOption() {
        // Uses the same cash-denied test as addQrItem, so qrView is only drawn while it exists.
        if (PaymentManager.getInstance().isCashDenied()) {
            if (qrView != null) {
                boolean isEnabled = isPaymentTypeUsable(PaymentType.QR, null);
                qrView.setPaymentIcon(isEnabled ? BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_qr)
                      : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_qr, R.color.icon_disabled_color), false, false);
                qrView.setActiveTitle(isEnabled);
                qrView.setCheckIcon(isEnabled ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
                      : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
                qrView.setAlpha(isEnabled ? 1 : 0.3f);
            }
        }
    }

    private void updateCashOption() {
        // Uses the same canUseCash test as addCashItem.
        if (canUseCash()) {
            if (cashView != null) {
                boolean isEnabled = isPaymentTypeUsable(PaymentType.CASH, null);
                cashView.setPaymentIcon(isEnabled ? BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_cash)
                      : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_cash, R.color.icon_disabled_color), true, false);
                cashView.setActiveTitle(isEnabled);
                cashView.setCheckIcon(isEnabled ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
                      : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
                cashView.setAlpha(isEnabled ? 1 : 0.3f);
            }
        }
    }

    private void updateGooglePayItem() {
        // A null googlePayView, cleared by addGooglePayItem, skips the redraw.
        if (PaymentManager.getInstance().isGpayEnabled() && googlePayView != null) {
            boolean isSelected = isPaymentTypeUsable(PaymentType.GP, null);
            googlePayView.setActiveTitle(isSelected);
            googlePayView.setCheckIcon(isSelected ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
                  : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
            googlePayView.setPaymentIcon(isSelected ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                  : BitmapUtils.recolorResource(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color,
                  Color.parseColor("#FFFFFF")), true, false);
            googlePayView.setAlpha(isSelected ? 1 : 0.3f);
        }
    }

    protected boolean shouldHideCardOptions() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        PaymentManager paymentManager = PaymentManager.getInstance();
        // A missing client hides card options. Otherwise they are hidden when the client has no
        // cashless account and there is no payment system or cash is denied.
        return (clientInfo == null) || (!clientInfo.isUseCashlessAccount()
              && (!paymentManager.hasPaymentSystem() || paymentManager.isCashDenied()));
    }

    private boolean isPaymentTypeUsable(PaymentType type, String cardId) {
        PaymentOptions paymentOptions;
        if (type != null) {
            // In edit mode GP has no case and falls through to false. CARD, SBP and SBER all ask
            // useCard with the card id.
            if (isOrderEditMode()) {
                switch (type) {
                    case CASH:
                        paymentOptions = editPaymentOptions;
                        return paymentOptions.useCash();
                    case CASHLESS:
                        paymentOptions = editPaymentOptions;
                        return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();
                    case CARD:
                    case SBP:
                    case SBER:
                        paymentOptions = editPaymentOptions;
                        return paymentOptions.useCard(cardId);
                    case QR:
                        paymentOptions = editPaymentOptions;
                        return paymentOptions.useQR();
                }
            } else {
                paymentOptions = PaymentManager.getInstance().getPaymentOptions();
                // Null shared options, or a null type, give false.
                if (paymentOptions != null) {
                    switch (type) {
                        case CASH:
                            return paymentOptions.useCash();
                        case CASHLESS:
                            return paymentOptions.useCashless() || paymentOptions.useCashlessAndCash();
                        case CARD:
                        case SBP:
                        case SBER:
                            return paymentOptions.useCard(cardId);
                        case QR:
                            return paymentOptions.useQR();
                        case GP:
                            return paymentOptions.useGooglePay();
                    }
                }
            }
        }

        return false;
    }

    private void selectGooglePay() {
        // Google Pay is selected only with an auth token.
        if (!AuthProvider.getInstance().hasToken()) {
            requestPermission(R.string.auth_required);
        } else {
            PaymentManager.getInstance().getPaymentOptions().setUseGooglePay();
            AnalyticsTracker.getInstance().logEventWithBundle("on_gpay_select", new Bundle());
            AnalyticsTracker.getInstance().logAddressSearch();
            applyPaymentOption();

            // Only the finish screen marks the card sum changed and reports GP to the listener.
            if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
                PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();
                if (listener != null) {
                    listener.onPaymentTypeChanged(PaymentType.GP);
                }
            }
        }
    }

    private void removeCardViews() {
        // Drops the placeholder along with the card rows, so an add or delete that ends in a
        // rebuild leaves no progress row.
        paymentOptionsLayout.removeView(updatingCardView);

        for (View view : cardViews) {
            paymentOptionsLayout.removeView(view);
        }
        cardViews.clear();
    }

    private void addStoredCard(CardForStorage card) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptionItemView cardItemView = new PaymentOptionItemView(getContext());
        cardItemView.setClickListener(view -> onCardItemClick(card, paymentManager, view));
        // Swipe-to-remove is offered only outside order edit and when
        // isFamilyAccountOrDefault(false) is false.
        boolean isSwipeActive = !isFamilyAccountOrDefault(false) && viewState != OrderScreen2.ORDER_EDIT;
        if (isSwipeActive) {
            cardItemView.setRemoveCardClickListener(view -> onRemoveCardClick(card, view));
        }

        String title;
        // SBP entries show their number inside the SBP title template, trimmed; other cards show
        // the bare number.
        if (card.isSbp()) {
            title = String.format(getContext().getString(R.string.sbp_payment_option_title), card.getNumber()).trim();
        } else {
            title = card.getNumber();
        }
        cardItemView.setTitle(title);
        String commission = PaymentSettings.getCommissionText();
        // A commission note is added only when the commission text is non-empty and not "0".
        if (!TextUtils.isEmpty(commission) && !commission.equals("0")) {
            cardItemView.setComment(getContext().getString(R.string.select_payment_options_card_commission, commission));
        }
        cardItemView.setRemoveCardImageVisibility(isSwipeActive);
        // Appended in the same order as cards, keeping the index pairing that bindCardItems needs.
        cardViews.add(cardItemView);

        paymentOptionsLayout.addView(cardItemView);
    }

    private void onCardItemClick(CardForStorage card, PaymentManager paymentManager, View v) {
        // SberPay cards with cards allowed are first selected as SBER.
        if (card.isSberPayCard() && paymentManager.isCardAllowed()) {
            onPaymentTypeSelected(PaymentType.SBER, card.getCardId());
        }
        // SBP cards become SBP only while SBP is enabled; otherwise they count as CARD. In the
        // shared branch both go to setUseCard.
        PaymentType paymentType = card.isSbp() && paymentManager.isSbpEnabled() ? PaymentType.SBP : PaymentType.CARD;
        onPaymentTypeSelected(paymentType, card.getCardId());
    }

    private void onRemoveCardClick(CardForStorage card, View v) {
        // Stored first, because the yes callback (deleteSelectedCard) receives no card.
        cardToDelete = card;
        int stringId = card.isSberPayCard() ? R.string.dialog_sber_delete_msg : R.string.dialog_card_delete_msg;

        // The cast requires the view's context to be an AppCompatActivity.
        MessageDialog.DialogBuilder dialog = new MessageDialog.DialogBuilder((androidx.appcompat.app.AppCompatActivity) getContext());
        dialog.setTitle(R.string.dialog_confirmation_title).setMessage(stringId).setButton1(R.string.app_yes, this::deleteSelectedCard).setButton4(R.string.app_no, null)
              .setCancelable(true).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void showUpdatingCardItem() {
        // Replaces all card rows with one progress row appended at the end of the layout, below
        // the add entries.
        removeCardViews();
        updatingCardView = new PaymentOptionItemView(getContext());
        updatingCardView.setPaymentIcon(BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        updatingCardView.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardView.setActiveTitle(false);
        updatingCardView.setCardProgress(true);
        updatingCardView.setRemoveCardImageVisibility(false);
        paymentOptionsLayout.addView(updatingCardView);
    }

    private void selectDefaultPaymentType() {
        ClientInfo currentClient = getSelectedClientInfo();
        if (currentClient != null) {
            PaymentManager paymentManager = PaymentManager.getInstance();
            List listCards;
            // Family simple users choose from the family gate owner's cards; other clients from
            // their own.
            if (currentClient.isFamilyAccountForSimpleUser()) {
                listCards = paymentManager.getCardsForFamily(currentClient.getPaymentGateOwnerId());
            } else {
                listCards = paymentManager.getCards();
            }

            // The first rule that matches sets the type. Example: no cash restriction, no cashless
            // account, no QR and two cards, so the first card is chosen. With no match and no
            // cards, the payment cache is cleared.
            if (paymentManager.isCashNotAllowed()) {
                paymentManager.getPaymentOptions().setUseCash();
            } else if (currentClient.isUseCashlessAccount()) {
                paymentManager.getPaymentOptions().setUseCashless();
            } else if (paymentManager.isQrPaymentUsed()) {
                paymentManager.getPaymentOptions().setUseQR();
            } else if (listCards != null && !listCards.isEmpty()) {
                //select the first card
                CardForStorage card = (CardForStorage) listCards.get(0);
                if (card != null) {
                    paymentManager.getPaymentOptions().setUseCard(card.getCardId());
                }
            } else {
                paymentManager.clearPaymentCache();
            }
        }
    }

    private void selectFirstCard() {
        // getCards follows the selected client, so a family simple user without bank-card use gets
        // an empty list and nothing is selected.
        List<CardForStorage> listCards = getCards();
        if (listCards != null && !listCards.isEmpty()) {
            CardForStorage card = listCards.get(0);
            ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
            if (card != null && currentClient != null) {
                // In ORDER_EDIT with no edit options nothing is written, but applyPaymentOption
                // still runs.
                if (viewState == OrderScreen2.ORDER_EDIT) {
                    if (editPaymentOptions != null) {
                        editPaymentOptions.setUseCard(card.getCardId());
                    }
                } else {
                    PaymentManager.getInstance().getPaymentOptions().setUseCard(card.getCardId());
                }
                applyPaymentOption();
            }
        }
    }

    private void selectQr() {
        PaymentManager.getInstance().getPaymentOptions().setUseQR();
        applyPaymentOption();
        // Only the finish screen marks the cash sum changed and reports QR.
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    private void onQrClick(View view) {
        onPaymentTypeSelected(PaymentType.QR, null);
    }

    private void onGooglePayClick(View view) {
        onPaymentTypeSelected(PaymentType.GP, null);
    }

    private void createProgressDialog() {
        if (progressDialog != null) return;
        // The theme int passed to the dialog depends only on whether the dark theme is active.
        int isDarkThemeEnabled = SystemUtils.isDarkThemeActive() ? 2 : 3;
        progressDialog = new ProgressDialog(getContext(), isDarkThemeEnabled);
        progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
        progressDialog.setCancelable(true);
        // Dismissing the dialog, by the user or in code, also disposes the card-loading
        // subscription.
        progressDialog.setOnDismissListener(this::onProgressDismissed);
    }

    private void onProgressDismissed(DialogInterface dialog) {
        // After a user cancel, dismissProgress does nothing because the dialog is no longer
        // showing. dismissProgressDialog stops the loader, so onCardsLoaded never runs.
        dismissProgress();
        dismissProgressDialog();
    }

    private void onBonusClick() {
        // Tracking happens only when a listener took the request.
        if (listener != null) {
            listener.onBonusRequested();
            Bundle bundle = new Bundle();
            AnalyticsTracker.getInstance().logEventWithBundle("on_bonus_opened", bundle);
        }
    }

    private void onCodesClick() {
        if (listener != null) {
            listener.onCodesRequested();
            Bundle event = new Bundle();
            AnalyticsTracker.getInstance().logEventWithBundle("on_codes_opened", event);
        }
    }

    private void onCashClick(View v) {
        onPaymentTypeSelected(PaymentType.CASH, null);
    }

    private void onFamilyAddClick(View view) {
        // Uses the same delayed path as the family edit link, then logs an add event instead of an
        // edit event.
        getFamilyEditClickListener().call();
        trackFamilyAccountAdd();
    }

    private void onPaymentTypeSelected(PaymentType type, String cardId) {
        // Edit mode has no GP case, so a Google Pay tap there does nothing. In the shared branch
        // SBER, CARD and SBP all go to setUseCard.
        if (type == null) return;
        if (isOrderEditMode()) {
            switch (type) {
                case CASH:
                    selectCashForOrderEdit();
                    break;
                case CASHLESS:
                    selectCashlessForOrderEdit();
                    break;
                case CARD:
                case SBP:
                    setUseCardForOrderEdit(cardId);
                    break;
                case QR:
                    selectQrForOrderEdit();
                    break;
                case SBER:
                    setUseSberForOrderEdit(cardId);
                    break;
            }
        } else {
            switch (type) {
                case CASH:
                    selectCashPayment();
                    break;
                case CASHLESS:
                    selectCashlessPayment();
                    break;
                case CARD:
                case SBP:
                    setUseCard(cardId);
                    break;
                case QR:
                    selectQr();
                    break;
                case GP:
                    selectGooglePay();
                    break;
                case SBER:
                    setUseCard(cardId);
                    break;
            }
        }
    }

    private void selectQrForOrderEdit() {
        // The edit-mode selectors write only editPaymentOptions and always notify the listener.
        // The shared-mode ones notify only on the finish screen.
        if (isOrderEditMode()) {
            editPaymentOptions.setUseQR();
            applyPaymentOption();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.QR);
            }
        }
    }

    private void selectCashlessForOrderEdit() {
        if (isOrderEditMode()) {
            editPaymentOptions.setUseCashless();
            // Marks the cashless sum as changed before applyPaymentOption repaints.
            editPaymentOptions.setCashlessSumChanged();
            applyPaymentOption();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    private void selectCashForOrderEdit() {
        if (isOrderEditMode()) {
            editPaymentOptions.setUseCash();
            editPaymentOptions.setCashSumChanged();
            applyPaymentOption();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    private void setUseCard(String cardId) {
        // Writes only the shared options; edit-mode card choices go through
        // setUseCardForOrderEdit.
        PaymentManager.getInstance().getPaymentOptions().setUseCard(cardId);
        applyPaymentOption();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCardSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    private void setUseCardForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            editPaymentOptions.setUseCard(cardId);
            applyPaymentOption();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CARD);
            }
        }
    }

    private void setUseSberForOrderEdit(String cardId) {
        if (isOrderEditMode()) {
            // Only edit mode has a SBER setter; the shared branch stores SberPay through
            // setUseCard.
            editPaymentOptions.setUseSber(cardId);
            applyPaymentOption();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.SBER);
            }
        }
    }

    private void selectCashlessPayment() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // The shared options object is read once and reused after applyPaymentOption.
        paymentOptions.setUseCashless();
        applyPaymentOption();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            paymentOptions.setCashlessSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASHLESS);
            }
        }
    }

    private void selectCashPayment() {
        PaymentManager.getInstance().getPaymentOptions().setUseCash();
        applyPaymentOption();
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            PaymentManager.getInstance().getPaymentOptions().setCashSumChanged();
            if (listener != null) {
                listener.onPaymentTypeChanged(PaymentType.CASH);
            }
        }
    }

    private void applyPaymentOption() {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        // Outside order edit the whole trip sum moves to the newly chosen type unless the hold is
        // insufficient. The check always reads the shared options, even in edit mode.
        if (!paymentOptions.isHoldInsufficient() && viewState != OrderScreen2.ORDER_EDIT) {
            paymentOptions.setWholeTripSumForCurrentPaymentType();
        }
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            if (listener != null) {
                listener.onFinishScreenChanged();
            }
        }
        // Repaints the fixed rows and card rows, so the radio marks follow the new choice before
        // the listener hears of it.
        refreshAllItems();
        bindCardItems();
        if (listener != null) {
            listener.onPaymentChanged();
        }
        // Payment changes are tracked only on the finish screen.
        if (viewState == OrderScreen2.FINISH_ORDER_SCREEN) {
            trackPaymentOptionChange();
        }
    }

    public void setActive(boolean active) {
        // onScrollChanged reports to the listener only while active; onDetachedFromWindow resets
        // it.
        PaymentOptionsListView.this.active = active;
    }

    private boolean active;

    private void observeScroll() {
        scroller.getViewTreeObserver().addOnScrollChangedListener(this::onScrollChanged);
    }

    private void configureOverScroll() {
        // VERSION_CODES.R is API 30, so only API 31 and later show over-scroll effects; older
        // versions disable them.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            scroller.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    private void onScrollChanged() {
        // Direction 1 asks about scrolling down, -1 about scrolling up.
        boolean canScrollDown = scroller.canScrollVertically(1);
        boolean canScrollUp = scroller.canScrollVertically(-1);
        if (listener != null && active) {
            // Example: a list that fits the screen can scroll neither way, so the first argument
            // is true, because !canScrollUp holds.
            listener.onScrollStateChanged2(canScrollDown || !canScrollUp, canScrollUp);
        }
    }

    // After a rebuild the list height changed: the scroll state is reported again.
    private static void onOptionsRebuilt(PaymentOptionsListView view) {
        view.onScrollChanged();
    }

    private void scrollToBottomDelayed() {
        if (scroller != null) {
            // Waits 500 ms, then scrolls to the end, where showUpdatingCardItem appended the
            // placeholder row.
            scroller.postDelayed(this::scrollToBottom, 500);
        }
    }

    private void scrollToBottom() {
        if (scroller != null) {
            scroller.fullScroll(View.FOCUS_DOWN);
        }
    }

    private void notifyMenuLayoutChanged() {
        // The menu is looked up two levels up; only a PaymentMenuView grandparent is told the
        // options changed.
        ViewParent parent = getParent().getParent();
        if (parent instanceof PaymentMenuView) {
            ((PaymentMenuView) parent).onPaymentOptionsChanged();
        }
    }

    private void unsubscribeBalance() {
        // Nulled after disposing, so a second call does nothing.
        if (balanceDisposable != null) {
            balanceDisposable.dispose();
            balanceDisposable = null;
        }
    }

    private void subscribeToCardSelection() {
        // Every emission, whatever its value, makes the three add entries active again. Errors are
        // only logged.
        balanceDisposable = PaymentManager.getInstance().getSubscription().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(processing -> onCardProcessingChanged((Boolean) processing), throwable -> logError((Throwable) throwable));
    }

    private void onCardProcessingChanged(Boolean processing) {
        // The processing flag is not read; any card-processing event ends the greyed state.
        updateAddCardItem(true);
        updateSberPayItem(true);
        updateSbpItem(true);
    }

    private void loadCardsWithTimeout() {
        // Loads only on the main screen, and skips the load when the user is ready to pay, there
        // is no payment system, or there is no auth token.
        if (viewState != OrderScreen2.MAIN_SCREEN) return;

        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isReadyToPay() || !paymentManager.hasPaymentSystem() || !AuthProvider.getInstance().hasToken()) {
            return;
        }
        // Only the order owner sees the loading dialog; isOrderOwner also counts "no active order"
        // as owner.
        if (isOrderOwner()) {
            showProgressDialog();
        }
        // Waits getTimeOut() ms, loads cards, then drains the family cards observable. Work runs
        // on the io scheduler, results arrive on the main thread, and success dismisses the dialog
        // and rebuilds.
        paymentOptionsDisposable = io.reactivex.Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS).andThen(paymentManager.loadCards(false))
              .flatMapCompletable(tips -> getPaymentLoader(paymentManager, (List) tips)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(this::onCardsLoaded, throwable -> onCardsLoadError((Throwable) throwable));
        disposables.add(paymentOptionsDisposable);
    }

    private void onCardsLoaded() {
        dismissProgress();
        // Rebuilding picks up the cards that were just loaded.
        onAttached();
    }

    /**
     * Only the family cards stream is used to finish the chain, with its elements ignored; the
     * loaded list is not read.
     */
    private static io.reactivex.CompletableSource getPaymentLoader(PaymentManager paymentManager, List tips) {
        return paymentManager.getFamilyCardsObservable(true).ignoreElements();
    }

    private void onCardsLoadError(Throwable throwable) {
        dismissProgress();
        logError(throwable);
        // onAttached creates a new add-card row, so it must run before the check below hides that
        // new row after a failed load.
        onAttached();
        if (addCardView != null && addCardView.getVisibility() == VISIBLE) {
            addCardView.setVisibility(GONE);
        }
    }

    private void showProgressDialog() {
        // Show and dismiss both check isShowing, so repeated calls do nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void dismissProgressDialog() {
        // Nulled after disposing, so a later dismiss leaves nothing to stop.
        if (paymentOptionsDisposable != null && !paymentOptionsDisposable.isDisposed()) {
            paymentOptionsDisposable.dispose();
            paymentOptionsDisposable = null;
        }
    }

    private void reloadCardsIfNeeded() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // Card rows appear only with a payment system and cash not denied. A card add or a loading
        // state shows the placeholder and watches card status; otherwise the rows are rebuilt.
        if (paymentManager.hasPaymentSystem() && !paymentManager.isCashDenied()) {
            if (paymentManager.isCardAddInProgress()) {
                showUpdatingCardItem();
                getAddingCardUpdates();
            } else if (paymentManager.isLoading()) {
                showUpdatingCardItem();
                getDeletingCardUpdates();
            } else {
                refreshCards();
            }
        }
    }

    private void refreshCards() {
        if (cardsUpdating) return;
        cardsUpdating = true;
        // Reloads from getCards so the rows follow the currently selected client.
        cards = getCards();
        removeCardViews();
        for (CardForStorage card : cards) {
            addStoredCard(card);
        }
        bindCardItems();
        cardsUpdating = false;
    }

    private void bindCardItems() {
        if (!ArrayUtils.isListEmpty(cardViews)) {
            // Walks cards by index and casts the matching entry of cardViews; both lists must have
            // the same length.
            for (int i = 0; i < cards.size(); i++) {
                bindCardItem(cards.get(i), (PaymentOptionItemView) cardViews.get(i));
            }
        }
    }

    private void bindCardItem(CardForStorage card, PaymentOptionItemView item) {
        // Every card, including SBP and SberPay ones, is checked as CARD by its id.
        boolean isSelected = isPaymentTypeUsable(PaymentType.CARD, card.getCardId());
        // Icon priority: Visa, MasterCard, SberPay, SBP, then a generic bank card. Brand logos
        // keep their own colours when selected; only the generic icon is accent-drawn.
        if (card.isBrandVisa()) {
            item.setPaymentIcon(isSelected ? getResources().getDrawable(R.drawable.ic_visa)
                  : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_visa, R.color.icon_disabled_color), true, false);
        } else if (card.isBrandMasterCard()) {
            item.setPaymentIcon(isSelected ? getResources().getDrawable(R.drawable.ic_mastercard)
                  : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_mastercard, R.color.icon_disabled_color), true, false);
        } else if (card.isSberPayCard()) {
            item.setPaymentIcon(isSelected ? getResources().getDrawable(R.drawable.ic_sberpay_logo_04)
                  : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sberpay_logo_04, R.color.icon_disabled_color), true, false);
        } else if (card.isSbp()) {
            item.setPaymentIcon(isSelected ? getResources().getDrawable(R.drawable.ic_sbp)
                  : BitmapUtils.getTintedDrawable(getContext(), R.drawable.ic_sbp, R.color.icon_disabled_color), true, false);
        } else {
            item.setPaymentIcon(isSelected ? BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_bank_card) : BitmapUtils.getTintedDrawable(
                  getContext(), R.drawable.ic_bank_card, R.color.icon_disabled_color), false, false);
        }
        item.setActiveTitle(isSelected);
        item.setCheckIcon(isSelected ? BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.icon_radio_button_active)
              : ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive_empty));
        item.setAlpha(isSelected ? 1 : 0.3f);
    }

    private long getTimeOut() {
        // Cards load 2000 ms after attach when hosted in FinishOrderActivity, 1000 ms otherwise.
        return getContext() instanceof FinishOrderActivity ? 2000 : 1000;
    }

    public void refreshOnShow() {
        // Clears bonus and balance spinners and fills their values, then checks the referral code,
        // which may rebuild the whole list.
        updateBonusItem();
        refreshBalanceProgress();
        applyReferralCode();
    }

    private void applyReferralCode() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null) {
            String referralRaw = PromotionRepository.getInstance().getReferralRaw();
            String refererCode = currentClient.getRefCodeFromUsers();
            // Example: the client has no referer code but the repository holds a raw referral. The
            // promo is cleared and the list rebuilt, so the promo row returns to its default
            // title.
            if ((refererCode == null || refererCode.isEmpty()) && referralRaw != null && !referralRaw.isEmpty()) {
                PromotionRepository.getInstance().clearInvalidPromo();
                onAttached();
            }
        }
    }

    public void setViewState(OrderScreen2 viewState) {
        this.viewState = viewState;
    }

    public boolean hasPaymentTypeChanged() {
        // A null current type counts as unchanged.
        String selectedPaymentType = PaymentManager.getInstance().getPaymentOptions().getCurrentPaymentType();
        if (selectedPaymentType != null) {
            return !selectedPaymentType.equals(currentPaymentType);
        }

        return false;
    }

    public void startAddingCard() {
        // Starts the request, shows the placeholder, then watches the status, so the result always
        // finds a placeholder to replace.
        PaymentManager.getInstance().startPaymentRequest();
        showUpdatingCardItem();
        getAddingCardUpdates();
        scrollToBottomDelayed();
    }

    private void getAddingCardUpdates() {
        io.reactivex.Observable cardsObservable = PaymentManager.getInstance().getCardStatusSubject();
        // Skips subscribing when detached or when there is no status subject, so no callback can
        // rebuild a view that is off screen.
        if (!isAttachedToWindow() || cardsObservable == null) return;

        if (cardStatusDisposable != null) {
            disposables.remove(cardStatusDisposable);
        }
        Disposable d = cardsObservable.subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(added -> onCardAdded((Boolean) added), throwable -> onAddingCardError((Throwable) throwable));

        cardStatusDisposable = d;
        disposables.add(d);
    }

    private void getDeletingCardUpdates() {
        if (cardStatusDisposable != null) {
            disposables.remove(cardStatusDisposable);
        }
        // Unlike getAddingCardUpdates, no attach or null check is made here.
        Disposable disposable = PaymentManager.getInstance().getCardStatusSubject().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(deleted -> onCardDeleted((Boolean) deleted), throwable -> onCardDeleteError((Throwable) throwable));

        cardStatusDisposable = disposable;
        disposables.add(disposable);
    }

    private void onCardAdded(boolean added) {
        // On success the add entries become active again and the first card is selected.
        // Rebuilding happens either way, so a false result still redraws the rows and drops the
        // placeholder.
        if (added) {
            requestPermission(R.string.activity_add_card_success);
            updateAddCardItem(true);
            updateSberPayItem(true);
            updateSbpItem(true);
            AnalyticsTracker.getInstance().logEventWithBundle("on_card_add", new Bundle());
            AnalyticsTracker.getInstance().logCardAdded();
            selectFirstCard();
        }
        onAttached();
    }

    private void onAddingCardError(Throwable throwable) {
        // Rebuilding the card rows removes the placeholder before the error is reported.
        refreshCards();
        requestPermission(R.string.activity_add_card_error);
        logError(throwable);
        updateAddCardItem(true);
        updateSberPayItem(true);
        updateSbpItem(true);
    }

    private void onCardDeleted(Boolean deleted) {
        // Boolean.TRUE.equals counts null as a failed delete.
        if (Boolean.TRUE.equals(deleted)) {
            onCardDeleteSuccess();
        } else {
            refreshCards();
            requestPermission(R.string.activity_delete_card_error);
        }
    }

    private void onCardDeleteSuccess() {
        // Re-runs the SberPay and SBP entries and selects a default type, because the deleted card
        // may have been the selected one. onAttached() then rebuilds everything anyway.
        addSberPayItem();
        addSbpItem();
        refreshCards();
        selectDefaultPaymentType();
        applyPaymentOption();
        onAttached();
        requestPermission(R.string.activity_delete_card_success);
    }

    private void onAddCardError(Throwable throwable, PaymentManager paymentManager) {
        // For push payments the SberPay and add-card rows become active again and an error message
        // is raised.
        if (paymentManager.isPushPayment()) {
            updateSberPayItem(true);
            updateAddCardItem(true);
            requestPermission(R.string.dialog_about_unable_to_cancel_order_title);
        }

        if (listener != null) {
            listener.setLoading(false);
        }

        // When re-authorization is needed, the card agreement comes first if one is required;
        // otherwise the listener is asked to authorize with no path.
        if (paymentManager.isReAuthRequired()) {
            if (PaymentManager.getInstance().isPaymentAgreementRequired()) {
                showCardAgreement(null);
            } else {
                if (listener != null) {
                    listener.onAuthorizationRequired(null);
                }
            }
        }

        // Every failed flow ends with bank cards disallowed and the error logged.
        paymentManager.setBankCardAllowed(false);
        logError(throwable);
    }

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void addCard() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        String orderNumber = paymentManager.getPaymentUrl();

        // Starts from a gate card with four empty fields. A pending payment URL is moved into its
        // phone field and then cleared, so it is used only once.
        CardForGate cardAuthorization = new CardForGate("", "", "", "");
        if ((orderNumber != null) && (!orderNumber.isEmpty())) {
            cardAuthorization.setCardPhone(orderNumber);
            paymentManager.setPaymentUrl(null);
        }

        // Loading stays on until onCardSelected or onAddCardError turns it off.
        if (listener != null) {
            listener.setLoading(true);
        }

        // Runs on the io scheduler and answers on the main thread. The subscription sits in
        // disposables, so detaching drops the result.
        Disposable addCardDisposable = paymentManager.createCommonCardFlow(cardAuthorization).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(card -> onCardSelected((CommonCard) card, paymentManager), error -> onAddCardError((Throwable) error, paymentManager));

        disposables.add(addCardDisposable);
    }

    private void onCardSelected(CommonCard card, PaymentManager paymentManager) {
        // A gate card on a push payment waits through showWaitDialog when it has an authorization
        // id, and fails with a message when it does not, then returns early.
        if (card instanceof CardForGate) {
            CardForGate cardAuthorizationForGate = (CardForGate) card;
            if (paymentManager.isPushPayment()) {
                if (cardAuthorizationForGate.getAuthorizationId() != null) {
                    showWaitDialog(getEndListener());
                } else {
                    requestPermission(R.string.dialog_about_unable_to_cancel_order_title);
                }
                if (listener != null) {
                    listener.setLoading(false);
                }
                return;
            }
            // Without a required agreement, or when SBOL must be opened, the authorization path
            // goes either to showMessage (SBOL) or to the listener. Otherwise the agreement dialog
            // receives the path.
            if (!paymentManager.isPaymentAgreementRequired() || cardAuthorizationForGate.needToOpenSBOL()) {
                if (cardAuthorizationForGate.needToOpenSBOL()) {
                    showMessage(cardAuthorizationForGate.getAuthorizationPath());
                } else {
                    if (listener != null) {
                        listener.onAuthorizationRequired(cardAuthorizationForGate.getAuthorizationPath());
                    }
                }
            } else {
                showCardAgreement(cardAuthorizationForGate.getAuthorizationPath());
            }
        } else if (card instanceof CardForStorage && paymentManager.isPaymentAgreementRequired()) {
            showCardAgreement(null);
        }

        // Reached on every non-push path, resetting bank-card permission and loading.
        paymentManager.setBankCardAllowed(false);

        if (listener != null) {
            listener.setLoading(false);
        }
    }

    private void showCardAgreement(String agreementId) {
        CardAgreementDialog dialog = new CardAgreementDialog();
        dialog.setAgreementId(agreementId);
        // Not cancelable, so the user must agree or dismiss through the dialog's own buttons,
        // which reach the listener.
        dialog.setCancelable(false);
        dialog.setListener(getCardAgreementDialogListener());

        // The cast requires the view's context to be a FragmentActivity.
        dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
    }

    private CardAgreementDialog.Listener getCardAgreementDialogListener() {
        return new CardAgreementDialog.Listener() {
            @Override
            public void onCancel() {
                // Cancel makes all three add entries active again; onDismiss below does so only
                // for SberPay and add-card.
                updateAddCardItem(true);
                updateSberPayItem(true);
                updateSbpItem(true);
            }

            @Override
            public void onAgreed(String authorizationPath) {
                // The authorization path from the dialog is passed on to the listener.
                if (listener != null) {
                    listener.onAuthorizationRequired(authorizationPath);
                }
            }

            @Override
            public void onError(int resourceId) {
                requestPermission(resourceId);
            }

            @Override
            public void onDismiss() {
                updateAddCardItem(true);
                updateSberPayItem(true);
            }
        };
    }

    public void setListener(PaymentListener listener) {
        this.listener = listener;
    }

    public void setPaymentOptions(PaymentOptionsForEdit paymentOptions) {
        editPaymentOptions = paymentOptions;
    }

    public void resetBalanceViews() {
        PaymentOptions opts = PaymentManager.getInstance().getPaymentOptions();

        // The bonus spinner appears only when no bonus is used and the bonus sum is exactly 0.
        if (bonusView != null && opts != null) {
            if (!opts.useBonus() && opts.getBonusSum() == 0) {
                bonusView.setValue(null);
                bonusView.setProgressVisible(true);
            }
        }

        ClientInfo currentClient = getSelectedClientInfo();
        if (entityBalanceView != null && currentClient != null && currentClient.isTaxophoneCanViewBalance()) {
            // The entity amount is cleared whenever the balance is viewable, but a spinner goes
            // only on a visible row.
            entityBalanceView.setAmount(null);

            if (entityBalanceView.getVisibility() == VISIBLE) {
                entityBalanceView.setProgress(true);
            }
        }

        if (individualBalanceView != null && currentClient != null && currentClient.isTaxophoneCanViewBalance()) {
            if (individualBalanceView.getVisibility() == VISIBLE) {
                individualBalanceView.setProgress(true);
            }
        }

    }

    public void setUserDataLoadComplete(boolean isResourceChanged) {
        // Lets the host mark balances as loaded, so later rebuilds skip the spinners.
        userDataLoaded = isResourceChanged;
    }

    private void onCardDeleteError(Throwable throwable) {
        // Rebuilding the card rows removes the placeholder before the error message.
        refreshCards();
        requestPermission(R.string.activity_delete_card_error);
        logError(throwable);
    }

    @Override
    protected ClientInfo getSelectedClientInfo() {
        ClientInfoRepository clientRepo = ClientInfoRepository.getInstance();
        ClientInfo currentClient;
        // On the finish and edit screens the client comes from the active order's client id.
        // Example: order client id 7 with a client of id 7 in the list returns that client; id 0,
        // no order or no match falls back to the current client.
        if (viewState != OrderScreen2.FINISH_ORDER_SCREEN && viewState != OrderScreen2.ORDER_EDIT) {
            currentClient = clientRepo.getCurrentClient();
        } else {
            CreatedOrder createdOrder = OrderController.getInstance().getActiveOrder();
            if (createdOrder != null) {
                int clientId = createdOrder.getClientId();
                if (clientId > 0) {
                    List clientInfoList = clientRepo.getClientList();
                    if (clientInfoList != null && !clientInfoList.isEmpty()) {
                        for (ClientInfo clientInfo : (List<ClientInfo>) clientInfoList) {
                            if (clientInfo != null && clientInfo.getId() == clientId) {
                                currentClient = clientInfo;
                                return currentClient;
                            }
                        }
                    }
                }
            }
            currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        }

        return currentClient;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset so this attach shows balance spinners again.
        userDataLoaded = false;
        subscribeToCardSelection();
        // Subscriptions start in this order; each later adds its own rebuild when it completes.
        loadCardsWithTimeout();
        subscribeBalanceUpdates();
    }

    private io.reactivex.Completable fetchClientBalance() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        // Requests promo codes for the current client and ignores the result; with no client it
        // completes at once.
        return (currentClient != null) ? PromotionRepository.getInstance().requestPromoCodes(currentClient.getId()).ignoreElement() : io.reactivex.Completable.complete();
    }

    private void subscribeBalanceUpdates() {
        // Promo codes are refreshed only on the main screen.
        if (viewState != OrderScreen2.MAIN_SCREEN) {
            return;
        }

        // Old codes are cleared before the request, and completion rebuilds the list with the new
        // ones.
        PromotionRepository.getInstance().clearPromoCodes();
        Disposable d = fetchClientBalance().subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::onAttached, AppLogger.getInstance()::logException);

        disposables.add(d);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposed first so no pending callback rebuilds the detached view.
        disposables.clear();
        dismissProgress();
        // The card count for the selected client is passed to analytics.
        cards = getCards();
        AnalyticsTracker.getInstance().setHasBankCard(cards.size());
        unsubscribeBalance();
        setActive(false);
        super.onDetachedFromWindow();
    }

    private List<CardForStorage> getCards() {
        ClientInfo currentClient = getSelectedClientInfo();
        // A null client gets an empty list. A family simple user gets the gate owner's cards only
        // if the family uses bank cards, else an empty list.
        if (currentClient != null) {
            if (currentClient.isFamilyAccountForSimpleUser()) {
                if (currentClient.isFamilyAccountUseBankCard()) {
                    String token = currentClient.getPaymentGateOwnerId();
                    return PaymentManager.getInstance().getCardsForFamily(token);
                } else {
                    return new ArrayList<>();
                }
            } else {
                return PaymentManager.getInstance().getCards();
            }
        } else {
            return new ArrayList<>();
        }
    }

    public static boolean isCashlessAvailable(ClientInfo clientInfo) {
        if (clientInfo != null) {
            // Family simple users need both family cashless use and a cashless account; others
            // need only the cashless account; null gives false.
            if (clientInfo.isFamilyAccountForSimpleUser()) {
                return clientInfo.isFamilyAccountUseCashless() && clientInfo.isUseCashlessAccount();
            } else return clientInfo.isUseCashlessAccount();
        }
        return false;
    }

    /**
     * Callbacks this list uses to hand work to its host: screen and payment changes, loading
     * state, scroll state, and requests for bonus, codes, family account, funds, cards and
     * authorization.
     */
    public interface PaymentListener {

        void onFinishScreenChanged();

        void onPaymentChanged();

        void setLoading(boolean isLoading);

        void onBonusRequested();

        void onScrollStateChanged2(boolean canScrollDown, boolean canScrollUp);

        void onPaymentTypeChanged(PaymentType paymentType);

        void onAuthorizationRequired(String authorizationPath);

        void onAddCardRequested();

        void onCodesRequested();

        void onFamilyAccountRequested();

        void onAddFundsRequested();
    }

    /**
     * Payment kinds the rows select. GP has no order-edit handling, and CARD, SBP and SBER share
     * card-id checks in isPaymentTypeUsable.
     */
    public enum PaymentType {
        CASH, CASHLESS, CARD, QR, GP, SBER, SBP
    }
}
