/*
 * Shows one editable address field for a departure, arrival or stop, with a label above it, a
 * subtitle, an icon and a delete button, and reports what happens in it through three Rx subjects:
 * typed text for searching, submitted addresses and clears. The constructor inflates the layout,
 * binds the children, adds the input filter and creates the subjects. onAttached fills the label,
 * hint and title from address or selectedAddress, schedules a delayed focus, sets the icon and
 * only then adds the text and editor listeners. The text watcher uses the view tag to tell user
 * typing from setTitle calls, and only user typing drives the search query, the label and the
 * clear event. A pending focus request lives in focusHandler and focusRunnable until
 * onDetachedFromWindow cancels it.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import analytics.AnalyticsTracker;

import app.address3.GeocodingManager;

import app.search2.AddressSearchManager;

import app.util3.DisplayUtils;

import app.widget.PunctuationTextFilter;

import io.reactivex.subjects.PublishSubject;
import app.order.OrderController;

import io.reactivex.subjects.BehaviorSubject;

public class AddressInputView extends AddressPresentationView {
    private TextView supLabel;

    /**
     * Emits the text to search on each edit; as a PublishSubject it gives nothing to subscribers
     * that arrive after an emission.
     */
    private PublishSubject<String> contentChangeObservable;
    /**
     * BehaviorSubject, so a new subscriber gets the last submitted address at once; onEditorAction
     * feeds it.
     */
    private BehaviorSubject addressSubmitObservable;
    private EditText titleEdit;
    private ImageView deleteButton;
    private ProgressBar progressBar;
    /**
     * BehaviorSubject fed with SuggestedAddress.getEmpty() when the field is emptied by typing or
     * by the delete button; new subscribers get the last such value.
     */
    private BehaviorSubject addressClearObservable;
    /**
     * Set together with focusRunnable by requestFocusDelayed and cleared only by
     * cancelFocusRequest; while both are set, no further focus request is scheduled.
     */
    private Handler focusHandler;
    private Runnable focusRunnable;

    public AddressInputView(Context context) {
        super(context);

        initViews();
    }

    /**
     * The label is cleared only when neither address nor selectedAddress is set; otherwise its
     * text comes from addressType.
     */
    private void refreshAddressView() {
        if (address == null && selectedAddress == null) {
            clearLabel();
        } else {
            updateAddressLabel();
        }
    }

    /**
     * The departure label depends on OrderController's delivery mode; a STOP takes
     * getStopTypeString(), and any other type gets null text, which empties the label.
     */
    private void updateAddressLabel() {
        if (addressType == AddressType.DEPARTURE) {
            if (OrderController.getInstance().isDelivery()) {
                supLabel.setText(R.string.delivery_addr_label);
            } else {
                supLabel.setText(R.string.departure_address_label);
            }
        } else if (addressType == AddressType.ARRIVAL) {
            supLabel.setText(R.string.arrival_address_label);
        } else {
            String value = null;

            if (addressType == AddressType.STOP) {
                value = getStopTypeString();
            }
            supLabel.setText(value);
        }

    }

    /**
     * Removes the pending runnable and nulls both fields, which is what lets requestFocusDelayed
     * schedule again; focusable is left unchanged.
     */
    private void cancelFocusRequest() {
        if (focusHandler != null && focusRunnable != null) {
            focusHandler.removeCallbacks(focusRunnable);
            focusHandler = null;
            focusRunnable = null;
        }
    }

    private void setupDeleteClick() {
        deleteButton.setOnClickListener(this::onDeleteClicked);
    }

    private void attachListeners() {
        titleEdit.addTextChangedListener(getAddressTitleWatcher());
        titleEdit.setOnEditorActionListener(getOnEditorActionListener());
    }

    /**
     * Order matters: the layout must be inflated before bindViews can find the children, and the
     * filter and delete icon need titleEdit and deleteButton already bound. Listeners are not
     * added here but in onAttached.
     */
    private void initViews() {
        int layout = R.layout.layout_compound_edit_text_view;

        LayoutInflater.from(getContext()).inflate(layout, this, true);

        bindViews();

        addLengthFilter();

        setDeleteIcon();
        setupDeleteClick();

        initObservables();
    }

    private void initObservables() {
        contentChangeObservable = PublishSubject.create();
        addressSubmitObservable = BehaviorSubject.create();
        addressClearObservable = BehaviorSubject.create();
    }

    private void bindViews() {
        titleEdit = findViewById(R.id.address_name);
        supLabel = findViewById(R.id.address_name_sup);
        subtitleView = findViewById(R.id.address_name_sub);
        addressIcon = findViewById(R.id.address_icon);
        progressBar = findViewById(R.id.progress_icon);
        deleteButton = findViewById(R.id.icon_delete_address);
        container = findViewById(R.id.root_view);
    }

    /**
     * A null tag means the current text change came from the user; setTitle sets a tag for the
     * length of its setText call.
     */
    private boolean hasNoTag() {
        return getTag() == null;
    }

    private TextWatcher getAddressTitleWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs for every change, programmatic ones included, because it comes before the
                // tag check.
                AddressSearchManager.getInstance().cancelAll();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                // User typing: the text goes to the search stream, the delete button, the search
                // query and the label.
                if (hasNoTag()) {
                    if (selectedAddress != null) {
                        // For a DOUBLE_GIS selection the city suffix is cut out before emitting:
                        // with city "Kazan", "Pushkina 3 (Kazan)" splits on "\(Kazan" into
                        // "Pushkina 3 " and ")", which are joined as "Pushkina 3  )". A trailing
                        // "(Kazan" with nothing after it leaves just "Pushkina 3 ", because split
                        // drops trailing empty parts.
                        if (selectedAddress.getGeocodingType().equals(GeocodingManager.GeocodingSource.DOUBLE_GIS)) {
                            if (text.contains("(" + selectedAddress.getCity())) {
                                String[] split = text.split("\\(" + selectedAddress.getCity());
                                contentChangeObservable.onNext(TextUtils.join(" ", split));
                            } else {
                                contentChangeObservable.onNext(text);
                            }
                        } else {
                            contentChangeObservable.onNext(text);
                        }
                    } else {
                        contentChangeObservable.onNext(text);
                    }

                    // Clearing the text by hand also empties and hides the subtitle, though only
                    // if the subtitle had text.
                    if (TextUtils.isEmpty(text) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                    }

                    setDeleteVisible(!TextUtils.isEmpty(text));

                    // The query is set even when it is empty, so the search manager sees the clear
                    // too.
                    AddressSearchManager.getInstance().setQuery(text);
                    if (TextUtils.isEmpty(text)) {
                        addressClearObservable.onNext(SuggestedAddress.getEmpty());
                        clearLabel();
                    } else {
                        updateAddressLabel();
                    }


                } else {
                    if (selectedAddress != null) {
                        if (selectedAddress.isStreetAddress() && selectedAddress.isNeedToSearchHouses()) {
                            if (selectedAddress.getGeocodingType().equals(GeocodingManager.GeocodingSource.DOUBLE_GIS)) {
                                contentChangeObservable.onNext(titleEdit.getText().toString());
                            } else {
                                contentChangeObservable.onNext(text);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Returns true only when the view is shown and its global visible rectangle overlaps the
     * screen rectangle from DisplayUtils; intersect also overwrites globalRect with the overlap.
     */
    private boolean isViewVisibleOnScreen(View view) {
        if (view == null) {
            return false;
        }
        if (!view.isShown()) {
            return false;
        }

        Rect globalRect = new Rect();
        view.getGlobalVisibleRect(globalRect);

        return globalRect.intersect(new Rect(0, 0, DisplayUtils.getScreenWidth(), DisplayUtils.getScreenHeight()));
    }

    /**
     * The clear event is emitted first. Both addresses are nulled before setTitle(null), so the
     * programmatic branch of the watcher finds no selectedAddress and emits nothing, and
     * refreshAddressView then clears the label.
     */
    private void onDeleteClicked(View view) {
        addressClearObservable.onNext(SuggestedAddress.getEmpty());

        address = null;
        selectedAddress = null;
        setTitle(null);
        setSubtitle(null);
        refreshAddressView();

        AnalyticsTracker.getInstance().logEventWithBundle("on_address_remove_by_x", new Bundle());
    }

    private void requestFocusAndSelect() {
        // Focus is taken only once per pending request. focusable is cleared only on success,
        // so a hidden view keeps the request for a later requestFocusDelayed call.
        if (isViewVisibleOnScreen(this) && focusable) {
            if (titleEdit != null) {
                titleEdit.requestFocus();
                // Puts the cursor after the last character so typing continues the existing
                // address.
                titleEdit.setSelection(titleEdit.getText().length());
                showKeyboard(titleEdit);
                focusable = false;
            }
        }
    }

    private TextView.OnEditorActionListener getOnEditorActionListener() {
        return this::onEditorAction;
    }

    /**
     * Only IME_ACTION_DONE is handled, and false is always returned, so the editor still runs its
     * default handling of the action.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            // This local shadows the selectedAddress field; submitting never changes the field.
            SuggestedAddress selectedAddress;
            if (address != null) {
                selectedAddress = new SuggestedAddress(address);
                addressSubmitObservable.onNext(selectedAddress);
            } else {
                // Typed text is trimmed: "  Lenina 5 " is submitted as "Lenina 5", and text made
                // only of spaces is submitted as an empty string.
                if (!TextUtils.isEmpty(titleEdit.getText())) {
                    String text = titleEdit.getText().toString().trim();
                    selectedAddress = new SuggestedAddress(text);
                } else if (getAddressTitle() == null || getAddressTitle().isEmpty()) {
                    selectedAddress = new SuggestedAddress("");
                    addressSubmitObservable.onNext(selectedAddress);
                    return false;
                } else {
                    String text = getAddressTitle().trim();
                    selectedAddress = new SuggestedAddress(text);
                }
                addressSubmitObservable.onNext(selectedAddress);
            }
        }
        return false;
    }

    /**
     * ARRIVAL and STOP share one hint; for NONE the hint is left as it was.
     */
    private void updateHintAndSubtitle() {
        if (addressType == AddressType.DEPARTURE) {
            if (OrderController.getInstance().isDelivery()) {
                titleEdit.setHint(R.string.delivery_addr_label);
            } else {
                titleEdit.setHint(R.string.departure_address_lable);
            }
        } else if (addressType == AddressType.ARRIVAL || addressType == AddressType.STOP) {
            titleEdit.setHint(R.string.arrival_address_lable);
        }

        // selectedAddress takes precedence over address for the title and subtitle.
        if (selectedAddress != null) {
            String titleText = selectedAddress.getTitle();
            // A street that still needs a house and has none gets ", " added, so "Lenina" becomes
            // "Lenina, " and the user can type the number after it. The check on ", " stops it
            // being added twice.
            if (selectedAddress.isNeedToSearchHouses() &&
                    TextUtils.isEmpty(selectedAddress.getHouse()) &&
                    !selectedAddress.getTitle().contains(", ")) {
                titleText += ", ";
            }

            setTitle(titleText);
            // Visibility follows the original title, not titleText with the added ", ".
            setDeleteVisible(!TextUtils.isEmpty(selectedAddress.getTitle()));

            subtitleView.setText(selectedAddress.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(selectedAddress.getSubtitle())
                    ? INVISIBLE : VISIBLE);
        } else if (address != null) {
            setTitle(address.getTitle());
            setDeleteVisible(!TextUtils.isEmpty(address.getTitle()));
            subtitleView.setText(address.getSubtitle());
            subtitleView.setVisibility(TextUtils.isEmpty(address.getSubtitle())
                    ? INVISIBLE : VISIBLE);
        } else {
            // With no address at all the subtitle text is cleared, but its visibility is left as
            // it was.
            setTitle(null);
            setDeleteVisible(false);
            subtitleView.setText(null);
        }
    }

    /**
     * Builds a drawable from the delete icon that uses one color when pressed and another by
     * default.
     */
    private void setDeleteIcon() {
        int deleteIcon = R.drawable.ic_delete_addr;
        int pressedIcon = R.color.auth_view_toolbar_action_color;
        int defaultIcon = R.color.attrs_divider_color;

        Drawable drawable = BitmapUtils.createStateSelector(getContext(),
                deleteIcon,
                pressedIcon,
                defaultIcon);

        deleteButton.setImageDrawable(drawable);
    }

    // the tag marks programmatic text changes so the watcher does not treat them as user input
    private void setTitle(String text) {
        setTag("TAG_NON_USER_EDITING");
        titleEdit.setText(text);
        // This works because EditText calls its TextWatchers synchronously inside setText, so the
        // tag is still set while afterTextChanged runs.
        setTag(null);
    }

    private void clearLabel() {
        supLabel.setText(null);
    }

    private void addLengthFilter() {
        // The filters already set from the layout are kept, and PunctuationTextFilter is added
        // last, so it runs after them on each input.
        List<InputFilter> inputFilters = new ArrayList<>(Arrays.asList(titleEdit.getFilters()));
        InputFilter addressFilter = new PunctuationTextFilter();
        inputFilters.add(addressFilter);

        InputFilter[] newFilters = new InputFilter[inputFilters.size()];
        inputFilters.toArray(newFilters);

        titleEdit.setFilters(newFilters);
    }

    /**
     * Title and hint are set before attachListeners, so on the first attach the watcher does not
     * see them. addTextChangedListener adds rather than replaces, so each call of onAttached
     * registers one more watcher; the editor action listener is replaced.
     */
    @Override
    public void onAttached() {
        refreshAddressView();
        updateHintAndSubtitle();
        requestFocusDelayed();

        updateIcon();
        attachListeners();
    }

    public void setDeleteVisible(boolean visible) {
        deleteButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void refreshAddressViews() {
        // The container background reflects the interactable flag inherited from the base class.
        if (interactable) {
            container.setBackgroundResource(R.drawable.edited_address_background);
        } else {
            container.setBackgroundResource(R.drawable.edited_address_background_disabled);
        }
    }

    @Override
    public void refreshContent() {
        this.titleEdit.setSelection(titleEdit.getText().length());
    }

    public BehaviorSubject getAddressClearObservable() {
        return addressClearObservable;
    }

    public BehaviorSubject getAddressSubmitObservable() {
        return addressSubmitObservable;
    }

    public PublishSubject<String> getContentChangeObservable() {
        return contentChangeObservable;
    }

    /**
     * The progress bar and the address icon share one slot: while loading the icon is hidden, and
     * it comes back when loading ends.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            addressIcon.setVisibility(INVISIBLE);
            progressBar.setVisibility(VISIBLE);
        } else {
            progressBar.setVisibility(INVISIBLE);
            addressIcon.setVisibility(VISIBLE);
        }
    }

    @Override
    public String getAddressTitle() {
        return titleEdit.getText().toString().trim();
    }

    /**
     * NONE returns early and keeps whatever icon is already set. STOP gets no padding, and for the
     * other types the micro_margin dimension is truncated to whole pixels.
     */
    protected void updateIcon() {
        if (addressType == AddressType.NONE) return;

        Drawable icon = null;
        int padding = 0;

        switch (addressType) {
            case DEPARTURE:
                icon = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_departure);
                padding = (int) getResources().getDimension(R.dimen.micro_margin);
                break;
            case ARRIVAL:
                icon = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_arrival);
                padding = (int) getResources().getDimension(R.dimen.micro_margin);
                break;
            case STOP:
                icon = BitmapUtils.createAccentDrawable(getContext(), R.drawable.ic_stop);
                break;
        }

        if (icon != null) {
            addressIcon.setImageDrawable(icon);
            addressIcon.setPadding(padding, padding, padding, padding);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, normally the main thread. The fields stay set after the runnable has run, so later
     * calls schedule nothing until cancelFocusRequest clears them on detach.
     */
    public void requestFocusDelayed() {
        if (focusHandler == null && focusRunnable == null && focusable) {
            focusHandler = new Handler();
            focusRunnable = () -> requestFocusAndSelect();
            focusHandler.postDelayed(focusRunnable, 500L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelled before super so the 500 ms runnable cannot run after the view has left the
        // window.
        cancelFocusRequest();
        super.onDetachedFromWindow();
    }
}
