/*
 * A ConstraintLayout row for a cashless payment option. It shows an icon, title, subtitle, balance
 * amount, comment, check mark, an add-funds or request-invoice button, and an optional family-edit
 * link. Construction inflates the layout and binds the child views. It then reads the current
 * client from ClientInfoRepository to pick the button label and which of the amount, button and
 * placeholder lines show. Last, it sizes the comment margin and placeholder line mode from the
 * cashless limits that PaymentManager reports. The client is read again on each call rather than
 * cached, so later calls reflect the client at that moment.
 */
package com.zenrenix.taxophone.view.view;

import appstate.PaymentManager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.client.ClientInfoRepository;
import app.order.OrderController;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.select_crew.MultiLineViewPlaceholder;
import com.zenrenix.taxophone.view.view.select_crew.SingleLineViewPlaceholder2;

import auth.AuthProvider;

public class CashlessPaymentOptionView extends ConstraintLayout {

    private ImageView icon;
    private TextView title;
    protected TextView subtitle;
    private TextView amount;
    private ImageView checkIcon;
    private Button addFundsButton;
    private View familyEditClickable;

    private ImageView familyEditIcon;
    private TextView familyEditTitle;
    private TextView comment;
    private MultiLineViewPlaceholder multiLinePlaceholder;
    private SingleLineViewPlaceholder2 singleLinePlaceholder;

    private View titleContainer;

    /**
     * Set only by setActiveTitle and false at construction, so add-funds clicks are ignored until
     * setActiveTitle(true) is called.
     */
    private boolean active;

    public CashlessPaymentOptionView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflating with attachToRoot true makes the layout's views children of this view, which
        // bindViews needs before findViewById can see them.
        LayoutInflater.from(getContext()).inflate(R.layout.cashless_for_individual_item_view, this, true);

