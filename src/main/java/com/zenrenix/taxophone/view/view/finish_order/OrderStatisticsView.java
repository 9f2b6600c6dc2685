/*
 * Shows a finished or past taxi order's trip time, distance, total cost and a breakdown of how the
 * cost was paid, in one of three string-selected modes: "payment", "completion" and "history".
 * onAttached runs each render: it sets the title and text sizes for the mode, writes the trip
 * details, then calls showInvoiceRows. showInvoiceRows builds an InvoiceParams snapshot, from
 * PaymentManager and the active order or from the stored history item, and passes it to
 * InvoiceFiller. InvoiceFiller picks a bonus or plain layout and writes into five label/value rows
 * plus two shared value views. applyCardStyle runs last because it reads the filled third row.
 * setCurrentDisplayType must be called before a render for the mode to apply.
 */
package com.zenrenix.taxophone.view.view.finish_order;

import appstate.PaymentManager;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderDetails;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrderHistoryPaymentOptions;
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.List;

import app.client.ClientInfoRepository;

import app.widget.OverScrollContainer;

import app.order.OrderController;

/**
 * Views are bound once and reused on every render, so a fill branch that does not touch a view
 * leaves whatever visibility, text, height or margin an earlier render gave it.
 */
public class OrderStatisticsView extends OverScrollContainer {

    private TextView titleView;
    private TextView timeView;
    private TextView costView;
    private TextView distanceView;
    /**
     * Value column shared by rows one and two when setRowTextsWithCommission merges them for card
     * or known-client cashless payments.
     */
    private TextView paymentLine12Value;
    /**
     * Value column shared by rows two and three when the bonus layout merges them through
     * setRowTexts for a card payment.
     */
    private TextView paymentLine23Value;

    /**
     * Row labels; the filler's helpers map to them out of order: setFirstLine to row one,
     * setPrimaryLine to row two, setCommissionLine to row three, setThirdLine to row four,
     * setSecondLine to row five.
     */
    private TextView firstLineText;
    private TextView secondLineText;
    private TextView thirdLineText;
    private TextView fourthLineText;
    private TextView fifthLineText;

    private TextView firstLineValue;
    private TextView secondLineValue;
    private TextView thirdLineValue;
    private TextView fourthLineValue;
    private TextView fifthLineValue;

    private View rootView;

    /**
     * Compared by string equality in getAmountString, getInvoiceParams, applyCardStyle and
     * onAttached; any other value takes the default branches, where onAttached hides rows one to
     * three and applyCardStyle leaves the background and padding untouched.
     */
    private String displayType = "payment";
    /**
     * Supplies the sums only in "history" mode, but InvoiceFiller checks it in every mode: when it
     * is non-null, client type and client lookup use it instead of the active order.
     */
    private OrdersHistoryItem historyItem;

