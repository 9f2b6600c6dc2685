/*
 * Abstract base for payment menu views that bundles read-only checks on shared singletons: the
 * selected crew type, the current client, payment options and stored cards. Subclasses call these
 * checks to decide what to show. The static helpers choose the order button's text resource and
 * text layout from whether a crew type is selected and from the order mode. The protected drawable
 * and bitmap fields are left for subclasses to fill, and buildIconBitmap renders a
 * BankCardIconView into a Bitmap.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.client.ClientInfoRepository;
import crewtypes.CrewTypeManager;
import app.order.OrderController;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.view.view.BankCardIconView;
import com.zenrenix.taxophone.view.view.FooterButtonView;

import java.util.List;

public abstract class PaymentMenuBaseView extends OverScrollContainer {
    protected Drawable drawableIcon;
    protected Drawable drawableCache;
    protected Bitmap bitmapIcon;
    protected Bitmap bitmapCache;

    /**
     * Auction orders need all three of these: a current client, its auction permission, and a
     * selected crew type that allows auctions. With no client the result is false.
     */
    protected static boolean canUseAuctionOrders() {
        boolean canUse = false;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            canUse = clientInfo.canUseAuctionOrders() &&
                    selectedType != null &&
                    selectedType.canUseAuctionOrders();
        }
        return canUse;
    }

    /**
     * True only in auction mode with a cost above zero.
     */
    protected static boolean hasPositiveBalance() {
        return PaymentManager.getInstance().isAuction() &&
                PaymentManager.getInstance().getAuctionCost() > 0;
    }

    protected static boolean isCrewTypeSelected() {
        return CrewTypeManager.getInstance().hasSelectedType();
    }

    // The full order flow (app_mode 0) walks the order screens step by step.
    protected static boolean isStepByStepMode() {
        return OrderController.getInstance().isFullMode();
    }

    /**
     * Same test as canUseAuctionOrders, but for the given type instead of the selected one.
     */
    protected boolean canUseAuctionForType(CrewType crewType) {
        boolean canUse = false;
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            canUse = clientInfo.canUseAuctionOrders() &&
                    crewType != null &&
                    crewType.canUseAuctionOrders();
        }
        return canUse;
    }

    /**
     * Picks a string resource, and a selected crew type takes priority. Without one, combined mode
     * with payment enabled gives the combined footer text, and every other case gives the
     * create-order text.
     */
    protected static int getOrderButtonText() {
        boolean crewTypeSelected = CrewTypeManager.getInstance().hasSelectedType();
        if (crewTypeSelected)
            return R.string.offer_dialog_negative_line_break;
        else if (CrewTypeManager.getInstance().isCombinedMode()) {
            boolean paymentEnabled = OrderController.getInstance().isPaymentEnabled();
            if (paymentEnabled) return R.string.combined_footer_button_text;
            else return R.string.create_order_btn_text;
        } else
            return R.string.create_order_btn_text;
    }

    /**
     * Pairs with getOrderButtonText: the long double-line layout when a crew type is selected, and
     * the double-word layout otherwise.
     */
    protected static FooterButtonView.TextLayout getOrderButtonType() {
        if (isCrewTypeSelected()) return FooterButtonView.TextLayout.LONG_DOUBLE_LINE;
        else return FooterButtonView.TextLayout.DOUBLE_WORD;
    }

    /**
     * With a selected crew type, the icon's bottom margin is cleared before the view is drawn to a
     * bitmap.
     */
    protected Bitmap buildIconBitmap(int resId, boolean crewTypeSelected) {
        BankCardIconView iconView = new BankCardIconView(getContext());
        iconView.setIcon(resId);
        if (crewTypeSelected) iconView.clearBottomMargin();
        return BitmapUtils.viewToBitmap(iconView);
    }

    /**
     * Counts entries in the client list rather than cards: true only when more than one client
     * record is held.
     */
    protected boolean hasMultipleCards() {
        List<?> clientInfoList = ClientInfoRepository.getInstance().getClientList();
        return clientInfoList != null && clientInfoList.size() > 1;
    }

    /**
     * Bonus payment counts as present when bonus use is switched on or a bonus sum above zero
     * exists; with no payment options the result is false.
     */
    protected boolean hasBonusPayment() {
        boolean hasBonuses = false;
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            hasBonuses = paymentOptions.useBonus() || paymentOptions.getBonusSum() > 0;
        }
        return hasBonuses;
    }

    protected boolean isEntityClient() {
        boolean subOption = false;
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        if (currentClient != null) {
            subOption = currentClient.isEntityClientType();
        }
        return subOption;
    }

    protected boolean isIndividualClient() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isIndividualClientType();
    }

    protected boolean isFamilySimpleUser() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isFamilyAccountForSimpleUser();
    }

    protected boolean isFamilySuperUser() {
        ClientInfo currentClient = ClientInfoRepository.getInstance().getCurrentClient();
        return currentClient != null && currentClient.isFamilyAccountForSuperUser();
    }

    /**
     * Looks up cards by the current client's payment gate owner id, which is null when there is no
     * client. It then checks whether the card chosen in the payment options is flagged by isSbp,
     * comparing ids exactly.
     */
    protected boolean hasSbpCardForGate() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        String inn = client != null ? client.getPaymentGateOwnerId() : null;
        List<CardForStorage> cardList = PaymentManager.getInstance().getCardsForFamily(inn);
        if (cardList != null && !cardList.isEmpty()) {
            String currentCardId = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cardList) {
                if (card != null && card.getCardId().equals(currentCardId) && card.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Searches the full card list, not the family one, for the card id chosen in the payment
     * options that is flagged by isSberPayCard.
     */
    protected boolean hasSberPayCard() {
        List<CardForStorage> cardList = PaymentManager.getInstance().getCards();
        if (cardList != null && !cardList.isEmpty()) {
            String currentCardId = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cardList) {
                if (card != null && card.getCardId().equals(currentCardId) && card.isSberPayCard()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same lookup as hasSbpCardForGate, but over all stored cards instead of the gate owner's.
     */
    protected boolean hasSbpCard() {
        List<CardForStorage> cardList = PaymentManager.getInstance().getCards();
        if (cardList != null && !cardList.isEmpty()) {
            String currentCardId = PaymentManager.getInstance().getPaymentOptions().getUseCard();
            for (CardForStorage card : cardList) {
                if (card != null && card.getCardId().equals(currentCardId) && card.isSbp()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires a current client who is a family super user and has employees.
     */
    protected boolean canManageEmployees() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && isFamilySuperUser() && clientInfo.hasEmployees();
    }

    public PaymentMenuBaseView(Context context) {
        super(context);
    }
}
