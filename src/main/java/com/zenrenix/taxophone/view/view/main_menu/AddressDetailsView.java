package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

import java.util.ArrayList;
import java.util.Arrays;

import app.dialog2.MessageDialog;

import app.widget.PunctuationTextFilter;
import app.widget.OverScrollContainer;

import app.order.OrderController;

import app.util3.NumberUtils;

import analytics.AnalyticsTracker;

/**
 * Represents a "details selection" screens for departure address selections.
 * <ul>
 *     <li>{@link AddressBeforeCreating} address object.</li>
 *     <li>Entry number.</li>
 *     <li>Apartment number.</li>
 *     <li>Comment to departure address.</li>
 * </ul>
 */
public class AddressDetailsView extends OverScrollContainer implements CompoundNumericTextView.EnterListener {

    /**
     * View that represents the departure address.
     */
    private CompoundSimpleTextView addressView;

    /**
     * Compound view that helps an operator to enter an entrance of the to house number.
     */
    private CompoundNumericTextView entranceView;

    /**
     * Compound view that helps an operator to enter an apartment number for the departure address.
     */
    private CompoundNumericTextView apartmentView;

    /**
     * Compound view that helps an operator to enter a comment to departure address.
     */
    private TextInputEditText commentEdit;

    /**
     * Holder for {@link #commentEdit}.
     */
    private TextInputLayout commentLayout;

    /**
     * Button that clears the text of {@link #commentEdit}.
     */
    private ImageView clearCommentButton;

    /**
     * Provide us an ability to check the text into the {@link #commentEdit}.
     */
    private TextWatcher watcher;

    /**
     * Listener that will catch the {@link EditorInfo#IME_ACTION_DONE} editor action.
     */
    private TextView.OnEditorActionListener actionListener;

    /**
     * Listener that is notified about user actions on this view.
     * <p/>
     * @see #setListener(AddressDetailsListener) 
     */
    private AddressDetailsListener listener;
    
    /**
     * Signal that can the current view emit a {@link AddressDetailsListener#onCloseRequested()}.
     */
    private boolean canSendFinishEvent = true;

    public AddressDetailsView(Context context) {
        super(context);
        initLayout();
    }

    @Override
    protected void onAttached() {
        refreshAddress();

        updateEntranceView();

        updateApartmentView();

        updateCommentField();

        updateVisibility();

        applyImeActions();
    }

    @Override
    public void onEnterPressed() {
        // Works only while the view is shown and a departure address exists; otherwise nothing is
        // saved and no close is requested.
        if (isShown() && OrderController.getInstance().getDepartureAddressFromState() != null) {
            saveEntries();
            
            // canSendFinishEvent lets a host suppress the close request while still keeping the
            // save.
            if (listener != null && canSendFinishEvent) {
                listener.onCloseRequested();
            }
        }
    }

    public boolean handleBackPressed() {
        // With the map enabled and no entrance entered, the dialog appears and back is consumed
        // only when the listener requires an entrance. If none is required, the entries are saved
        // and a close is requested as usual.
        if (OrderController.getInstance().isEntranceFieldTypeTwo() && TextUtils.isEmpty(entranceView.getContent()) && isShown()) {
            if (listener != null && listener.isEntranceRequired()) {
                showEntranceRequiredDialog();
                
                hideKeyboard(entranceView);
            } else {
                onEnterPressed();
                return isAttachedToWindow();
            }
            
            return true;
        } else {
            onEnterPressed();
        }
        // After onEnterPressed the view may already have been detached by the close request; it
        // reports consumed only while still attached.
        return isAttachedToWindow();
    }

    public void onEntranceDialogPositive() {
        // Posted so the dialog button callback returns first; the confirm then runs on the next
        // message loop pass.
        Handler handler = new Handler();
        handler.post(() -> onEntranceDialogConfirmed());
    }

    public void onEntranceDialogNegative() {
        AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getDepartureAddressFromState();

        if (addressBeforeCreating != null) {
            // Choosing to skip clears any stored entrance before closing.
            addressBeforeCreating.setEntranceNumber(null);
        }
        
        if (listener != null && canSendFinishEvent) {
            listener.onCloseRequested();
        }
    }