    /**
     * Inflation happens here so that every view field is bound before any public method or
     * onAttached can run.
     */
    public OrderStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    private void inflateLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true the layout becomes a child of this container and the returned
        // view is this container, so the lookups in bindViews search the inflated tree.
        View view = inflater.inflate(R.layout.layout_order_statistics, this, true);
        bindViews(view);
    }

    private void bindViews(View view) {
        // Target of the background and padding set by applyCardStyle.
        rootView = view.findViewById(R.id.statistics_root);
        titleView = view.findViewById(R.id.order_statistics_title);
        timeView = view.findViewById(R.id.order_statistics_time);
        costView = view.findViewById(R.id.order_statistics_cost);
        distanceView = view.findViewById(R.id.order_statistics_distance);
        paymentLine12Value = view.findViewById(R.id.payment_1_2_line_value);
        paymentLine23Value = view.findViewById(R.id.payment_2_3_line_value);

        firstLineText = view.findViewById(R.id.order_statistics_first_line_text);
        secondLineText = view.findViewById(R.id.order_statistics_second_line_text);
        thirdLineText = view.findViewById(R.id.order_statistics_third_line_text);
        fourthLineText = view.findViewById(R.id.order_statistics_four_line_text);
        fifthLineText = view.findViewById(R.id.order_statistics_five_line_text);

        firstLineValue = view.findViewById(R.id.order_statistics_first_line_value);
        secondLineValue = view.findViewById(R.id.order_statistics_second_line_value);
        thirdLineValue = view.findViewById(R.id.order_statistics_third_line_value);
        fourthLineValue = view.findViewById(R.id.order_statistics_four_line_value);
        fifthLineValue = view.findViewById(R.id.order_statistics_five_line_value);
    }

    /**
     * Time and distance are always written; cost is passed through as already formatted text.
     */
    private void setTripDetails(String time, String distance, String cost) {
        timeView.setText(time);

        // Cost shows only while the order controller flag is set; otherwise it is cleared so a
        // cost from an earlier render does not stay on screen.
        if (OrderController.getInstance().isFlagSet())
            costView.setText(cost);
        else
            costView.setText(null);

        distanceView.setText(distance);
    }

    /**
     * Checks in order: an insufficient hold returns the total with formatPriceWithKey, then order
     * editing returns the total with formatPrice, otherwise getNonHoldCostAmountValue decides.
     * Both displayType branches run the same hold check, so the first step does not depend on the
     * mode.
     */
    private String getAmountString() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (displayType.equals("completion")) {
            if (paymentManager.getPaymentOptions().isHoldInsufficient()) {
                return paymentManager.formatPriceWithKey(paymentManager.getTotalSum());
            }
        } else {
            if (paymentManager.getPaymentOptions().isHoldInsufficient()) {
                return paymentManager.formatPriceWithKey(paymentManager.getTotalSum());
            }
        }

        if (OrderController.getInstance().isOrderEditAllowed())
            return paymentManager.formatPrice(paymentManager.getTotalSum());
        else
            return getNonHoldCostAmountValue();
    }

    /**
     * In "payment" or "completion" mode, a card choice or a positive card sum selects the total
     * with commission; any other mode or payment selects the plain total. Example: in "completion"
     * with cardSum 0 and useCard false, the plain total is used.
     */
    private String getNonHoldCostAmountValue() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        double value;

        if ((displayType.equals("completion") || displayType.equals("payment"))
            && (paymentManager.getPaymentOptions().useCard() || (paymentManager.getPaymentOptions().getCardSum() > 0))) {
            value = paymentManager.getTotalWithCommission();
        } else {
            value = paymentManager.getTotalSum();
        }

        return paymentManager.formatPriceWithKey(value);
    }

    /**
     * Hides rows one to three only; rows four and five and the two shared value views keep their
     * current state.
     */
    private void hideExtraRows() {
        setRowVisibility(firstLineText, firstLineValue, View.GONE);
        setRowVisibility(secondLineText, secondLineValue, View.GONE);
        setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
    }

    /**
     * Stores the mode without re-rendering; it applies on the next onAttached or
     * setCurrentHistoryItem.
     */
    public void setCurrentDisplayType(String type) {
        displayType = type;
    }

    /**
     * Sets the same visibility on a label and its value so the pair never shows half a row.
     */
    private void setRowVisibility(TextView label, TextView value, int visibility) {
        label.setVisibility(visibility);
        value.setVisibility(visibility);
    }

    /**
     * Params are null only in "history" mode with no item; an unset controller flag also hides the
     * breakdown, matching the cost being hidden in setTripDetails.
     */
    private void showInvoiceRows() {
        InvoiceParams params = getInvoiceParams();

        if ((params == null) || !OrderController.getInstance().isFlagSet()) {
            hideExtraRows();
            return;
        }

        // Rows one to three are made visible before filling; the filler then hides the ones its
        // branch does not use.
        setRowVisibility(firstLineText, firstLineValue, View.VISIBLE);
        setRowVisibility(secondLineText, secondLineValue, View.VISIBLE);
        setRowVisibility(thirdLineText, thirdLineValue, View.VISIBLE);

        new InvoiceFiller().fillInvoice(params);
    }

    /**
     * Plain snapshot of the amounts and payer used by one fill. In "history" mode cardCommission
     * stays 0 because the history options are not read for it, and paySystem stays null when no
     * payment flag matches.
     */
    public static class InvoiceParams {
        public double bonusSum;
        public double cashSum;
        public double cashlessSum;
        public double cardSum;
        public double cardCommission;

        public String clientName;

        public OrdersHistoryItem.PaySystem paySystem;

        public InvoiceParams(double bonusSum, double cashSum,
                             double cashlessSum, double cardSum,
                             double cardCommission, String clientName,
                             OrdersHistoryItem.PaySystem paySystem) {
            this.bonusSum = bonusSum;
            this.cashSum = cashSum;
            this.cashlessSum = cashlessSum;
            this.cardSum = cardSum;
            this.cardCommission = cardCommission;

            this.clientName = clientName;

            this.paySystem = paySystem;
        }
    }

    /**
     * Builds params from live payment options for "payment"/"completion", from historyItem for
     * "history", and returns all-zero params with null name and pay system for any other mode.
     */
    private InvoiceParams getInvoiceParams() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        double bonusSum = 0;
        double cashSum = 0;
        double cashlessSum = 0;
        double cardSum = 0;
        double cardCommission = 0;

        String clientName = null;

        OrdersHistoryItem.PaySystem paySystem = null;

        if (displayType.equals("completion") || displayType.equals("payment") ) {
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();
            bonusSum = paymentOptions.getBonusSum();
            cashSum = paymentOptions.getCashSum();
            cashlessSum = paymentOptions.getCashlessSum();
            cardSum = paymentOptions.getCardSum();
            cardCommission = paymentOptions.getCardCommission();

            // Client name comes from the active order; with no active order it stays null, which
            // formatPaymentLabel turns into the cashless label.
            @Nullable CreatedOrder order = OrderController.getInstance().getActiveOrder();
            if (order != null) clientName = order.getClientName();

            // First matching flag wins, so options flagged both SberPay and card give SBER_PAY;
            // this live branch has no Apple Pay check.
            if (paymentOptions.isSberPaymentSystem()) paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            else if (paymentOptions.isCardPaymentSystem()) paySystem = OrdersHistoryItem.PaySystem.CARD;
            else if (paymentOptions.isGooglePaymentSystem()) paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            else if (paymentOptions.isQrPaymentSystem()) paySystem = OrdersHistoryItem.PaySystem.QR;
            else if (paymentOptions.isSbpPaymentSystem()) paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;

        } else if (displayType.equals("history")) {
            // Null tells showInvoiceRows to hide the breakdown rows.
            if (historyItem == null) return null;
            OrderHistoryPaymentOptions options = historyItem.getPaymentOptions();
            // Missing history payment options leave all sums at 0, so the filler reaches its
            // nothing-paid branch.
            if (options != null) {
                bonusSum = options.getBonusSum();
                cashSum = options.getCashSum();
                cashlessSum = options.getCashlessSum();
                cardSum = options.getCardSum();
            }

            clientName = historyItem.getClientName();

            // Same first-match priority as the live branch, with an Apple Pay check inserted
            // before QR.
            if (historyItem.isSberPayUsed()) paySystem = OrdersHistoryItem.PaySystem.SBER_PAY;
            else if (historyItem.isCardPayUsed()) paySystem = OrdersHistoryItem.PaySystem.CARD;
            else if (historyItem.isGooglePayUsed()) paySystem = OrdersHistoryItem.PaySystem.GOOGLE_PAY;
            else if (historyItem.isApplePayUsed()) paySystem = OrdersHistoryItem.PaySystem.APPLE_PAY;
            else if (historyItem.isQrPayUsed()) paySystem = OrdersHistoryItem.PaySystem.QR;
            else if (historyItem.isSbpPayUsed()) paySystem = OrdersHistoryItem.PaySystem.SBP_PAY;

        }

        return new InvoiceParams(bonusSum, cashSum, cashlessSum,
                cardSum, cardCommission, clientName, paySystem);
    }

    /**
     * Inner class so it can write the outer view fields and read historyItem directly; a new
     * instance is created per render and it keeps no state of its own.
     */
    private class InvoiceFiller {
        void fillInvoice(InvoiceParams params) {

            if (params == null) return;

            // Any positive bonus picks the bonus layout whatever the other sums are; for example
            // bonus 50 with card 200 gives a bonus layout that also shows the card row.
            if (params.bonusSum > 0)
                fillBonusInvoice(params);
            else
                fillPaymentInvoice(params);
        }

        /**
         * Returns an empty string when no card sum was paid, which makes setRowTexts and
         * setRowTextsWithCommission hide the label. SberPay, SBP, card and null pay systems all
         * get the generic card string.
         */
        private String getPaySystemLabel(InvoiceParams params) {
            if (params.cardSum > 0) {
                if (params.paySystem == OrdersHistoryItem.PaySystem.GOOGLE_PAY)
                    return "Google Pay:";
                else if (params.paySystem == OrdersHistoryItem.PaySystem.APPLE_PAY)
                    return "Apple Pay:";
                else if (params.paySystem == OrdersHistoryItem.PaySystem.QR)
                    return getResources().getString(R.string.select_payment_options_qr);
                else
                    return getResources().getString(
                            R.string.order_statistics_card);
            }

            return "";

        }

        /**
         * Linear scan returning the first entry with the given id, skipping null entries; returns
         * null for a null or empty list or when no id matches.
         */
        private ClientInfo findClientInfo(List<ClientInfo> clientInfoList,
                                          int clientId) {

            if (clientInfoList == null || clientInfoList.isEmpty())
                return null;

            ClientInfo foundClientInfo = null;

            for (ClientInfo clientInfo : clientInfoList) {
                if (clientInfo == null)
                    continue;

                if (clientInfo.getId() == clientId) {
                    foundClientInfo = clientInfo;
                    break;
                }
            }

            return foundClientInfo;
        }

        /**
         * With a history item only the family text (for owner or member orders) or the individual
         * text can come back, never the entity text. Otherwise the active order's client id is
         * looked up, and the result is empty when there is no order, the id is not positive or the
         * client is not found.
         */
        private String getClientTypeText() {
            String clientTypeLabel = "";

            if (historyItem != null) {
                if (historyItem.isFamilyOwnerOrder())
                    clientTypeLabel = getResources().getString(
                            R.string.nav_item_favorites_family_msg);
                else if (historyItem.isFamilyMemberOrder())
                    clientTypeLabel = getResources().getString(
                            R.string.nav_item_favorites_family_msg);
                else
                    clientTypeLabel = getResources().getString(
                            R.string.activity_balance_item_client_type_individual);
            } else {
                @Nullable CreatedOrder order = OrderController.getInstance().getActiveOrder();

                if (order != null) {

                    final int accountId = order.getClientId();

                    if (accountId > 0) {
                        List<ClientInfo> clientList = ClientInfoRepository
                                .getInstance().getClientList();

                        ClientInfo clientInfo = findClientInfo(clientList,
                                accountId);

                        clientTypeLabel = getClientTypeLabel(clientInfo);
                    }
                }
            }

            return clientTypeLabel;
        }

        /**
         * Entity is checked first, then the family flag for a simple user, else individual; a null
         * client gives an empty string so the caller's label view is hidden.
         */
        private String getClientTypeLabel(ClientInfo clientInfo) {
            String clientTypeLabel = "";

            if (clientInfo != null) {

                if (clientInfo.isEntityClientType())
                    clientTypeLabel = getResources()
                            .getString(
                                    R.string.activity_balance_item_client_type_entity);
                else {

                    if (clientInfo.isFamilyAccountForSimpleUser())
                        clientTypeLabel = getResources().getString(
                                R.string.nav_item_favorites_family_msg);
                    else
                        clientTypeLabel = getResources()
                                .getString(
                                        R.string.activity_balance_item_client_type_individual);
                }
            }

            return clientTypeLabel;
        }

        /**
         * Takes the client id from the history item's details when an item is set, else from the
         * active order; returns null for missing details, no active order, or a non-positive id,
         * before the repository is queried.
         */
        private ClientInfo findOrderClientInfo() {
            int clientId;

            if (historyItem != null) {
                OrderDetails historyItemDetails = historyItem
                        .getHistoryItemDetails();

                if (historyItemDetails == null)
                    return null;

                clientId = historyItemDetails.getClientId();

                if (clientId <= 0)
                    return null;
            } else {
                @Nullable CreatedOrder order = OrderController.getInstance().getActiveOrder();

                if (order == null)
                    return null;

                clientId = order.getClientId();

                if (clientId <= 0)
                    return null;

            }

            List<ClientInfo> clientList = ClientInfoRepository.getInstance()
                    .getClientList();

            ClientInfo clientInfo = findClientInfo(clientList, clientId);

            return clientInfo;
        }

        /**
         * Bonus layout: bonuses go to row five, card or cash amounts to rows two and three, and
         * commission to row four.
         */
        private void fillBonusInvoice(InvoiceParams params) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // bonuses line
            setSecondLine(
                    getResources().getString(R.string.order_statistics_bonuses),
                    String.format(paymentManager.getCurrencyFormat(),
                            params.bonusSum));

            // Row one stays visible but gets zero height, so it takes no space; fillPaymentInvoice
            // restores its height on a later plain fill.
            firstLineText.setVisibility(View.VISIBLE);
            firstLineValue.setVisibility(View.VISIBLE);

            firstLineValue.setHeight(0);
            firstLineText.setHeight(0);

            fifthLineText.setVisibility(View.VISIBLE);
            fifthLineValue.setVisibility(View.VISIBLE);

            // Card payment: SberPay and SBP show one labelled amount in row two with row three
            // hidden, while other card systems merge rows two and three.
            if (params.cardSum > 0) {
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {
                    paymentLine23Value.setVisibility(View.GONE);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);

                    setPrimaryLine("SberPay",
                            paymentManager.formatPriceWithKey(params.cardSum));
                } else if (params.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY) {
                    // The SBP title is the string resource template formatted with the stored SBP
                    // card number, or with an empty string when none is stored; trim strips
                    // whitespace left at either end.
                    String template = getContext().getString(R.string.sbp_payment_option_title);
                    @Nullable CardForStorage sbpCard = paymentManager.getPaymentOptions().getSbpCard();
                    String cardNumber = (sbpCard != null) ? sbpCard.getNumber() : "";
                    String titleText = String.format(template, cardNumber).trim();
                    paymentLine23Value.setVisibility(View.GONE);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);

                    setPrimaryLine(titleText, paymentManager.formatPriceWithKey(params.cardSum));
                } else {
                    // Row two label gets the client type, row three label the pay system label,
                    // and the card amount goes into the shared 2/3 value; setRowTexts hides the
                    // separate values of rows two and three.
                    thirdLineText.setVisibility(View.VISIBLE);
                    paymentLine12Value.setVisibility(View.GONE);
                    paymentLine23Value.setVisibility(View.VISIBLE);

                    setRowTexts(secondLineText, thirdLineText,
                            paymentLine23Value, getClientTypeText(),
                            getPaySystemLabel(params),
                            paymentManager.formatPriceWithKey(params.cardSum));
                }

                // Commission goes to row four with a small top margin; the early return skips the
                // trailing steps that would hide row four and reset its margin.
                if (params.cardCommission > 0) {
                    fourthLineText.setVisibility(View.VISIBLE);
                    fourthLineValue.setVisibility(View.VISIBLE);

                    setThirdLine(
                            getResources().getString(
                                    R.string.order_statistics_card_commission),
                            paymentManager
                                    .formatPriceWithKey(params.cardCommission));

                    setTopMargin(
                            fourthLineText,
                            (int) getResources().getDimension(
                                    R.dimen.smallest_margin));

                    return;
                }
            } else {
                // No card: cash and cashless together put cash in row two and cashless in row
                // three, labelled with the client name plus a colon or the cashless text.
                if ((params.cashSum > 0) && (params.cashlessSum > 0)) {
                    setPrimaryLineResource(R.string.order_statistics_cash,
                            paymentManager.formatPriceWithKey(params.cashSum));

                    setCommissionLine(formatPaymentLabel(params.clientName),
                            paymentManager.formatPriceWithKey(params.cashlessSum));
                } else {
                    // Single source: cashless is labelled by client, and cash is labelled QR only
                    // when the pay system is QR.
                    if (params.cashlessSum > 0) {
                        setPrimaryLine(formatPaymentLabel(params.clientName),
                                paymentManager.formatPriceWithKey(params.cashlessSum));

                        paymentLine12Value.setVisibility(View.GONE);
                    } else if (params.cashSum > 0) {
                        setPrimaryLineResource((params.paySystem == OrdersHistoryItem.PaySystem.QR)? R.string.select_payment_options_qr : R.string.order_statistics_cash,
                                paymentManager.formatPriceWithKey(params.cashSum));
                    } else {
                        // Nothing was paid, so row two is emptied.
                        setPrimaryLine(null, null);

                        setRowVisibility(thirdLineText, thirdLineValue, View.INVISIBLE);
                    }

                    // Every single-source case ends with row three empty and hidden and the merged
                    // 2/3 value cleared.
                    thirdLineText.setText(null);
                    thirdLineValue.setText(null);

                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);

                    paymentLine23Value.setText(null);
                }

                // Row four text is cleared in all non-card cases.
                fourthLineText.setText(null);
                fourthLineValue.setText(null);
            }

            // Reached by every path except card-with-commission: hides row four and removes the
            // top margin an earlier commission fill gave it.
            fourthLineText.setVisibility(View.GONE);
            fourthLineValue.setVisibility(View.GONE);

            setTopMargin(fourthLineText, 0);
        }

        /**
         * The layout params are cast to MarginLayoutParams, so the view's parent must supply
         * margin params; a null view is ignored, and setLayoutParams plus requestLayout make the
         * new margin take effect.
         */
        private void setTopMargin(View view, int margin) {
            if (view != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view
                        .getLayoutParams();

                if (params != null) {
                    params.topMargin = margin;
                }

                view.setLayoutParams(params);
                view.requestLayout();
            }
        }

        /**
         * The fourth and fifth rows and both shared values are cleared first because a previous
         * bonus fill may have left them set.
         */
        private void fillPaymentInvoice(InvoiceParams params) {
            PaymentManager paymentManager = PaymentManager.getInstance();

            // Row two starts with no top margin in the plain layout.
            setTopMargin(secondLineText, 0);

            fifthLineText.setVisibility(View.GONE);
            fifthLineValue.setVisibility(View.GONE);

            fifthLineText.setText(null);
            fifthLineValue.setText(null);

            fourthLineText.setVisibility(View.GONE);
            fourthLineValue.setVisibility(View.GONE);

            fourthLineText.setText(null);
            fourthLineValue.setText(null);

            paymentLine12Value.setText(null);
            paymentLine23Value.setText(null);

            // Undoes the zero height a bonus fill gives row one: a fixed height is set first, then
            // the utility is applied to both views before this fill writes the row.
            firstLineText.setHeight((int) getResources()
                    .getDimension(R.dimen.normal_margin));
            firstLineValue.setHeight((int) getResources()
                    .getDimension(R.dimen.normal_margin));

            ViewAnimationUtils.setWrapContentHeight(firstLineText);
            ViewAnimationUtils.setWrapContentHeight(firstLineValue);

            // Card payment: SberPay and SBP put one labelled amount in row one; other systems
            // merge rows one and two with the card amount in the shared 1/2 value.
            if (params.cardSum > 0) {
                if (params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY) {

                    // With order editing allowed the shown value is the cashless sum without the
                    // key format; otherwise it is the card sum with it.
                    setFirstLine(
                            "SberPay",
                            OrderController.getInstance().isOrderEditAllowed() ?
                                    paymentManager.formatPrice(params.cashlessSum) : paymentManager.formatPriceWithKey(params.cardSum)
                    );

                } else if (params.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY) {
                    String template = getContext().getString(R.string.sbp_payment_option_title);
                    @Nullable CardForStorage sbpCard = paymentManager.getPaymentOptions().getSbpCard();
                    String cardNumber = (sbpCard != null) ? sbpCard.getNumber() : "";
                    String titleText = String.format(template, cardNumber).trim();

                    setFirstLine(
                            titleText,
                            OrderController.getInstance().isOrderEditAllowed() ?
                                    paymentManager.formatPrice(params.cashlessSum) : paymentManager.formatPriceWithKey(params.cardSum)
                    );

                } else {
                    // Row one label gets the client type, row two label the pay system label, and
                    // the shared 1/2 value the card amount; row three is hidden only when the
                    // commission is exactly 0.
                    setRowTextsWithCommission(
                            firstLineText,
                            secondLineText,
                            paymentLine12Value,
                            getClientTypeText(),
                            getPaySystemLabel(params),
                            paymentManager.formatPriceWithKey(params.cardSum),
                            params.cardCommission
                    );
                }

                // SberPay and SBP show only the first line
                if ((params.paySystem == OrdersHistoryItem.PaySystem.SBER_PAY)
                        || (params.paySystem == OrdersHistoryItem.PaySystem.SBP_PAY)) {
                    // INVISIBLE keeps row two's space under the single line, while GONE removes
                    // row three entirely.
                    secondLineText.setVisibility(View.INVISIBLE);
                    secondLineValue.setVisibility(View.INVISIBLE);
                    thirdLineText.setVisibility(View.GONE);
                    thirdLineValue.setVisibility(View.GONE);
                }

                // Only the row three text is written here; whether it shows depends on the
                // visibility set by the steps above.
                if (params.cardCommission > 0) {
                    setCommissionLineResource(
                            R.string.order_statistics_card_commission,
                            paymentManager
                                    .formatPriceWithKey(params.cardCommission));
                }

            } else if ((params.cashSum > 0) && (params.cashlessSum > 0)) {
                // Cash goes in row one and cashless in row two; allowed editing switches both
                // amounts from formatPriceWithKey to formatPrice.
                if (OrderController.getInstance().isOrderEditAllowed()) {
                    String formattedCashSum = paymentManager.formatPrice(params.cashSum);
                    setFirstLine(getResources().getString(
                            R.string.order_statistics_cash), formattedCashSum);

                    String formattedCashlessSum = paymentManager.formatPrice(params.cashlessSum);
                    setPrimaryLine(formatPaymentLabel(params.clientName), formattedCashlessSum);

                } else {
                    setFirstLineResource(R.string.order_statistics_cash,
                            paymentManager.formatPriceWithKey(params.cashSum));

                    setPrimaryLine(formatPaymentLabel(params.clientName),
                            paymentManager.formatPriceWithKey(params.cashlessSum));

                }
            } else if (params.cashlessSum > 0) {
                // Cashless only: a client found in the repository gives a merged row with the
                // client type and the raw client name; otherwise row one gets the name with a
                // colon, or the cashless text.
                ClientInfo orderClientInfo = findOrderClientInfo();

                if (orderClientInfo != null) {
                    String formattedSum = OrderController.getInstance().isOrderEditAllowed() ?
                            paymentManager.formatPrice(params.cashlessSum) : paymentManager
                            .formatPriceWithKey(params.cashlessSum);

                    // The name is passed without formatPaymentLabel, so a null or empty name hides
                    // the row two label instead of falling back to the cashless text.
                    setRowTextsWithCommission(firstLineText, secondLineText,
                            paymentLine12Value, getClientTypeLabel(orderClientInfo),
                            params.clientName, formattedSum, params.cardCommission);

                } else
                    if (OrderController.getInstance().isOrderEditAllowed()) {
                        String formattedSum = paymentManager.formatPrice(params.cashlessSum);
                        setFirstLine(formatPaymentLabel(params.clientName), formattedSum);
                    } else {
                        String formattedSum = paymentManager.formatPriceWithKey(params.cashlessSum);
                        setFirstLine(formatPaymentLabel(params.clientName), formattedSum);
                    }
            } else if (params.cashSum > 0) {
                // Cash only: the shared value is hidden, row two stays invisible so its space is
                // kept, and row three is removed.
                paymentLine12Value.setVisibility(View.GONE);

                setFirstLineResource((params.paySystem == OrdersHistoryItem.PaySystem.QR)? R.string.select_payment_options_qr : R.string.order_statistics_cash,
                        paymentManager.formatPriceWithKey(params.cashSum));

                setRowVisibility(secondLineText, secondLineValue, View.INVISIBLE);
                setRowVisibility(thirdLineText, thirdLineValue, View.GONE);
            } else {
                // Nothing paid: only the shared 1/2 value is hidden; rows one to three keep
                // whatever text they already held.
                paymentLine12Value.setVisibility(View.GONE);
            }
        }

        /**
         * Row one, the first line of the plain layout.
         */
        private void setFirstLine(String text, @Nullable String value) {
            setLabelAndValue(firstLineText, firstLineValue, text, value);
        }

        private void setFirstLineResource(int stringResId, @Nullable String value) {
            String text = getResources().getString(stringResId);
            setFirstLine(text, value);
        }

        /**
         * Writes row five, which only the bonus layout uses for the bonus amount.
         */
        private void setSecondLine(String text, String value) {
            setLabelAndValue(fifthLineText, fifthLineValue, text, value);
        }

        /**
         * Writes row four, which the bonus layout uses for card commission.
         */
        private void setThirdLine(String text, String value) {
            setLabelAndValue(fourthLineText, fourthLineValue, text, value);
        }

        /**
         * Writes row two.
         */
        private void setPrimaryLine(String text, String value) {
            setLabelAndValue(secondLineText, secondLineValue, text, value);
        }

        private void setPrimaryLineResource(int stringResId, String value) {
            String text = getResources().getString(stringResId);
            setPrimaryLine(text, value);
        }

        /**
         * Writes row three.
         */
        private void setCommissionLine(String text, String value) {
            setLabelAndValue(thirdLineText, thirdLineValue, text, value);
        }

        private void setCommissionLineResource(int stringResId, String value) {
            String text = getResources().getString(stringResId);
            setLabelAndValue(thirdLineText, thirdLineValue, text, value);
        }

        /**
         * A null or empty text hides its own view. The values of rows one and two are always
         * hidden so the shared value stands alone, and row three is hidden only when the
         * commission equals 0.
         */
        private void setRowTextsWithCommission(TextView labelLeft, TextView labelRight,
                                               TextView value, String text0, String text1, String text2, double cardCommission){
            labelLeft.setVisibility(TextUtils.isEmpty(text0) ? View.GONE : View.VISIBLE);

            labelRight.setVisibility(TextUtils.isEmpty(text1) ? View.GONE : View.VISIBLE);

            value.setVisibility(TextUtils.isEmpty(text2) ? View.GONE
                    : View.VISIBLE);

            labelLeft.setText(text0);
            labelRight.setText(text1);
            value.setText(text2);

            if(cardCommission == 0){
                thirdLineText.setVisibility(View.GONE);
            }

            firstLineValue.setVisibility(View.GONE);
            secondLineValue.setVisibility(View.GONE);

            if(cardCommission == 0){
                thirdLineValue.setVisibility(View.GONE);
            }
        }

        /**
         * Same empty-text hiding as setRowTextsWithCommission, but it always hides the values of
         * rows two and three for the bonus layout's merged 2/3 row.
         */
        private void setRowTexts(TextView labelLeft, TextView labelRight,
                                 TextView value, String text0, String text1, String text2) {
            labelLeft.setVisibility(TextUtils.isEmpty(text0) ? View.GONE
                    : View.VISIBLE);

            labelRight.setVisibility(TextUtils.isEmpty(text1) ? View.GONE
                    : View.VISIBLE);

            value.setVisibility(TextUtils.isEmpty(text2) ? View.GONE
                    : View.VISIBLE);

            labelLeft.setText(text0);

            labelRight.setText(text1);

            value.setText(text2);

            secondLineValue.setVisibility(View.GONE);
            thirdLineValue.setVisibility(View.GONE);
        }

        /**
         * Only sets text; visibility is left to the callers.
         */
        private void setLabelAndValue(TextView labelView, TextView valueView,
                                      String text, String value) {
            labelView.setText(text);
            valueView.setText(value);
        }
    }

    /**
     * "payment" and "completion" get a bottom-shadow background with normal side padding;
     * "history" gets rounded corners with wider side padding. Other modes return before
     * setPadding, leaving padding unchanged.
     */
    private void applyCardStyle() {
        int paddingStart;
        int paddingTop;
        int paddingEnd;
        int paddingBottom;

        switch (displayType) {
            case "completion":
            case "payment":
                rootView.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.bottom_sided_rect_shadow_background));


                paddingStart = (int) getResources().getDimension(
                        R.dimen.normal_margin);
                paddingTop = (int) getResources().getDimension(
                        R.dimen.smallest_margin);
                paddingEnd = (int) getResources().getDimension(
                        R.dimen.normal_margin);
                paddingBottom = (int) getResources().getDimension(
                        R.dimen.small_margin);
                break;

            case "history":
                rootView.setBackground(ContextCompat.getDrawable(getContext(),
                        R.drawable.round_corners_background));

                paddingStart = (int) getResources().getDimension(
                        R.dimen.large_icon_size);
                paddingTop = (int) getResources().getDimension(
                        R.dimen.small_margin);
                paddingEnd = (int) getResources().getDimension(
                        R.dimen.large_icon_size);

                // A visible, non-empty third value, such as a cashless line or a commission, gets
                // the larger bottom padding; this reads the fill result, so it must run after
                // showInvoiceRows.
                if ((thirdLineValue.getVisibility() == View.VISIBLE)
                        && !thirdLineValue.getText().equals("")) {
                    paddingBottom = (int) getResources().getDimension(
                            R.dimen.medium_margin);
                } else {
                    paddingBottom = (int) getResources().getDimension(
                            R.dimen.small_margin);
                }
                break;

            default:
                return;
        }

        rootView.setPadding(paddingStart, paddingTop, paddingEnd, paddingBottom);
    }

    /**
     * Dimensions resolve to pixels and are applied with COMPLEX_UNIT_PX so they are not scaled
     * twice; the int cast drops any fraction. The title and cost views keep their layout sizes.
     */
    private void setTextSizes(boolean isHistoryDisplay) {
        int textSize;

        if (isHistoryDisplay) {
            textSize = (int) getResources().getDimension(R.dimen.secondary_text_size);
        } else {
            textSize = (int) getResources().getDimension(R.dimen.medium_text_size);
        }

        timeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        distanceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        firstLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fourthLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fifthLineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        firstLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        secondLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        thirdLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fourthLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        fifthLineValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    /**
     * Runs when the container is attached and again from setCurrentHistoryItem, so it rebuilds
     * every piece of state from the current mode each time.
     */
    @Override
    public void onAttached() {
        OrderController orderController = OrderController.getInstance();

        switch (displayType) {
            case "payment":
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.finish_order_payment_options_title);

                setTextSizes(false);

                setTripDetails(orderController.getTripTimeText(),
                        orderController.getTripDistanceText(),
                        getAmountString());

                showInvoiceRows();

                break;

            case "completion":
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.order_state_finished_desc);

                setTextSizes(false);

                setTripDetails(orderController.getTripTimeText(),
                        orderController.getTripDistanceText(),
                        getAmountString());

                showInvoiceRows();

                break;

            case "history":
                titleView.setVisibility(View.GONE);
                titleView.setText(null);

                setTextSizes(true);

                // Without loaded details or payment options, the history render leaves the trip
                // text and rows from the previous render in place.
                if ((historyItem != null) && historyItem.isDetailsLoaded()) {
                    OrderHistoryPaymentOptions paymentOptions = historyItem
                            .getPaymentOptions();

                    if (paymentOptions != null) {
                        PaymentManager paymentManager = PaymentManager
                                .getInstance();

                        double totalSum = paymentOptions.getTotalSum();
                        // The two branches differ only in formatting the total with formatPrice or
                        // formatPriceWithKey.
                        if (orderController.isOrderEditAllowed()) {
                            String amount = PaymentManager.getInstance().formatPrice(totalSum);

                            setTripDetails(paymentOptions.getTripTimeText(),
                                    paymentOptions.getTripDistanceText(), amount);

                            showInvoiceRows();
                        } else {
                            setTripDetails(paymentOptions.getTripTimeText(),
                                    paymentOptions.getTripDistanceText(),
                                    paymentManager.formatPriceWithKey(totalSum));

                            showInvoiceRows();
                        }
                    }
                }

                break;

            // Unknown modes show the live trip details and hide rows one to three without building
            // any invoice.
            default:
                setTripDetails(orderController.getTripTimeText(),
                        orderController.getTripDistanceText(),
                        getAmountString());

                hideExtraRows();

                break;
        }

        // Runs last because its history padding reads the third row that the fill just set.
        applyCardStyle();
    }

    /**
     * Stores the item and re-renders at once; in a non-history mode the item still steers the
     * client lookups in InvoiceFiller.
     */
    public void setCurrentHistoryItem(OrdersHistoryItem item) {
        historyItem = item;
        onAttached();
    }

    /**
     * A non-empty name gets a colon appended, for example "Client" becomes "Client:"; a null or
     * empty name is replaced by the cashless string.
     */
    private String formatPaymentLabel(String labelText) {
        if (!TextUtils.isEmpty(labelText))
            labelText += ":";
        else
            labelText = getResources().getString(
                    R.string.order_statistics_cashless);

        return labelText;
    }
}