        // The two update calls below dereference the bound fields, so bindViews must run first.
        bindViews();
        updatePaymentState();
        updateCashlessLabel();
    }

    /**
     * With no current client nothing changes and the inflated layout's defaults stay. Invoice
     * payment takes priority over the add-funds logic.
     */
    private void updatePaymentState() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo != null) {
            if (canRequestInvoice()) {
                addFundsButton.setText(R.string.request_invoice_btn_text);
                addFundsButton.setVisibility(VISIBLE);
            } else {
                addFundsButton.setText(R.string.add_funds_bnt_title);

                boolean canPayByCard = clientInfo.isCanRefillBalanceByBankCard();
                boolean canViewBalance = clientInfo.isTaxophoneCanViewBalance();
                boolean isFamilySimpleUser = clientInfo.isFamilyAccountForSimpleUser();
                boolean cashDenied = clientInfo.isCashDenied();

                // Denied cash hides only the button; the amount keeps whatever visibility it had.
                if (cashDenied) {
                    addFundsButton.setVisibility(GONE);
                } else if (isFamilySimpleUser || !canPayByCard || !canViewBalance) {
                    addFundsButton.setVisibility(GONE);
                    amount.setVisibility(GONE);
                } else {
                    // Reached only when card refill and balance viewing are both allowed.
                    // setActiveTitle later overrides this enabled state.
                    addFundsButton.setEnabled(canPayByCard);
                    if (canPayByCard && (canViewBalance || clientInfo.isEntityClientType())) {
                        addFundsButton.setVisibility(VISIBLE);
                        amount.setVisibility(VISIBLE);
                        // The placeholder lines stand in for the amount until setAmount or
                        // setProgress hides them.
                        singleLinePlaceholder.setVisibility(VISIBLE);
                        multiLinePlaceholder.setVisibility(VISIBLE);
                    } else {
                        addFundsButton.setVisibility(GONE);
                        amount.setVisibility(GONE);
                        singleLinePlaceholder.setVisibility(GONE);
                        multiLinePlaceholder.setVisibility(GONE);
                    }
                }
            }
        }
    }

    private void bindViews() {
        titleContainer = findViewById(R.id.item_payment_options_view);
        icon = findViewById(R.id.item_payment_options_icon);
        title = findViewById(R.id.item_payment_options_title);
        subtitle = findViewById(R.id.item_payment_options_subtitle);
        amount = findViewById(R.id.item_payment_options_amount);
        singleLinePlaceholder = findViewById(R.id.line_placeholder);
        checkIcon = findViewById(R.id.item_payment_options_check);
        addFundsButton = findViewById(R.id.item_payment_options_add_funds);
        comment = findViewById(R.id.item_payment_options_comment);
        multiLinePlaceholder = findViewById(R.id.multi_line_placeholder);

        familyEditIcon = findViewById(R.id.family_edit_icon);
        familyEditTitle = findViewById(R.id.family_edit_title);
        familyEditClickable = findViewById(R.id.family_edit_clickable);
    }

    public void setIcon(Drawable icon) {
        this.icon.setImageDrawable(icon);
    }

    public void setTitle(@StringRes int resId) {
        title.setText(resId);
    }

    public void setSubTitle(String string) {
        subtitle.setText(string);
    }

    /**
     * Hides both placeholders so the real amount replaces the loading lines.
     */
    public void setAmount(String amount) {
        this.amount.setText(amount);

        singleLinePlaceholder.setVisibility(GONE);
        multiLinePlaceholder.setVisibility(GONE);
    }

    public void setComment(String comment) {
        this.comment.setText(comment);
        // A null or empty comment collapses the view to GONE instead of leaving an empty gap.
        this.comment.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);
    }

    public void setCheckIcon(Drawable checkIcon) {
        this.checkIcon.setImageDrawable(checkIcon);
    }

    public void setClickListener(OnClickListener clickListener) {
        // Clicks are taken on the title container, not on this layout as a whole.
        titleContainer.setOnClickListener(clickListener);
    }

    public void setAddFundsClickListener(OnClickListener listener) {
        // The wrapper checks active at click time rather than at registration, so toggling
        // setActiveTitle later still gates this listener.
        addFundsButton.setOnClickListener(v -> {
                    if (active) {
                        listener.onClick(v);
                    }
                }
        );
    }

    /**
     * Stores the flag that gates the add-funds listener. It colors the title primary when active
     * and secondary otherwise, and enables the button to match.
     */
    public void setActiveTitle(boolean active) {
        this.active = active;

        @ColorInt int primaryText = ContextCompat.getColor(getContext(), active ? R.color.primary_text_color : R.color.secondary_text_color);

        title.setTextColor(primaryText);
        addFundsButton.setEnabled(this.active);
    }


    /**
     * Does not call super, so this layout's own clickable flag is untouched. The flag is pushed to
     * the container and button instead, and also drives their enabled state.
     */
    @Override
    public void setClickable(boolean clickable) {
        titleContainer.setFocusable(clickable);
        titleContainer.setClickable(clickable);
        titleContainer.setEnabled(clickable);

        addFundsButton.setFocusable(clickable);
        addFundsButton.setClickable(clickable);
        addFundsButton.setEnabled(clickable);
    }

    /**
     * Does nothing without a client or when the balance can't be viewed. While loading, the amount
     * and comment turn INVISIBLE so they keep their space, and the placeholder lines show. When
     * loading ends, the comment returns only if a cashless limit applies.
     */
    public void setProgress(boolean active) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return;

        boolean canViewBalance = clientInfo.isTaxophoneCanViewBalance();
        if (!canViewBalance) return;

        amount.setVisibility(active ? INVISIBLE : VISIBLE);
        comment.setVisibility(active ? INVISIBLE : (hasCashlessLimit() ? VISIBLE : GONE));
        singleLinePlaceholder.setVisibility(active ? VISIBLE : GONE);
        multiLinePlaceholder.setVisibility(active ? VISIBLE : GONE);
    }

    /**
     * True when the current client uses either the cashless minimum limit or the cashless
     * remainder.
     */
    private boolean hasCashlessLimit() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        return clientInfo != null && (clientInfo.useCashlessMinLimit() || clientInfo.useCashlessLeft());
    }

    /**
     * A limit counts only when its text is non-empty and the client's matching flag is set. With
     * both limits, the comment gets normal_margin and the placeholder uses double-line mode. With
     * exactly one limit, it gets smallest_margin and single-line mode. With none, the placeholder
     * height is collapsed and its lines hidden.
     */
    private void updateCashlessLabel() {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return;

        String minLimit = PaymentManager.getInstance().getCashlessMinLimitText();
        // The remainder is formatted with the currency format string from PaymentManager.
        String cashlessLeft =
                String.format(PaymentManager.getInstance().getCurrencyFormat(), clientInfo.getCashlessLeft());

        boolean hasMinLimit = !TextUtils.isEmpty(minLimit) && clientInfo.useCashlessMinLimit();
        boolean hasLeft = !TextUtils.isEmpty(cashlessLeft) && clientInfo.useCashlessLeft();
        boolean noCashlessLimit = !hasMinLimit && !hasLeft;

        if (noCashlessLimit) {
            ViewAnimationUtils.hideHeight(multiLinePlaceholder);
            multiLinePlaceholder.hideLines();
        } else {
            boolean hasAllCashlessLimits = hasMinLimit && hasLeft;
            int marginDimen = hasAllCashlessLimits
                    ? R.dimen.normal_margin
                    : R.dimen.smallest_margin;
            int marginValue = (int) getContext().getResources().getDimension(marginDimen);
            // The cast requires the comment's layout params to be MarginLayoutParams.
            // setLayoutParams and requestLayout apply the new top margin.
            ConstraintLayout.MarginLayoutParams params = (MarginLayoutParams) this.comment.getLayoutParams();
            params.topMargin = marginValue;
            this.comment.setLayoutParams(params);
            this.comment.requestLayout();
            multiLinePlaceholder.setDoubleLineMode(hasAllCashlessLimits);
        }
    }

    /**
     * Returns false when email validation is enabled or there is no client. Otherwise it is true
     * only when the client pays by invoice and the order list is null or empty.
     */
    public boolean canRequestInvoice() {
        if (AuthProvider.getInstance().isEmailValidationEnabled()) return false;

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) return false;

        return clientInfo.isUseInvoiceForPayment()
                && (OrderController.getInstance().getOrders() == null
                || OrderController.getInstance().getOrders().size() == 0);
    }

    /**
     * A null callback makes the click do nothing. Otherwise the title's own click is fired first,
     * then the callback.
     */
    private void onFamilyEditClicked(final BaseActivity.VoidCallback callback, View view) {
        if (callback != null) {
            familyEditTitle.performClick();
            callback.call();
        }
    }

    /**
     * Showing the link tints the edit icon, sets the title text, and wires the clickable area to
     * the callback. Hiding it clears the drawable and text and removes the listener, so a previous
     * callback can no longer fire.
     */
    public void setFamilyEditVisible(boolean visible, final BaseActivity.VoidCallback callback) {
        if (visible) {
            Drawable icon = BitmapUtils.tintDrawableWithColor(getContext(), R.drawable.ic_edit_family_item, R.color.add_photo_link_color);
            this.familyEditIcon.setImageDrawable(icon);
            this.familyEditTitle.setText(R.string.edit_family_acc_item_title);
            this.familyEditIcon.setVisibility(VISIBLE);
            this.familyEditTitle.setVisibility(VISIBLE);
            this.familyEditClickable.setVisibility(VISIBLE);
            this.familyEditClickable.setClickable(true);
            this.familyEditClickable.setFocusable(true);
            this.familyEditClickable.setOnClickListener(v -> onFamilyEditClicked(callback, v));
        } else {
            this.familyEditIcon.setImageDrawable(null);
            this.familyEditTitle.setText(null);
            this.familyEditIcon.setVisibility(GONE);
            this.familyEditTitle.setVisibility(GONE);
            this.familyEditClickable.setVisibility(GONE);
            this.familyEditClickable.setClickable(false);
            this.familyEditClickable.setFocusable(false);
            this.familyEditClickable.setOnClickListener(null);
        }
    }

}
