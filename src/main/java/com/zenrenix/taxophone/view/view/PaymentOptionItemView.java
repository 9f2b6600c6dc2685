/*
 * Payment option row that inflates its list item layout in the constructor and exposes setters for
 * each part. setPaymentIcon sets the drawable, resizes the icon and shifts the title, both
 * depending on whether the icon is fixed or shown as a card. setComment reveals the comment and
 * removes the title's bottom gap. Each time the row is attached to a window it sets its own bottom
 * margin, which assumes a LinearLayout parent. Click listeners and clickability act on the inner
 * option view, not on the row itself.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

public class PaymentOptionItemView extends ConstraintLayout {

    private View optionView;
    private ImageView iconView;
    private TextView titleView;
    protected TextView commentView;
    private TextView amountView;
    private ImageView checkView;
    private ProgressBar cardProgressView;
    private ImageView removeCardView;


    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_payment_options, this, true);

        optionView = findViewById(R.id.item_payment_options_view);
        iconView = findViewById(R.id.item_payment_options_icon);
        titleView = findViewById(R.id.item_payment_options_title);
        commentView = findViewById(R.id.item_payment_options_comment);
        amountView = findViewById(R.id.item_payment_options_amount);
        checkView = findViewById(R.id.item_payment_options_check);
        cardProgressView = findViewById(R.id.item_payment_options_cards_progress);
        removeCardView = findViewById(R.id.item_payment_card_remove);

    }

    //Устанавливаем размеры, паддинги и марджины иконки в зависимости от её вида
    private void applyIconLayout(boolean showFixed, boolean showAsCard) {
        MarginLayoutParams iconParams = (MarginLayoutParams) iconView.getLayoutParams();

        // Fixed icons are 15 percent larger, and the cast truncates the result. For example, a
        // 100px dimension gives 115px, while a plain icon keeps 100px.
        float scaleFactor = showFixed ? 1.15F : 1.0F;
        iconParams.height = (int) (getResources().getDimension(R.dimen.payment_item_height) * scaleFactor);
        iconParams.width = (int) (getResources().getDimension(R.dimen.payment_item_width) * scaleFactor);

        // A fixed icon gets no padding and the gpay start margin. Other icons get nano_margin
        // padding on every side and the regular start margin.
        if (showFixed) {
            iconView.setPadding(0, 0, 0, 0);
            iconParams.leftMargin = (int) getResources().getDimension(R.dimen.gpay_options_start_margin);
        } else {
            int p = (int) getResources().getDimension(R.dimen.nano_margin);
            iconView.setPadding(p, p, p, p);
            iconParams.leftMargin = (int) getResources().getDimension(R.dimen.payment_options_start_margin);
        }

        // Card icons are centered at their natural size; other icons are scaled down to fit inside
        // the bounds.
        iconView.setScaleType(showAsCard ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
        iconView.setLayoutParams(iconParams);
        iconView.requestLayout();
    }

    //Нижний отступ элемента в списке
    private void adjustBottomMargin() {
        // The cast requires LinearLayout params, and a different parent type throws
        // ClassCastException. The step is skipped while no params exist.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) getLayoutParams();
        if (params != null) {
            params.bottomMargin = (int) getResources().getDimension(R.dimen.micro_margin);
            setLayoutParams(params);
            requestLayout();
        }
    }

    private void updateTitleMargin(String comment) {
        int bottomMargin;
        MarginLayoutParams titleParams;
        // With no comment the title keeps a small_margin gap below it. With a comment the gap is
        // zero, so the title and the comment sit together.
        if (comment == null || comment.isEmpty()) {
            titleParams = (MarginLayoutParams) titleView.getLayoutParams();
            bottomMargin = (int) getResources().getDimension(R.dimen.small_margin);
        } else {
            titleParams = (MarginLayoutParams) titleView.getLayoutParams();
            bottomMargin = 0;
        }

        titleParams.bottomMargin = bottomMargin;
        titleView.setLayoutParams(titleParams);
    }


    public void setRippleBackground() {
        optionView.setBackgroundResource(R.drawable.payment_ripple_no_shadow_background);
    }

    public void setPaymentIcon(Drawable drawable, boolean showFixed, boolean showAsCard) {
        iconView.setImageDrawable(drawable);
        applyIconLayout(showFixed, showAsCard);
        // The title's left margin follows the same showFixed choice, so it stays aligned with the
        // resized icon.
        setTitleLayout(showFixed);
    }

    public void setTitle(int titleTextId) {
        titleView.setText(titleTextId);
    }

    public void setTitle(String titleText) {
        titleView.setText(titleText);
    }

    public PaymentOptionItemView(Context context) {
        super(context);
        initViews();
    }

    private void setTitleLayout(boolean showFixed) {
        MarginLayoutParams titleParams = (MarginLayoutParams) titleView.getLayoutParams();
        titleParams.leftMargin = (int) (showFixed ?
                getResources().getDimension(R.dimen.gpay_options_title_start_margin) :
                getResources().getDimension(R.dimen.normal_margin));
        titleView.setLayoutParams(titleParams);
        titleView.requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, once the parent has assigned layout params.
        adjustBottomMargin();
    }

    public void setActiveAmount(boolean isPrimary) {
        // Primary shows the amount in the primary text color, and anything else dims it to the
        // secondary color.
        int colorResId = isPrimary ? R.color.primary_text_color : R.color.secondary_text_color;
        amountView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setActiveTitle(boolean isPrimary) {
        int colorResId = isPrimary ? R.color.primary_text_color : R.color.secondary_text_color;
        titleView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    public void setAmount(String amountText) {
        amountView.setText(amountText);
    }

    public void setCardProgress(boolean isVisible) {
        cardProgressView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setCheckIcon(Drawable drawable) {
        checkView.setImageDrawable(drawable);
    }

    //Слушатели для вью.
    public void setClickListener(OnClickListener listener) {
        optionView.setOnClickListener(listener);
    }

    @Override
    public void setClickable(boolean clickable) {
        optionView.setFocusable(clickable);
        optionView.setClickable(clickable);
    }

    public void setComment(String comment) {
        commentView.setText(comment);
        // The comment is made visible even when it is null or empty, but the title margin still
        // treats those cases as having no comment.
        commentView.setVisibility(VISIBLE);
        updateTitleMargin(comment);
    }

    public void setIcon(int iconResId) {
        // Unlike setPaymentIcon, this does not recompute the icon size, padding or title margin.
        iconView.setImageResource(iconResId);
    }

    public void setRemoveCardClickListener(OnClickListener listener) {
        removeCardView.setOnClickListener(listener);
    }

    public void setRemoveCardImageVisibility(boolean isVisible) {
        removeCardView.setVisibility(isVisible ? VISIBLE : GONE);
    }
}
