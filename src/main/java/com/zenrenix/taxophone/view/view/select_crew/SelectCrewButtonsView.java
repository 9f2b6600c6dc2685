/*
 * Shows the cancel, auto-search and confirm buttons on the crew selection screen and passes their
 * clicks to a ButtonsListener. The confirm button starts hidden and transparent.
 * updateCrewAvailability and setConfirmVisible change it, and each change recomputes two
 * guidelines whose positions depend on how many buttons are visible. Click handlers are attached
 * only if canManageOrder, which reads the active order from OrderController, holds when they are
 * set up. setConfirmVisible also dims the cancel and auto-search buttons when the order cannot be
 * managed. Confirm and auto-search send analytics events and, when a listener is set, generate a
 * new guid on OrderController.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.base.ConstrainedTextView;

import analytics.AnalyticsTracker;

import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.CompletionListener;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.ErrorListener;

import androidx.appcompat.content.res.AppCompatResources;

import app.dialog2.MessageDialog;

import app.log.AppLogger;

import app.order.OrderController;

import app.crews.SettingsStore;

import app.widget.OverScrollContainer;

public class SelectCrewButtonsView
extends OverScrollContainer {
    private ButtonsListener listener;
    private ConstraintLayout rootLayout;
    private ConstraintLayout cancelButton;
    private ConstraintLayout confirmButton;
    private Guideline startGuideline;
    private Guideline endGuideline;
    private ConstraintLayout autoSearchButton;

    /**
     * The confirm and auto-search click handlers are wired at construction. The texts, the cancel
     * handler and the guidelines are left to onAttached.
     */
    public SelectCrewButtonsView(Context context) {
        super(context);
        this.inflateViews();
    }

    public void setListener(ButtonsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttached() {
        this.setConfirmButtonText();
        this.setAutoSearchButtonText();
        this.setCancelButtonText();
        this.setupCancelClick();
        this.updateGuidelines();
    }

    public void updateCrewAvailability() {
        CrewInfo selectedCrew = OrderController.getInstance().getSelectedCrew();
        // Confirm is shown only when a crew is selected and is otherwise set to GONE.
        // updateGuidelines is passed as the callback, so the guideline positions follow the new
        // visibility.
        ViewAnimations2.setVisibilityAnimatedGone(this.confirmButton, selectedCrew != null, () -> this.updateGuidelines());
    }

    public void setConfirmVisible(boolean visible) {
        // Resetting alpha undoes the 0 alpha set in findViews, which would keep the button
        // invisible even when VISIBLE. The values 0 and 8 are View.VISIBLE and View.GONE.
        this.confirmButton.setAlpha(1.0f);
        this.confirmButton.setVisibility(visible ? 0 : 8);
        this.updateGuidelines();
        // Only cancel and auto-search are dimmed or restored here; confirm keeps its own state.
        boolean orderCanBeManaged = this.canManageOrder();
        this.updateButtonState(this.cancelButton, orderCanBeManaged);
        this.updateButtonState(this.autoSearchButton, orderCanBeManaged);
    }

    private void updateGuidelines() {
        // Starts a 500 ms auto transition on the root before the guidelines change.
        TransitionManager.beginDelayedTransition(this.rootLayout, new AutoTransition().setDuration(500L));
        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams)this.startGuideline.getLayoutParams();
        float startPercent = this.getStartGuidelinePercent();
        // Layout params are set again only when the percent actually changes, so an unchanged
        // button count causes no new layout request.
        if (startParams.guidePercent != startPercent) {
            startParams.guidePercent = startPercent;
            this.startGuideline.setLayoutParams(startParams);
        }
        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams)this.endGuideline.getLayoutParams();
        float endPercent = this.getEndGuidelinePercent();
        if (endParams.guidePercent != endPercent) {
            endParams.guidePercent = endPercent;
            this.endGuideline.setLayoutParams(endParams);
        }
        TransitionManager.endTransitions(this.rootLayout);
    }

    private void inflateViews() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);
        this.findViews();
        this.setButtonImages();
        this.setupConfirmClick();
        this.setupAutoSearchClick();
    }

    private void setupAutoSearchClick() {
        // Clicks go to the inner order_button_clickable_back view, not to the button container.
        // With no such child, or when the order cannot be managed, the button gets no handler.
        View clickableView = this.autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (clickableView == null) {
            return;
        }
        if (this.canManageOrder()) {
            clickableView.setOnClickListener(this::onAutoSearchClicked);
        }
    }

    private void setupConfirmClick() {
        View clickableView = this.confirmButton.findViewById(R.id.order_button_clickable_back);
        if (clickableView == null) {
            return;
        }
        if (this.canManageOrder()) {
            clickableView.setOnClickListener(this::onConfirmClicked);
        }
    }

    private void setButtonImages() {
        ImageView confirmButtonImage;
        ImageView cancelButtonImage;
        ImageView autoSearchButtonImage;
        // All three buttons use the same child ids, so each icon is looked up inside its own
        // container. A missing button or image is skipped.
        if (this.autoSearchButton != null && (autoSearchButtonImage = this.autoSearchButton.findViewById(R.id.order_button_image)) != null) {
            autoSearchButtonImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(this.getContext(), R.drawable.ic_auto_search));
        }
        if (this.cancelButton != null && (cancelButtonImage = this.cancelButton.findViewById(R.id.order_button_image)) != null) {
            cancelButtonImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(this.getContext(), R.drawable.ic_order_cancel));
            this.enlargePadding(cancelButtonImage);
        }
        if (this.confirmButton != null && (confirmButtonImage = this.confirmButton.findViewById(R.id.order_button_image)) != null) {
            confirmButtonImage.setImageDrawable(BitmapUtils.createAccentTintedDrawable(this.getContext(), R.drawable.ic_confirm));
        }
    }

    private void enlargePadding(ImageView imageView) {
        // Scales every side by 1.25 and truncates, so padding 8 becomes 10 and padding 10 becomes
        // 12. Only setButtonImages calls this, once per construction, so the growth does not add
        // up.
        int increasedWidth = (int)(imageView.getPaddingLeft() * 1.25);
        int increasedHeight = (int)(imageView.getPaddingTop() * 1.25);
        imageView.setPadding(increasedWidth, increasedHeight, (int)(imageView.getPaddingRight() * 1.25), (int)(imageView.getPaddingBottom() * 1.25));
        imageView.requestLayout();
    }

    private void findViews() {
        this.rootLayout = this.findViewById(R.id.root);
        this.cancelButton = this.findViewById(R.id.cancel_order_button);
        this.confirmButton = this.findViewById(R.id.confirm_button);
        // Confirm begins GONE and fully transparent; setConfirmVisible later sets its alpha back
        // to 1.
        this.confirmButton.setVisibility(View.GONE);
        this.confirmButton.setAlpha(0.0f);
        this.autoSearchButton = this.findViewById(R.id.auto_search_button);
        this.startGuideline = this.findViewById(R.id.guideline_0);
        this.endGuideline = this.findViewById(R.id.guideline_1);
    }

    private void setCancelButtonText() {
        if (this.cancelButton == null) {
            return;
        }
        ConstrainedTextView cancelButtonText = this.cancelButton.findViewById(R.id.button_text);
        if (cancelButtonText == null) {
            return;
        }
        String fullText = this.getResources().getString(R.string.available_crews_status_cancel_order_dialog_title);
        // The label is lowercased with the default locale before being handed to setLimitedText.
        cancelButtonText.setLimitedText(fullText.toLowerCase());
    }

    private void setAutoSearchButtonText() {
        if (this.autoSearchButton == null) {
            return;
        }
        ConstrainedTextView autoSearchButtonText = this.autoSearchButton.findViewById(R.id.button_text);
        if (autoSearchButtonText == null) {
            return;
        }
        String fullText = this.getResources().getString(R.string.select_crew_view_auto_search_button);
        autoSearchButtonText.setLimitedText(fullText.toLowerCase());
    }

    private void setConfirmButtonText() {
        if (this.confirmButton == null) {
            return;
        }
        ConstrainedTextView confirmButtonText = this.confirmButton.findViewById(R.id.button_text);
        if (confirmButtonText == null) {
            return;
        }
        String fullText = this.getResources().getString(R.string.bottom_view_confirm_bnt_txt);
        confirmButtonText.setLimitedText(fullText.toLowerCase());
    }

    private boolean canManageOrder() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // With no active order the buttons count as manageable. Otherwise only the order's owner
        // may use them.
        return order == null || order.isOrderOwner();
    }

    /**
     * Counts the visible buttons among the three. Only exactly two gives true, so one or three
     * visible buttons both use the outer 0.07/0.93 pair. Example: confirm GONE and the other two
     * VISIBLE gives 2 and the 0.12/0.88 pair.
     */
    private boolean isTwoButtonsVisible() {
        int counter = 0;
        if (this.confirmButton.getVisibility() == View.VISIBLE) {
            ++counter;
        }
        if (this.autoSearchButton.getVisibility() == View.VISIBLE) {
            ++counter;
        }
        if (this.cancelButton.getVisibility() == View.VISIBLE) {
            ++counter;
        }
        return counter == 2;
    }

    // With exactly two buttons shown the guidelines move further inwards.
    private float getEndGuidelinePercent() {
        if (this.isTwoButtonsVisible()) {
            return 0.88f;
        }
        return 0.93f;
    }

    private float getStartGuidelinePercent() {
        if (this.isTwoButtonsVisible()) {
            return 0.12f;
        }
        return 0.07f;
    }

    private void onAutoSearchClicked(View view) {
        this.startAutoSearch();
    }

    /**
     * Also callable from outside the view. The selected crew is cleared on every call. A new guid
     * and onAutoSearchStarted happen only when a listener is set, while the analytics calls always
     * run.
     */
    public void startAutoSearch() {
        AnalyticsTracker.getInstance().logDriverArrived();
        this.logAutoSearchEvent();
        OrderController.getInstance().setSelectedCrew(null);
        if (this.listener != null) {
            OrderController.getInstance().generateGuid();
            this.listener.onAutoSearchStarted();
        }
    }

    private void onConfirmClicked(View view) {
        if (this.listener != null) {
            // The guid and the crew-confirmed flag are set only when a listener is present, and
            // before onConfirmed is called. The screen-name and on_crew_confirm events are logged
            // in every case.
            OrderController.getInstance().generateGuid();
            SettingsStore.getInstance().setCrewConfirmed(true);
            this.listener.onConfirmed();
        }
        AnalyticsTracker.getInstance().logScreenName("by_call_button");
        this.logCrewConfirmEvent();
    }

    private void setupCancelClick() {
        View clickableView = this.cancelButton.findViewById(R.id.order_button_clickable_back);
        if (clickableView == null) {
            return;
        }
        // Checked when onAttached runs, so the handler is attached only if canManageOrder held at
        // that moment. A later change of owner is not picked up here.
        if (this.canManageOrder()) {
            clickableView.setOnClickListener(this::requestCancelOrder);
        }
    }

    private void onCancelSuccess() {
        this.listener.onCancelCompleted();
    }

    /**
     * Shows the dialog and logs the error; nothing else in this view changes on failure.
     */
    private void onCancelError(Throwable error) {
        this.showCancelError();
        AppLogger.getInstance().logException(error);
    }

    private void requestCancelOrder(View v) {
        if (this.listener != null) {
            // Success goes on to the listener's onCancelCompleted; an error shows the
            // unable-to-cancel dialog.
            this.listener.cancelOrder(() -> this.onCancelSuccess(), error -> this.onCancelError(error));
        }
    }

    private void showCancelError() {
        // Casts the context, so the view must live in a DialogsActivity.
        new MessageDialog.DialogBuilder((DialogsActivity)this.getContext()).setTitle(R.string.dialog_about_unable_to_cancel_order_title).setMessage(R.string.dialog_about_unable_to_cancel_order_msg).setButton1(R.string.app_ok, null).setCancelable(true).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    private void logAutoSearchEvent() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        // Both analytics events are sent with an empty Bundle.
        Bundle bundle = new Bundle();
        analyticsTracker.logEventWithBundle("on_auto_search", bundle);
    }

    private void logCrewConfirmEvent() {
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance();
        Bundle bundle = new Bundle();
        analyticsTracker.logEventWithBundle("on_crew_confirm", bundle);
    }

    /**
     * Buttons that are not VISIBLE are left as they are. A disabled button gets alpha 0.4, the
     * plain round shape background and the primary text colour, and both the container and its
     * clickable child lose their enabled and clickable state. Enabling restores alpha 1, the
     * selector background and the order_state_buttons colour list.
     */
    private void updateButtonState(ConstraintLayout button, boolean isEnabled) {
        if (button.getVisibility() != View.VISIBLE) {
            return;
        }
        button.setAlpha(isEnabled ? 1.0f : 0.4f);
        button.setEnabled(isEnabled);
        button.setClickable(isEnabled);
        View clickableBack = button.findViewById(R.id.order_button_clickable_back);
        if (clickableBack != null) {
            clickableBack.setEnabled(isEnabled);
            clickableBack.setClickable(isEnabled);
            clickableBack.setBackgroundResource(isEnabled ? R.drawable.selector_round_button : R.drawable.shape_round_button);
        }
        ConstrainedTextView buttonText = button.findViewById(R.id.button_text);
        if (buttonText != null) {
            if (isEnabled) {
                buttonText.setTextColor(AppCompatResources.getColorStateList(this.getContext(), R.color.order_state_buttons));
            } else {
                buttonText.setTextColor(ContextCompat.getColor(this.getContext(), R.color.primary_text_color));
            }
        }
    }

    /**
     * cancelOrder does the cancelling and reports back through the two callbacks. The other three
     * methods are notifications sent after this view has done its own bookkeeping.
     */
    public static interface ButtonsListener {
        public void onAutoSearchStarted();

        public void onConfirmed();

        public void cancelOrder(CompletionListener onSuccess, ErrorListener onError);

        public void onCancelCompleted();
    }
}
