/*
 * Shows a list of order-cancel reasons, a free-text field and a confirm button, and leaves loading
 * and submitting to a CancelReasonsListener. When onAttached runs, the listener's fetchReasons is
 * called, and on success the list is read from CancelReasonsRepository and bound to a new adapter.
 * Picking a list item and typing custom text exclude each other on screen, and each change
 * re-checks whether the button may be pressed. On press, the chosen reason is first written to the
 * active order, then submitReason is called; success closes the view through CloseListener and
 * failure shows a dialog.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_canceling_provider.models.OrderCancelReason;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.activities.base.DialogsActivity;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.AccelerationView;

import java.util.List;

import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.CompletionListener;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewOrderStatusView.ErrorListener;

import app.chat.RequirementsAdapter3;

import app.dialog2.MessageDialog;

import app.log.AppLogger;

import address.model.OrderState;

import app.order.OrderController;

import ordercancel.CancelReasonsRepository;

import app.widget.OverScrollContainer;

public class CancelReasonsView
extends OverScrollContainer {
    private OrderState cancelState;
    private RecyclerView reasonsRecycler;
    /**
     * Raw list of OrderCancelReason from CancelReasonsRepository. It stays null until loadReasons
     * runs, which is why resetSelection, setSelectedOrderCancelReason, hasSelectedReason and
     * getSelectedReason check for null.
     */
    private List reasons;
    private RequirementsAdapter3 reasonAdapter;
    private TextView titleView;
    private EditText customReasonInput;
    private FooterButtonView closeButton;
    private CloseListener closeListener;
    private AccelerationView.DisplayState displayState = AccelerationView.DisplayState.HIDDEN;
    private CancelReasonsListener listener;

    public void setViewCloseListener(CloseListener listener) {
        this.closeListener = listener;
    }

    public AccelerationView.DisplayState getDisplayState() {
        return this.displayState;
    }

    public void setDisplayState(AccelerationView.DisplayState displayState) {
        this.displayState = displayState;
    }

    public void setListener(CancelReasonsListener listener) {
        this.listener = listener;
    }

    public OrderState getCancelState() {
        return this.cancelState;
    }

    public void setCancelState(OrderState cancelState) {
        this.cancelState = cancelState;
    }

    /**
     * Wiring happens here, but the list stays empty until reasons are fetched in onAttached.
     */
    public CancelReasonsView(Context context) {
        super(context);
        this.inflateLayout();
    }

    @Override
    protected void onAttached() {
        this.requestReasons();
    }

    @Override
    protected void onDetachedFromWindow() {
        this.hideKeyboard(this.customReasonInput);
        super.onDetachedFromWindow();
    }

    /**
     * Applies the value as bottom padding of root_view, not as a margin, and sets the other three
     * paddings to 0.
     */
    public void setMargin(int marginBottom) {
        View rootView = this.findViewById(R.id.root_view);
        rootView.setPadding(0, 0, 0, marginBottom);
    }

    /**
     * Does nothing before loadReasons has created the adapter. The flags are cleared on the
     * current items before the list is reloaded from the repository and rebound, and then the
     * button state is recomputed.
     */
    public void resetSelection() {
        if (this.reasons == null || this.reasonAdapter == null) {
            return;
        }
        int size = this.reasons.size();
        int index = 0;
        while (index < size) {
            ((OrderCancelReason)this.reasons.get(index)).setSelected(false);
            ++index;
        }
        this.reasons = CancelReasonsRepository.getInstance().getReasons();
        this.reasonAdapter.setReasons(this.reasons);
        this.reasonAdapter.notifyDataSetChanged();
        this.updateConfirmButton();
    }

    private void inflateLayout() {
        LayoutInflater.from(this.getContext()).inflate(R.layout.layout_order_cancel_reason_list, this, true);
        // findViews must run before the setup calls, which use its fields. setupCloseButton
        // already calls updateConfirmButton while reasons is still null, which works because
        // hasSelectedReason returns false for null.
        this.findViews();
        this.setupCustomReasonInput();
        this.setupCloseButton();
        this.setupScrollListener();
        this.setupTitle();
    }

    private void findViews() {
        this.titleView = this.findViewById(R.id.view_title);
        this.reasonsRecycler = this.findViewById(R.id.cancel_reasons_recycler);
        this.customReasonInput = this.findViewById(R.id.custom_cancel_reason);
        this.closeButton = this.findViewById(R.id.cancel_reasons_close_button);
    }

    private void setupTitle() {
        this.titleView.setText(R.string.order_cancel_reasons_title);
        this.titleView.setVisibility(View.VISIBLE);
    }

    private void setupReasonAdapter() {
        this.reasonAdapter = new RequirementsAdapter3(this.getContext());
        // A click on an item comes back as its index.
        this.reasonAdapter.setItemClickListener(this::setSelectedOrderCancelReason);
        this.reasonAdapter.setReasons(this.reasons);
    }

    private void setupCustomReasonInput() {
        this.customReasonInput.setHint(R.string.order_cancel_reasons_activity_custom_reason_hint);
        this.customReasonInput.setOnTouchListener(this::onCustomReasonTouch);
        this.customReasonInput.addTextChangedListener(new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                CancelReasonsView.this.updateConfirmButton();
            }
        });
    }

    private void setupCloseButton() {
        this.closeButton.setText(R.string.fragment_referral_code_checked_button);
        this.updateConfirmButton();
        this.closeButton.setClickListener(this::onCloseClicked);
    }

    private void setupScrollListener() {
        this.reasonsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener(){

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Direction 1 asks about scrolling further down and -1 about scrolling up.
                // Example: at the bottom of a long list, canScrollDown is false and canScrollUp is
                // true, so showDivider is false.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);
                if (CancelReasonsView.this.listener != null) {
                    // True when more content lies below or the list does not scroll at all.
                    boolean showDivider = !canScrollDown && !canScrollUp || canScrollDown;
                    CancelReasonsView.this.listener.onScrollChanged(showDivider, canScrollUp);
                }
            }
        });
    }

    /**
     * Attaches the adapter only if one has been created. Each call to loadReasons builds a new
     * adapter and sets it again.
     */
    private void setupRecyclerView() {
        this.reasonsRecycler.setLayoutManager(new LinearLayoutManager(this.getContext()));
        if (this.reasonAdapter != null) {
            this.reasonsRecycler.setAdapter(this.reasonAdapter);
            this.reasonAdapter.notifyDataSetChanged();
        }
    }

    private void requestReasons() {
        if (this.listener != null) {
            // Success runs loadReasons. A failure is only logged, so the list stays empty and the
            // button state is not changed.
            this.listener.fetchReasons(() -> this.loadReasons(), error -> CancelReasonsView.logError(error));
        }
    }

    private static void logError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private void loadReasons() {
        this.reasons = CancelReasonsRepository.getInstance().getReasons();
        this.setupReasonAdapter();
        this.setupRecyclerView();
        this.updateConfirmButton();
    }

    /**
     * Marks only the item at reasonIndex as selected and clears the rest. Passing -1, or any index
     * outside 0..size-1, therefore leaves nothing selected; touching the custom field uses this to
     * deselect the list.
     */
    private void setSelectedOrderCancelReason(int reasonIndex) {
        if (this.reasons == null) {
            return;
        }
        int i = 0;
        int size = this.reasons.size();
        while (i < size) {
            ((OrderCancelReason)this.reasons.get(i)).setSelected(i == reasonIndex);
            ++i;
        }
        // A real pick greys the custom text and takes away its focus but keeps the text.
        // saveSelectedReason gives the list choice priority on submit.
        if (reasonIndex != -1) {
            this.customReasonInput.clearFocus();
            this.customReasonInput.setTextColor(this.getResources().getColor(R.color.footer_button_view_disabled_color));
        }
        this.reasonAdapter.setReasons(this.reasons);
        this.reasonAdapter.notifyDataSetChanged();
        this.hideKeyboard(this.customReasonInput);
        this.updateConfirmButton();
    }

    private void updateConfirmButton() {
        boolean canSubmit = this.canSubmit();
        this.closeButton.setButtonDisabled(!canSubmit);
        this.closeButton.setEnabled(canSubmit);
    }

    private boolean hasSelectedReason() {
        if (this.reasons == null || this.reasons.isEmpty()) {
            return false;
        }
        for (OrderCancelReason reason : (List<OrderCancelReason>)this.reasons) {
            // Null entries are skipped here, so a list that holds only nulls counts as having no
            // selection.
            if (reason == null || !reason.isSelected()) continue;
            return true;
        }
        return false;
    }

    private boolean hasCustomText() {
        // The text is not trimmed here, so text made only of spaces enables the button.
        // saveSelectedReason trims it to empty and then stores nothing.
        return !TextUtils.isEmpty(this.customReasonInput.getText().toString());
    }

    private OrderCancelReason getSelectedReason() {
        if (this.reasons == null) {
            return null;
        }
        for (OrderCancelReason reason : (List<OrderCancelReason>)this.reasons) {
            if (!reason.isSelected()) continue;
            return reason;
        }
        return null;
    }

    private boolean canSubmit() {
        // If the repository reports that cancelling is not enabled, the button is always allowed.
        // Otherwise a selected item or some custom text is needed. Example: isCancelEnabled true,
        // no selection and empty text gives false.
        return !CancelReasonsRepository.getInstance().isCancelEnabled() || this.hasSelectedReason() || this.hasCustomText();
    }

    private boolean onCustomReasonTouch(View view, MotionEvent event) {
        // Returning false lets the EditText still take focus and place the cursor.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // On each ACTION_DOWN the list selection is dropped and the custom text gets its
            // normal colour back.
            this.setSelectedOrderCancelReason(-1);
            this.customReasonInput.setTextColor(this.getResources().getColor(R.color.custom_cancel_reason_color));
            view.performClick();
        }
        return false;
    }

    private void onCloseClicked(View v) {
        // In progress from here until finishClose or onSubmitError runs.
        this.closeButton.setInProgress(true);
        // Must come before submitCancelReason, so the active order already holds the chosen reason
        // when the listener's submitReason is called.
        this.saveSelectedReason();
        this.submitCancelReason();
        this.hideKeyboard(this.customReasonInput);
    }

    private void submitCancelReason() {
        if (this.listener != null) {
            this.listener.submitReason(() -> this.finishClose(), error -> this.onSubmitError(error));
        }
    }

    private void finishClose() {
        this.closeButton.setInProgress(false);
        if (this.closeListener != null) {
            this.closeListener.onViewClosed(true);
        }
    }

    private void onSubmitError(Throwable error) {
        this.closeButton.setInProgress(false);
        AppLogger.getInstance().logException(error);
        // The view stays open and the button leaves its in-progress state, so it can be pressed
        // again.
        this.showUnableToCancelDialog();
    }

    private void showUnableToCancelDialog() {
        // Casts the context, so the view must be created with a DialogsActivity as its context.
        new MessageDialog.DialogBuilder((DialogsActivity)this.getContext()).setTitle(R.string.dialog_about_unable_to_cancel_order_title).setMessage(R.string.dialog_about_unable_to_cancel_order_msg).setButton1(R.string.app_ok, null).setCancelable(true).show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * A selected list reason takes priority. Custom text is stored only when no item is selected
     * and the trimmed text is not empty. With no active order nothing is stored, yet
     * onCloseClicked still goes on to submit.
     */
    private void saveSelectedReason() {
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        if (order == null) {
            return;
        }
        OrderCancelReason selectedReason = this.getSelectedReason();
        if (selectedReason != null && selectedReason.isSelected()) {
            order.setOrderCancelReason(selectedReason);
            return;
        }
        String customReason = this.customReasonInput.getText().toString().trim();
        if (!TextUtils.isEmpty(customReason)) {
            OrderCancelReason customReasonModel = new OrderCancelReason();
            customReasonModel.setCustomReason(customReason);
            order.setOrderCancelReason(customReasonModel);
        }
    }

    /**
     * fetchReasons and submitReason do the work and report back through the two callbacks.
     * onScrollChanged receives the divider and scroll-up state computed in the scroll listener.
     */
    public static interface CancelReasonsListener {
        public void fetchReasons(CompletionListener onSuccess, ErrorListener onError);

        public void onScrollChanged(boolean showDivider, boolean canScrollUp);

        public void submitReason(CompletionListener onSuccess, ErrorListener onError);
    }

    public static interface CloseListener {
        public void onViewClosed(boolean success);
    }
}