    public void focusEntranceDelayed() {
        entranceView.post(() -> requestEntranceFocus());
    }

    /**
     * Helper method which create a new {@link TextView.OnEditorActionListener}, which
     * catch the {@link EditorInfo#IME_ACTION_DONE} editor action.
     *
     * @return Listener that will catch the {@link EditorInfo#IME_ACTION_DONE} editor action.
     */
    private TextView.OnEditorActionListener getActionListener() {
        return (v, actionId, event) -> onEditorAction(v, actionId, event);
    }

    /**
     * Helper method which creates a new {@link TextWatcher} that shows the clear button
     * while the {@link #commentEdit} has text and hides it otherwise.
     *
     * @return {@link TextWatcher} object that will help to watch a text into the edit field.
     */
    private TextWatcher getWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows the clear button only while the comment has at least one character.
                if (s != null && !s.toString().isEmpty()) {
                    clearCommentButton.setVisibility(View.VISIBLE);
                } else {
                    clearCommentButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // no op
            }
        };
    }

    private void commentFocusListener(View v, boolean hasFocus) {
        if (hasFocus) {
            if (commentEdit.getText() != null) {
                // Puts the cursor at the end of the comment
                commentEdit.setSelection(commentEdit.getText().length());
            }
        }
    }

    /**
     * Logs analytics on entrance focus changes: edit when focus is gained, then fill or remove
     * when focus is lost, depending on whether the field has content.
     */
    private void entranceFocusListener(View v, boolean hasFocus){
        if (hasFocus){
            AnalyticsTracker.getInstance().logEventWithBundle("on_entrance_edit", new Bundle());
        } else {
            if (!entranceView.getContent().isEmpty()) {
                AnalyticsTracker.getInstance().logEventWithBundle("on_entrance_fill", new Bundle());
            } else {
                AnalyticsTracker.getInstance().logEventWithBundle("on_entrance_remove", new Bundle());
            }
        }
    }

    private void addCommentWatcher() {
        commentEdit.addTextChangedListener(watcher);
    }

    private void removeCommentWatcher() {
        commentEdit.removeTextChangedListener(watcher);
    }

    private void bindEditorAction() {
        commentEdit.setOnEditorActionListener(actionListener);
    }

    private void unbindEditorAction() {
        commentEdit.setOnEditorActionListener(null);
    }

    /**
     * The watcher and editor listener are only created here; they are attached in
     * onAttachedToWindow and detached in onDetachedFromWindow.
     */
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_entrance, this, true);

        initAddressView();

        initInputViews();

        bindClearButton();

        setupCommentFilters();

        bindFocusListeners();

        watcher = getWatcher();

        actionListener = getActionListener();
    }

    private void initAddressView() {
        addressView = findViewById(R.id.address_view);
        addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.COMBO_ADDR);
        addressView.setWorkMode(MenuComboAddressesView.WorkMode.USUAL);
        addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        addressView.setInteractable(true);
        addressView.onAttached();
        addressView.setOnClickListener(v -> onAddressClicked(v));
    }

    private void initInputViews() {
        commentLayout = findViewById(R.id.order_comment_layout);
        commentEdit = findViewById(R.id.order_comment);
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentEdit.setRawInputType(InputType.TYPE_CLASS_TEXT);

        clearCommentButton = findViewById(R.id.clear_comment);
        entranceView = findViewById(R.id.entrance_view);
        entranceView.setDisplayType(CompoundNumericTextView.DisplayType.ENTRANCE);
        entranceView.setListener(this);
        entranceView.setNumericInput();

        apartmentView = findViewById(R.id.apartment_view);
        apartmentView.setDisplayType(CompoundNumericTextView.DisplayType.APARTMENT);
        apartmentView.setListener(this);
        apartmentView.setNumericInput();
    }

    private void bindClearButton() {
        clearCommentButton.setOnClickListener(v -> clearComment(v));
    }

    private void setupCommentFilters() {
        // Keeps the filters already on the field, such as any max length, and adds the punctuation
        // filter after them instead of replacing them.
        ArrayList<InputFilter> commentFilters = new ArrayList<>(Arrays.asList(commentEdit.getFilters()));
        commentFilters.add(new PunctuationTextFilter());
        InputFilter[] filterArray = new InputFilter[commentFilters.size()];
        commentFilters.toArray(filterArray);
        commentEdit.setFilters(filterArray);
    }

    private void bindFocusListeners() {
        commentEdit.setOnFocusChangeListener((v, hasFocus) -> commentFocusListener(v, hasFocus));
        entranceView.getEditableView().setOnFocusChangeListener((v, hasFocus) -> entranceFocusListener(v, hasFocus));
    }

    private void updateVisibility() {
        OrderController orderManager = OrderController.getInstance();

        // Entrance follows the cash flag and apartment follows the departure flag. The comment is
        // shown if either is set, which matches the conditions saveEntries uses to store them.
        entranceView.setVisibility(orderManager.isCashAllowed() ? View.VISIBLE : View.GONE);
        apartmentView.setVisibility(orderManager.isDepartureFlagSet() ? View.VISIBLE : View.GONE);
        commentLayout.setVisibility((orderManager.isCashAllowed() || orderManager.isDepartureFlagSet()) ? View.VISIBLE : View.GONE);
    }

    // Expanded: the entrance, apartment and comment inputs are shown under the address.
    public boolean isExpanded() {
        return commentLayout.getVisibility() == View.VISIBLE;
    }

    public void expand() {
        updateVisibility();
    }

    public void collapse() {
        entranceView.setVisibility(View.GONE);
        apartmentView.setVisibility(View.GONE);
        commentLayout.setVisibility(View.GONE);
    }

    private void applyImeActions() {
        entranceView.setAction(5);
        apartmentView.setAction(5);
        // The comment field keeps DONE as its IME action on every refresh.
        commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    private void updateEntranceView() {
        if (OrderController.getInstance().isCashAllowed()) {
            entranceView.onAttached();
        }
    }

    private void updateApartmentView() {
        if (OrderController.getInstance().isDepartureFlagSet()) {
            apartmentView.onAttached();
        }
    }

    private void updateCommentField() {
        AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getDepartureAddressFromState();

        if (addressBeforeCreating != null) {
            // Setting the text also fires the watcher, which sets the clear button visibility as
            // well, so both paths agree.
            commentEdit.setText(addressBeforeCreating.getComment());

            clearCommentButton.setVisibility(
                    !TextUtils.isEmpty(addressBeforeCreating.getComment())
                            ? View.VISIBLE
                            : View.GONE
            );
        } else {
            commentEdit.setText(null);
            clearCommentButton.setVisibility(View.GONE);
        }

        commentLayout.setHint(R.string.order_comment_hint);
    }

    private void focusEntrance() {
        entranceView.requestFocus();
        showKeyboard(entranceView);
    }

    private void requestEntranceFocus() {
        entranceView.requestFocus();
        showKeyboard(entranceView);
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // An empty entrance blocks DONE when the map is enabled.
            // Returning false lets the default DONE handling go ahead.
            if (OrderController.getInstance().isEntranceFieldTypeTwo() && TextUtils.isEmpty(entranceView.getContent())) {
                if (listener != null && listener.isEntranceRequired()) {
                    showEntranceRequiredDialog();

                    hideKeyboard(entranceView);
                }
            } else {
                onEnterPressed();
            }
        }
        return false;
    }

    private void saveEntries() {
        // Skips the save when the view is not shown, so a hidden view does not overwrite the
        // address with empty fields.
        if (!isShown()) {
            return;
        }

        AddressBeforeCreating addressBeforeCreating = OrderController.getInstance().getDepartureAddressFromState();

        if (addressBeforeCreating != null) {
            String entrance = entranceView.getContent() != null ? entranceView.getContent().trim() : null;
            String apartment = apartmentView.getContent() != null ? apartmentView.getContent().trim() : null;
            String comment = commentEdit.getText() != null ? commentEdit.getText().toString().trim() : null;

            // Fields are trimmed first. An entrance or apartment is kept only if parseIntSafe does
            // not return -1 and its field is enabled; otherwise it is cleared. For example " 3 "
            // is stored as "3", while "" or "abc" is stored as null.
            if (NumberUtils.parseIntSafe(entrance) != -1 && OrderController.getInstance().isCashAllowed()) {
                addressBeforeCreating.setEntranceNumber(entrance);
            } else {
                addressBeforeCreating.setEntranceNumber(null);
            }

            if (NumberUtils.parseIntSafe(apartment) != -1 && OrderController.getInstance().isDepartureFlagSet()) {
                addressBeforeCreating.setApartmentNumber(apartment);
            } else {
                addressBeforeCreating.setApartmentNumber(null);
            }

            // The comment is written, even as empty, only when the comment field is visible;
            // otherwise the stored comment is left as is.
            if (OrderController.getInstance().isCashAllowed() || OrderController.getInstance().isDepartureFlagSet()) {
                addressBeforeCreating.setComment(comment);
            }
        }
    }

    public void refreshAddress() {
        AddressBeforeCreating address = OrderController.getInstance().getDepartureAddressFromState();

        if (address != null) {
            addressView.setInitialAddress(address);
            addressView.onAttached();
        }
    }

    public boolean canLeaveScreen() {
        // Same rule as the back and DONE handling: an empty entrance blocks leaving only when the
        // map is enabled and the listener requires an entrance.
        if (OrderController.getInstance().isEntranceFieldTypeTwo() && TextUtils.isEmpty(entranceView.getContent())) {
            return !(listener != null && listener.isEntranceRequired());
        }
        return true;
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        addCommentWatcher();

        bindEditorAction();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        // The save happens before the watcher and editor listener are removed and before the super
        // call, while the fields still hold the user's input; saveEntries skips the write if the
        // view is no longer shown.
        saveEntries();

        removeCommentWatcher();

        unbindEditorAction();

        super.onDetachedFromWindow();
    }


    public void showEntranceRequiredDialog() {
        // The context must be an AppCompatActivity, or the cast fails. The dialog cannot be
        // cancelled, so the user has to pick one of its two buttons.
        new MessageDialog.DialogBuilder((AppCompatActivity) getContext())
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.address_editable_entrance_required_dialog_msg)
                .setButton1(R.string.enter_entrance_msg, this::onEntranceDialogPositive)
                .setButton4(R.string.app_error_dialog_btn, this::onEntranceDialogNegative)
                .setCancelable(false)
                .show(null);
    }

    private void onAddressClicked(View v) {
        if (listener != null) {            
            listener.onAddressClick();
        }
    }
    
    private void onEntranceDialogConfirmed() {
        if (listener != null) {
            listener.onEntranceEditRequested();
        }

        // The delay gives the listener's response to the edit request time to settle before focus
        // and the keyboard move to the entrance field.
        entranceView.postDelayed(this::focusEntrance, 750L);
    }


    public void setCanSendFinishViewEvent(boolean canSendFinishEvent) {
        this.canSendFinishEvent = canSendFinishEvent;
    }
    
    private void clearComment(View v) {
        commentEdit.setText(null);
    }

    public void setListener(AddressDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Listener interface which provide us ability to catch user behaviour on the specific
     * {@link AddressDetailsView}.
     */
    public interface AddressDetailsListener {

        /**
         * Gets emitted when the view requests to be closed after the entries have been saved or skipped.
         */
        void onCloseRequested();

        /**
         * Gets emitted when a {@link AddressPresentationView} that is a part of {@link AddressDetailsView}
         * is clicked.
         */
        void onAddressClick();

        /**
         * Gets emitted when the positive button of the entrance required dialog is clicked.
         */
        void onEntranceEditRequested();

        /**
         * Checks whether operator should enter an entrance number.
         *
         * @return <ul>
         * <li><code>true</code> If an operator should enter an entrance for the departure address.</li>
         * <li><code>false</code> Otherwise.</li>
         * </ul>
         */
        boolean isEntranceRequired();
    }
}
