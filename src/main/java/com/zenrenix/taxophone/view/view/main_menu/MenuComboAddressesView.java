/*
 * Lets the user pick an order's departure, arrival or stop address: typed text goes through
 * debounced RxJava pipelines to AddressSearchManager, and the results, or saved favorites and
 * history, fill a RecyclerView. Choosing a row writes the address into the OrderController's
 * uncreated order, or into updatedOrder in edit mode. Then commitAddressText hides the keyboard
 * and asks the listener to go on or close. Subscriptions start in onAttachedToWindow and are
 * cleared on detach, while onAttached rebuilds containers and lists from displayType and workMode.
 * The pipelines and click handlers share the flags suggestions, selectedSuggestion,
 * houseSearchMode, placeId and suggestionsLoaded.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.utils.BitmapUtils;

import address.model.AddressFocus;
import address.model.DisplayingAddress;
import app.address3.AddressHeuristics;
import app.address3.GeocodingManager;
import app.chat.SuggestedAddressAdapter;
import app.city.LocationState;
import app.log.AppLogger;
import app.order.OrderController;
import app.order2.OrderConfig;
import app.search2.AddressSearchManager;
import app.garlavex.GarlaVexManager;
import app.widget.OverScrollContainer;
import analytics.AnalyticsTracker;
import settings2.JaldaToRepository;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MenuComboAddressesView extends OverScrollContainer {

    /**
     * Holds every Rx subscription made on attach. On detach it is cleared rather than disposed, so
     * the same container accepts new subscriptions when the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * True from attach until the user picks a suggestion row or swaps addresses; commitAddressText
     * saves typed departure text only while it is true.
     */
    private boolean addressChanged = true;
    private TextView nothingFoundText;
    private FrameLayout arrivalContainer;
    private FrameLayout departureContainer;
    private FrameLayout openMapContainer;
    private ImageButton swapButton;
    private ImageButton addButton;
    private ImageView favoriteButton;
    private TextView openMapButton;
    /**
     * Compound view placed in the slot opposite the input; a click on it toggles displayType
     * between departure and arrival.
     */
    private AddressPresentationView comboAddressView;
    /**
     * The editable input. updateContainers moves it between departureContainer and
     * arrivalContainer, and the search, submit and clear streams are read from it.
     */
    private AddressPresentationView addressView;
    private RecyclerView addressRecycler;
    private SuggestedAddressAdapter addressAdapter;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Starts at -1, so the first measured keyboard height counts as a change and its margin is
     * applied, unless that height is -1 as well.
     */
    private int lastKeyboardHeight = -1;
    /**
     * Set by the host. updateKeyboardOffset subtracts the visible frame height from it, so while
     * it is still 0 the computed keyboard height is negative.
     */
    private int screenHeight;
    private DisplayType displayType = DisplayType.DEPARTURE;
    private AddressListener listener;
    private com.zenrenix.taxophone.utils.animation_utils.ViewSwapAnimator animationHelper;
    private UpdatedOrder updatedOrder;
    private boolean canSendFinishViewEvent = true;
    private WorkMode workMode = WorkMode.USUAL;
    /**
     * Created on each attach and set to null on detach. onSuggestionClick pushes the field text
     * into it to rerun a search once a place id is active.
     */
    private io.reactivex.processors.PublishProcessor placeSearchHelper;
    /**
     * Alternated by row clicks when Google geocoding is supported and passed to every search. It
     * is cleared after results or errors on the place search path, and when the field is cleared.
     */
    private String placeId;
    /**
     * Wall-clock millis of the last submit that passed the one-second throttle in isClickAllowed.
     */
    private long lastClickTime;
    /**
     * DisplayingAddress lists filled by combineSavedAddresses; updateSuggestionList shows
     * favorites first, then history.
     */
    private List historyAddresses;
    private List favoriteAddresses;
    /**
     * Raw SuggestedAddress results behind the adapter rows, in the same order. Row clicks index
     * into it, and it is set to null after each commit.
     */
    private ArrayList suggestions;
    private boolean returnToTrack;
    /**
     * Street row picked for house search; while it is non-null and houseSearchMode is on,
     * searchAddresses looks up houses on that street.
     */
    private SuggestedAddress selectedSuggestion;
    private AddressForOnlyHousesSearch houseSearch;
    private boolean houseSearchMode;
    /**
     * Set when a row is clicked, so commitAddressText does not overwrite the pick with raw text.
     * It is reset after every commit path.
     */
    private boolean suggestionsRequested;
    /**
     * False while a search is in flight; commitAddressText returns early without committing until
     * results, an error or the saved list set it back to true.
     */
    private boolean suggestionsLoaded;

    /**
     * Both constructors inflate and wire the children at once, so the child views exist before any
     * setter or attach callback runs.
     */
    public MenuComboAddressesView(Context context) {
        super(context);
        initView();
    }

    public MenuComboAddressesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (!disposables.isDisposed()) {
            disposables.clear();
        }
        removeLayoutListener();

        if (listener != null) {
            listener.onScrollStateChanged2(true, true);
        }

        AddressSearchManager.getInstance().setSessionId(null);
        placeId = null;
        placeSearchHelper = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        placeSearchHelper = io.reactivex.processors.PublishProcessor.create();
        addLayoutListener();
        subscribeContentChanges();
        subscribeAddressSubmit();
        subscribeAddressClear();
        subscribeSearchInput();
        addressChanged = true;
    }

    @Override
    public void onAttached() {
        if (!isAttached()) {
            return;
        }

        if (!isShown() && workMode != WorkMode.ORDER_EDIT) {
            return;
        }

        openMapButton.setText(R.string.open_map_button_text);

        if (nothingFoundText != null) {
            nothingFoundText.setVisibility(GONE);
        }
        updateContainers();
        setDepartureAddress(true);
        setArrivalAddress(true);
        updateAddButtonFromOrder();
        updateSwapButtonFromOrder();
        updateSuggestionList();
        scheduleHideButtons();
    }

    /**
     * Passes the mode on to both child views as well; container layout follows only on the next
     * onAttached.
     */
    public void setWorkMode(WorkMode workMode) {
        this.workMode = workMode;
        if (comboAddressView != null) {
            comboAddressView.setWorkMode(workMode);
        }
        if (addressView != null) {
            addressView.setWorkMode(workMode);
        }
    }

    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    /**
     * Before returning the order, it replaces the order's own address list with OrderController's
     * filtered copy. Each call therefore changes updatedOrder, and an empty or null list is left
     * as it is.
     */
    public UpdatedOrder getUpdatedOrder() {
        if (updatedOrder != null) {
            List<AddressAfterCreating> filteredAddresses = updatedOrder.getAddresses();
            if (filteredAddresses != null && !filteredAddresses.isEmpty()) {
                List addresses = OrderController.getInstance().filterEmptyAddresses(filteredAddresses);
                updatedOrder.setAddresses(addresses);
            }
        }
        return updatedOrder;
    }

    public void setListener(AddressListener listener) {
        this.listener = listener;
    }

    public void setCanSendFinishViewEvent(boolean canSendFinishViewEvent) {
        this.canSendFinishViewEvent = canSendFinishViewEvent;
    }

    public void setReturnToTrack(boolean returnToTrack) {
        this.returnToTrack = returnToTrack;
    }

    /**
     * Forwards only to the input child. super is not called, so the container's own focusability
     * stays as it was.
     */
    @Override
    public void setFocusable(boolean focusable) {
        if (addressView != null) {
            addressView.setFocusable(focusable);
        }
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void focusAddressView() {
        addressView.setFocusable(true);
    }

    /**
     * Order matters: findViews creates addressView and comboAddressView, and setupClickListeners,
     * setupRecycler and setupStopClick then attach listeners to them.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_combo_addresses_view, this, true);

        findViews();
        setupClickListeners();

        animationHelper = new com.zenrenix.taxophone.utils.animation_utils.ViewSwapAnimator();

        setupRecycler();
        layoutListener = getLayoutListener();
        setupScrollListener();
        setupStopClick();
    }

    private void setupScrollListener() {
        addressRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Direction 1 asks whether the list can scroll toward its end, and -1 toward its
                // start.
                boolean canScrollDown = recyclerView.canScrollVertically(1);
                boolean canScrollUp = recyclerView.canScrollVertically(-1);

                if (listener != null) {
                    // When the list cannot scroll at all, report it as scrollable down
                    boolean shouldUseDownOffset = canScrollDown || canScrollUp ? canScrollDown : true;
                    listener.onScrollStateChanged2(shouldUseDownOffset, canScrollUp);
                }
            }
        });
    }

    /**
     * Each global layout pass rechecks the keyboard height. The same instance is kept in a field
     * so removeOnGlobalLayoutListener can later remove exactly this listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return this::updateKeyboardOffset;
    }

    private void setupClickListeners() {
        openMapContainer.setOnClickListener(this::onOpenMapClick);
        swapButton.setOnClickListener(this::onSwapClick);
        favoriteButton.setOnClickListener(this::onFavoriteClick);
        addButton.setOnClickListener(this::onAddClick);
    }

    private void findViews() {
        departureContainer = findViewById(R.id.departure_address_container);
        arrivalContainer = findViewById(R.id.arrival_address_container);

        swapButton = findViewById(R.id.addresses_swap_icon);
        swapButton.setImageDrawable(
                BitmapUtils.createStateSelector(
                        getContext(),
                        R.drawable.ic_address_swap,
                        R.color.order_history_text_color,
                        R.color.settings_text_color
                )
        );
        favoriteButton = findViewById(R.id.add_favorite_address_btn);
        addButton = findViewById(R.id.addresses_add_icon);
        addButton.setImageDrawable(
                BitmapUtils.createStateSelector(
                        getContext(),
                        R.drawable.icon_add,
                        R.color.accent,
                        R.color.accent_darken
                )
        );

        openMapContainer = findViewById(R.id.open_map_button_container);
        openMapButton = findViewById(R.id.open_map_button);
        openMapButton.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.createAccentTintedDrawable(
                        getContext(),
                        R.drawable.ic_address_from_map
                ), null, null, null
        );

        // The combo child is set to COMBO_ADDR mode. Both children start non-interactable and have
        // no parent until updateContainers adds them.
        comboAddressView = new CompoundSimpleTextView(getContext());
        ((CompoundSimpleTextView) comboAddressView).setDisplayMode(
                CompoundSimpleTextView.DisplayMode.COMBO_ADDR
        );
        comboAddressView.setInteractable(false);

        addressView = new AddressInputView(getContext());
        addressView.setInteractable(false);

        addressRecycler = findViewById(R.id.address_recycler);

        nothingFoundText = findViewById(R.id.suggested_nothing_found);
        // Hidden until a search returns no rows.
        nothingFoundText.setText(R.string.suggested_nothing_found_msg);
        nothingFoundText.setVisibility(GONE);

        favoriteButton.setImageDrawable(
                BitmapUtils.tintDrawableWithColor(
                        getContext(),
                        R.drawable.ic_favorite_white,
                        R.color.white
                )
        );
    }

    private void setupRecycler() {
        OrderController orderController = OrderController.getInstance();
        AddressSearchManager addressSearchManager = AddressSearchManager.getInstance();

        addressRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        addressAdapter = new SuggestedAddressAdapter();
        addressRecycler.setAdapter(addressAdapter);
        // Overscroll effects stay on only above API 30 (R); on R and older they are turned off.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        } else {
            addressRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        // The adapter reports only a row number; onSuggestionClick maps it to an entry of
        // suggestions.
        addressAdapter.setItemClickListener((rowNumber) ->
                onSuggestionClick(addressSearchManager, orderController, rowNumber)
        );
    }

    private void subscribeContentChanges() {
        if (!(addressView instanceof AddressInputView)) {
            return;
        }

        AddressInputView inputView = (AddressInputView) addressView;

        // Each text change is trimmed and reported at once, then must stay unchanged for 500 ms;
        // repeats and short queries are dropped. For example, typing "ma", "mai", "main" within
        // half a second searches only "main". switchMapSingle abandons a running search when newer
        // text arrives, so only the latest results are shown.
        io.reactivex.disposables.Disposable textDisposable = inputView
                .getContentChangeObservable()
                .toFlowable(io.reactivex.BackpressureStrategy.LATEST)
                .map(query -> query.trim())
                .doOnNext(query -> onSearchTextChanged(query))
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .filter(query -> isSuggestionQueryLongEnough(query))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(query -> onSearchStarted(query))
                .doOnNext(query -> enableAddressField(query))
                .switchMapSingle(query -> searchAddresses(query))
                .onErrorReturn(throwable -> emptyHistoryOnError((Throwable) throwable))
                .doOnNext(loaded -> filterSuggestions((ArrayList) loaded))
                .doOnNext(loaded -> disableAddressInput((ArrayList) loaded))
                .subscribe(
                        loaded -> showSearchSuggestions((ArrayList) loaded),
                        throwable -> onSearchError((Throwable) throwable)
                );

        // Search failures are already mapped to empty lists inside searchAddresses. The
        // onErrorReturn above turns any other upstream error into one empty list, after which this
        // stream completes.
        disposables.add(textDisposable);
    }


    /**
     * Measured on the trimmed text. With a minimum of 3, "ab" is dropped and "abc" is searched.
     */
    private static boolean isSuggestionQueryLongEnough(String query) {
        return query.length() >= AddressSearchManager.getInstance().getMinCharsForSearch();
    }

    /**
     * Switches the input's loading indicator on just before the search request starts.
     */
    private void enableAddressField(String query) {
        ((AddressInputView) addressView).setLoading(true);
    }

    /**
     * Replaces the error with an empty list, so the subscriber shows the nothing-found text
     * instead of reaching its error callback.
     */
    private static ArrayList emptyHistoryOnError(Throwable throwable) {
        return new ArrayList();
    }

    /**
     * Switches the loading indicator off once results arrive, before they are shown.
     */
    private void disableAddressInput(ArrayList suggestions) {
        ((AddressInputView) addressView).setLoading(false);
    }

    /**
     * Marks loading as done even for null. Each SuggestedAddress is then wrapped for the adapter,
     * and an empty list swaps the recycler for the nothing-found text. Clearing selectedSuggestion
     * makes later searches free text until another street row is picked.
     */
    private void showSearchSuggestions(ArrayList suggestions) {
        suggestionsLoaded = true;
        if (suggestions == null) {
            return;
        }

        this.suggestions = suggestions;

        ArrayList<DisplayingAddress> displayingAddresses = new ArrayList<>();
        for (Object address : suggestions) {
            displayingAddresses.add(new DisplayingAddress((SuggestedAddress) address));
        }

        addressAdapter.setAddresses(displayingAddresses);
        addressAdapter.notifyDataSetChanged();
        scheduleUpdateScrollButtons();

        if (displayingAddresses.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            addressRecycler.setVisibility(GONE);
        } else {
            addressRecycler.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }
        selectedSuggestion = null;
    }

    /**
     * Ends loading and logs the error; the previous rows stay on screen.
     */
    private void onSearchError(Throwable throwable) {
        suggestionsLoaded = true;
        ((AddressInputView) addressView).setLoading(false);
        AppLogger.getInstance().logException(throwable);
        selectedSuggestion = null;
    }

    /**
     * Same stages as the typed-text pipeline, but fed from placeSearchHelper. It has no
     * distinctUntilChanged, so resubmitting identical text searches again, and its results also
     * clear placeId.
     */
    private void subscribeSearchInput() {
        io.reactivex.disposables.Disposable inputDisposable = placeSearchHelper
                .onBackpressureLatest()
                .map(query -> ((String) query).trim())
                .doOnNext(query -> onSearchTextChanged((String) query))
                .debounce(500L, TimeUnit.MILLISECONDS)
                .filter(query -> isSearchQueryLongEnough((String) query))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(query -> onSearchStarted((String) query))
                .doOnNext(query -> enableAddressInput((String) query))
                .switchMapSingle(query -> searchAddresses((String) query))
                .onErrorReturn(throwable -> emptySuggestionsOnError((Throwable) throwable))
                .doOnNext(loaded -> filterSuggestions((ArrayList) loaded))
                .doOnNext(loaded -> onSavedAddressesLoaded((ArrayList) loaded))
                .subscribe(
                        loaded -> showSuggestions((ArrayList) loaded),
                        throwable -> onSuggestionsError((Throwable) throwable)
                );
        disposables.add(inputDisposable);
    }

    /**
     * Chooses between a house lookup on the picked street and a free-text search. Ignored words
     * are removed first, so the street-name check below runs on the cleaned query.
     */
    private Single searchAddresses(String query) {
        Single addressExtractObservable;
        query = AddressHeuristics.removeIgnoredWords(query);

        // Once the query no longer contains the street title the house search was built from,
        // house mode and its parameters are dropped. Typing some other text after picking a street
        // therefore returns to free-text search.
        if (houseSearch != null && !query.contains(houseSearch.getOriginalStreetName())) {
            houseSearchMode = false;
            houseSearch = null;
        }

        // House lookup: the city comes from the suggestion, or from its subtitle through
        // AddressHeuristics when empty. Whatever AddressHeuristics.extractAfterComma returns is
        // set as the house, if non-empty.
        if (selectedSuggestion != null && houseSearchMode) {
            String cityName = selectedSuggestion.getCity();

            if (TextUtils.isEmpty(cityName)) {
                cityName = AddressHeuristics.findCityInAddress(selectedSuggestion.getSubtitle());
            }
            houseSearch = new AddressForOnlyHousesSearch();
            houseSearch.setCityName(cityName);
            houseSearch.setOriginalStreetName(selectedSuggestion.getTitle());

            String number = AddressHeuristics.extractAfterComma(query);
            if (number != null && !number.isEmpty()) {
                houseSearch.setHouseNameIfHas(number);
            }

            // The input's subtitle shows the suggestion's subtitle, or the resolved city when the
            // subtitle is empty.
            if (!TextUtils.isEmpty(selectedSuggestion.getSubtitle())) {
                addressView.setSubtitle(selectedSuggestion.getSubtitle());
            } else {
                addressView.setSubtitle(cityName);
            }

            AddressSearchManager searchManager = AddressSearchManager.getInstance();
            Single streets = searchManager.findAddressesInfoAsync(
                    null,
                    houseSearch,
                    getAddressSearchType(),
                    getPlaceId()
            );

            // The request runs on the io scheduler and delivers on the main thread. A failure
            // becomes an empty list, so the outer stream keeps running for later keystrokes.
            addressExtractObservable = streets
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> emptyResultsOnError((Throwable) throwable));
        } else {
            AddressSearchManager searchManager = AddressSearchManager.getInstance();
            // Free-text search sends the query without house parameters; both branches pass the
            // same focus and place id.
            Single suggestions = searchManager.findAddressesInfoAsync(
                    query,
                    null,
                    getAddressSearchType(),
                    getPlaceId()
            );

            addressExtractObservable = suggestions
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .onErrorReturn(throwable -> emptyResultsOnSavedError((Throwable) throwable));
        }

        return addressExtractObservable;
    }

    private static ArrayList emptyResultsOnError(Throwable throwable) {
        return new ArrayList();
    }

    private static ArrayList emptyResultsOnSavedError(Throwable throwable) {
        return new ArrayList();
    }

    /**
     * Same length rule as isSuggestionQueryLongEnough, applied to the place search stream.
     */
    private static boolean isSearchQueryLongEnough(String query) {
        return query.length() >= AddressSearchManager.getInstance().getMinCharsForSearch();
    }

    /**
     * Runs on the main thread right before a search. The add button is disabled and
     * suggestionsLoaded is cleared, so commitAddressText will not commit mid-search.
     */
    private void onSearchStarted(String query) {
        nothingFoundText.setVisibility(GONE);
        setAddButtonEnabled(false);
        suggestionsLoaded = false;
        AddressSearchManager.getInstance().setSuggestionsActive(false);
    }

    /**
     * Switches the loading indicator on for the place search stream.
     */
    private void enableAddressInput(String query) {
        ((AddressInputView) addressView).setLoading(true);
    }

    /**
     * Replaces a place search error with an empty list, so the nothing-found text is shown.
     */
    private static ArrayList emptySuggestionsOnError(Throwable throwable) {
        return new ArrayList();
    }

    /**
     * Like showSearchSuggestions, but it also clears placeId and does not reschedule the scroll
     * state check.
     */
    private void showSuggestions(ArrayList loadedSuggestions) {
        suggestionsLoaded = true;
        if (loadedSuggestions == null) {
            return;
        }

        suggestions = loadedSuggestions;

        ArrayList<DisplayingAddress> addresses = new ArrayList<>();
        for (Object address : suggestions) {
            addresses.add(new DisplayingAddress((SuggestedAddress) address));
        }

        addressAdapter.setAddresses(addresses);
        addressAdapter.notifyDataSetChanged();

        if (addresses.isEmpty()) {
            nothingFoundText.setVisibility(VISIBLE);
            addressRecycler.setVisibility(GONE);
        } else {
            addressRecycler.setVisibility(VISIBLE);
            nothingFoundText.setVisibility(GONE);
        }
        selectedSuggestion = null;
        placeId = null;
    }

    /**
     * Only switches the loading indicator off; the list argument is not read.
     */
    private void onSavedAddressesLoaded(ArrayList addresses) {
        ((AddressInputView) addressView).setLoading(false);
    }

    /**
     * Ends loading, logs the error and clears both the picked street and the place id.
     */
    private void onSuggestionsError(Throwable throwable) {
        suggestionsLoaded = true;
        ((AddressInputView) addressView).setLoading(false);
        AppLogger.getInstance().logException(throwable);
        selectedSuggestion = null;
        placeId = null;
    }

    private void subscribeAddressSubmit() {
        if (!(addressView instanceof AddressInputView)) {
            return;
        }

        // Submit events pass a one-second throttle. A blank title then becomes an empty
        // SuggestedAddress before onAddressSubmitted stores it.
        io.reactivex.disposables.Disposable submitDisposable = ((AddressInputView) addressView)
                .getAddressSubmitObservable()
                .filter(address -> isClickAllowed((SuggestedAddress) address))
                .map(address -> normalizeAddress((SuggestedAddress) address))
                .subscribe(
                        address -> onAddressSubmitted((SuggestedAddress) address),
                        throwable -> logError((Throwable) throwable)
                );

        disposables.add(submitDisposable);
    }


    /**
     * Only accepted events move lastClickTime, so the window counts from the last accepted submit.
     * Example: submits at t, t+600 and t+1200 ms: t passes, t+600 is dropped (600 ≤ 1000), and
     * t+1200 passes (1200 > 1000).
     */
    private boolean isClickAllowed(SuggestedAddress address) {
        long currentTimeMillis = new Date().getTime();
        boolean allowed = currentTimeMillis - lastClickTime > 1000;
        if (allowed) {
            lastClickTime = currentTimeMillis;
        }
        return allowed;
    }

    private static SuggestedAddress normalizeAddress(SuggestedAddress address) {
        // Relies on getTitle() being non-null; an empty title yields a fresh SuggestedAddress with
        // an empty title.
        return address.getTitle().isEmpty() ? new SuggestedAddress("") : address;
    }

    /**
     * DEPARTURE goes through saveDepartureAddress and ARRIVAL through setDestinationAddress tagged
     * "search". STOP stores nothing here, yet commitAddressText runs for every type.
     */
    private void onAddressSubmitted(SuggestedAddress address) {
        switch (displayType) {
            case DEPARTURE: {
                saveDepartureAddress(address);
                break;
            }
            case ARRIVAL: {
                AddressBeforeCreating destAddress = new AddressBeforeCreating(
                        address,
                        "search"
                );
                setDestinationAddress(destAddress);
                break;
            }
        }
        commitAddressText();
    }

    private static void logError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
    }

    private void subscribeAddressClear() {
        if (!(addressView instanceof AddressInputView)) {
            return;
        }

        AddressInputView view = (AddressInputView) addressView;
        // Clear events are observed on the main thread because onAddressCleared changes views and
        // order state.
        io.reactivex.disposables.Disposable clearDisposable = view
                .getAddressClearObservable()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        address -> onAddressCleared((SuggestedAddress) address),
                        throwable -> logError((Throwable) throwable)
                );
        disposables.add(clearDisposable);
    }

    private void subscribeAddressesRefresh(boolean isRefreshing) {
        SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

        // Favorites and history load together, and zip waits for both. If either fails, only the
        // error is logged and the saved lists keep their old contents.
        io.reactivex.disposables.Disposable refreshDisposable = Single.zip(
                provider.loadFilteredFavorites(),
                provider.loadFilteredHistory(),
                (first, second) -> combineSavedAddresses(provider, (List) second, (List) first)
        )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        (addresses) -> onAddressesRefreshed(isRefreshing, (ArrayList) addresses),
                        (throwable) -> AppLogger.getInstance().logException((Throwable) throwable)
                );

        disposables.add(refreshDisposable);
    }


    private ArrayList combineSavedAddresses(
            SavedAddressesProvider provider,
            List loadedHistoryAddresses,
            List loadedFavoriteAddresses
    ) {
        // History is filtered by the selected city, favorites are kept as loaded. The returned
        // list is always empty, because refresh reads the fields instead.
        List filteredHistory = provider.filterAddressesByCity(
                loadedHistoryAddresses,
                GarlaVexManager.getInstance().findSelectedCity()
        );
        // Null entries are skipped when converting to DisplayingAddress.
        historyAddresses = toAddressItems(filteredHistory);

        favoriteAddresses = toAddressItems(loadedFavoriteAddresses);
        return new ArrayList();
    }

    /**
     * The list argument is always the empty list from combineSavedAddresses and is not read.
     */
    private void onAddressesRefreshed(boolean regenerateLayout, ArrayList addresses) {
        if (regenerateLayout) {
            onAttached();
        }
    }

    /**
     * Null or empty input yields an empty list. Every element is cast to HistoryAddress, including
     * favorites.
     */
    private List toAddressItems(List addresses) {
        List items = new ArrayList<>();
        if (!(addresses == null || addresses.isEmpty())) {

            for (Object address : addresses) {
                if (address != null) {
                    items.add(new DisplayingAddress((HistoryAddress) address));
                }
            }
        }
        return items;
    }

    /**
     * Keyboard height is the configured screen height minus the visible window frame height.
     * Example: screenHeight 2000 and a frame from 0 to 1200 give 800, which becomes the map
     * button's bottom margin. When the keyboard hides and the frame is 2000 tall, the margin
     * returns to 0.
     */
    private void updateKeyboardOffset() {
        if (!isShown()) {
            return;
        }

        Rect visibleFrame = new Rect();
        // Assumes the view was created with an AppCompatActivity context; any other context makes
        // this cast throw ClassCastException.
        Window window = ((AppCompatActivity) getContext()).getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);

        int keyboardHeight = screenHeight - (visibleFrame.bottom - visibleFrame.top);
        // Layout is requested only when the height changes. requestLayout triggers another global
        // layout pass, and that pass sees the same height, so it stops there.
        if (keyboardHeight != lastKeyboardHeight) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) openMapContainer.getLayoutParams();

            if (layoutParams != null) {
                layoutParams.bottomMargin = keyboardHeight;
                openMapContainer.setLayoutParams(layoutParams);
                openMapContainer.requestLayout();
            }
        }
        lastKeyboardHeight = keyboardHeight;
    }

    /**
     * Finishes editing: it may store the typed text, then hides the keyboard and tells the
     * listener to move on or close. It returns false with no listener call when detached, without
     * a listener or while a search is loading. It also returns false when typed text with no
     * results is stored as a fallback.
     */
    public boolean commitAddressText() {
        if (!isAttached() || listener == null || !suggestionsLoaded) {
            suggestions = null;
            suggestionsRequested = false;
            hideKeyboard(addressView);
            return false;
        }

        // The city is looked up from the departure in order state before anything below saves, and
        // is reported to the listener when found.
        AddressBeforeCreating departureAddress = OrderController.getInstance().getDepartureAddressFromState();
        CityInfo city = LocationState.getInstance().findCityForAddress(departureAddress, true);
        if (city != null) {
            listener.onCityInfoReceived(city);
        }

        OrderController orderController = OrderController.getInstance();
        AddressBeforeCreating current = null;
        switch (displayType) {
            case DEPARTURE: {
                current = orderController.getDepartureAddressFromState();
                // In departure mode, when addresses without coordinates are not allowed, free text
                // is saved as the departure. This needs typed text, no departure title yet, and a
                // finished search with no results; the method then returns without notifying the
                // listener.
                if (!orderController.isAddressWithoutCoordinatesAllowed()
                        && !TextUtils.isEmpty(addressView.getAddressTitle())
                        && (current == null || TextUtils.isEmpty(current.getTitle()))
                        && suggestions != null
                        && suggestions.isEmpty()) {
                    saveDepartureAddress(new SuggestedAddress(addressView.getAddressTitle()));
                    suggestions = null;
                    suggestionsRequested = false;
                    return false;
                }
                // An empty field stores an empty departure; saveDepartureAddress decides whether
                // that drops the first address or is ignored.
                if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                    saveDepartureAddress(new SuggestedAddress(""));
                    break;
                }
                // Changed text is saved only if no row was clicked, no pick or swap happened since
                // attach, and the stored title differs.
                if (!suggestionsRequested && addressChanged && current != null && (current.getTitle() != null) && !current.getTitle().equals(addressView.getAddressTitle())) {
                    saveCurrentAddressText();
                }
                break;
            }
            case ARRIVAL:
            case STOP: {
                // Edits the selected stop, or the last destination when that index is higher.
                // Example: selection -1 with 3 destinations gives max(-1, 2) = 2. No destinations
                // and no selection give -1, which skips the whole block.
                int maxIndex = Math.max(orderController.getSelectedStopIndex(), orderController.getDestinationAddressesCount() - 1);
                current = orderController.getUncreatedOrder().getDestinationAddressAtIndex(maxIndex);
                if (maxIndex >= 0) {
                    // In combined partner mode the free-text fallback depends on
                    // isAddressWithoutCoordinatesAllowed.
                    if (orderController.isPartnerMode() && orderController.isCombinedEnabled()) {
                        if (!orderController.isAddressWithoutCoordinatesAllowed()
                                && !TextUtils.isEmpty(addressView.getAddressTitle())
                                && (current == null || TextUtils.isEmpty(current.getTitle()))
                                && suggestions != null
                                && suggestions.isEmpty()) {
                            setDestinationAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                            suggestions = null;
                            suggestionsRequested = false;
                            return false;
                        }
                        // With chat off, emptying the field over an existing destination keeps
                        // that destination and finishes at once, with onNextStep when stops exist.
                        if (!orderController.isChatEnabled()
                                && TextUtils.isEmpty(addressView.getAddressTitle())
                                && current != null
                                && !TextUtils.isEmpty(current.getTitle())) {
                            hideKeyboard(addressView);
                            if (listener != null && canSendFinishViewEvent) {
                                if (OrderController.getInstance().hasStops()) {
                                    listener.onNextStep();
                                } else {
                                    listener.onCloseRequested();
                                }
                            }
                            suggestions = null;
                            suggestionsRequested = false;
                            return false;
                        }
                    } else {
                        // Outside combined partner mode the same fallback depends on
                        // isUncheckedDestinationAllowed instead.
                        if (!orderController.isUncheckedDestinationAllowed()
                                && !TextUtils.isEmpty(addressView.getAddressTitle())
                                && (current == null || TextUtils.isEmpty(current.getTitle()))
                                && suggestions != null
                                && suggestions.isEmpty()) {
                            setDestinationAddress(new AddressBeforeCreating(addressView.getAddressTitle()));
                            suggestions = null;
                            suggestionsRequested = false;
                            return false;
                        }
                    }
                    // If no row was clicked, an empty field removes the destination at maxIndex
                    // and reports an empty query. Otherwise changed text is saved when the allow
                    // flag for the current combined setting is on.
                    if (!suggestionsRequested) {
                        if (TextUtils.isEmpty(addressView.getAddressTitle())) {
                            orderController.getUncreatedOrder().removeDestinationAddressAtIndex(maxIndex);
                            if (listener != null) {
                                listener.onAddressQueryChanged(getAddressSearchType(), "");
                            }
                        } else {
                            if (orderController.isCombinedEnabled()) {
                                if (orderController.isAddressWithoutCoordinatesAllowed()
                                        && (current != null) && (current.getTitle() != null) && !current.getTitle().equals(addressView.getAddressTitle())) {
                                    saveCurrentAddressText();
                                }
                            } else {
                                if (orderController.isUncheckedDestinationAllowed()
                                        && (current != null) && (current.getTitle() != null) && !current.getTitle().equals(addressView.getAddressTitle())) {
                                    saveCurrentAddressText();
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
        // onNextStep is chosen only in USUAL mode when the order has stops and either
        // returnToTrack is set or a destination was edited. Every other case requests closing, and
        // neither happens if canSendFinishViewEvent is false.
        hideKeyboard(addressView);
        if (listener != null && canSendFinishViewEvent) {
            if (OrderController.getInstance().hasStops() && (returnToTrack || displayType != DisplayType.DEPARTURE) && workMode == WorkMode.USUAL) {
                listener.onNextStep();
            } else {
                listener.onCloseRequested();
            }
        }
        // Search state resets, so the next edit starts without stale results or click flags.
        suggestions = null;
        suggestionsRequested = false;
        return true;
    }

    /**
     * Stores the raw field text as an address when OrderConfig allows unrecognized addresses.
     * Departure needs the required flag; arrival needs the required flag in combined mode and the
     * optional flag otherwise. STOP stores nothing here.
     */
    private void saveCurrentAddressText() {
        if (displayType == DisplayType.DEPARTURE) {
            if (!TextUtils.isEmpty(addressView.getAddressTitle()) && OrderConfig.isAllowUnrecognizedRequiredAddresses()) {
                saveDepartureAddress(new SuggestedAddress(addressView.getAddressTitle()));
            }
        } else if (displayType == DisplayType.ARRIVAL) {
            if (OrderController.getInstance().isCombinedEnabled() && OrderConfig.isAllowUnrecognizedRequiredAddresses() && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                AddressBeforeCreating comboAddress = new AddressBeforeCreating();
                comboAddress.setObtainedFrom("search");
                comboAddress.setTitle(addressView.getAddressTitle());
                setDestinationAddress(comboAddress);
            } else if (!OrderController.getInstance().isCombinedEnabled() && OrderConfig.isAllowUnrecognizedOptionalAddresses()
                    && !TextUtils.isEmpty(addressView.getAddressTitle())) {
                AddressBeforeCreating destinationAddress = new AddressBeforeCreating();
                destinationAddress.setObtainedFrom("search");
                destinationAddress.setTitle(addressView.getAddressTitle());
                setDestinationAddress(destinationAddress);
            }
        }
    }

    /**
     * Flips between departure and arrival, leaving STOP unchanged. It then rebuilds through
     * onAttached and asks the input to take focus after a delay.
     */
    private void toggleDisplayType() {
        if (displayType == DisplayType.DEPARTURE) {
            displayType = DisplayType.ARRIVAL;
        } else if (displayType == DisplayType.ARRIVAL) {
            displayType = DisplayType.DEPARTURE;
        }
        onAttached();
        ((AddressInputView) addressView).requestFocusDelayed();
    }

    /**
     * Public entry that reloads saved favorites and history; passing true also redraws the screen
     * when they arrive.
     */
    public void refreshSavedAddresses(boolean isRefreshing) {
        subscribeAddressesRefresh(isRefreshing);
    }

    /**
     * Data source: the edited order when updatedOrder is set, otherwise the OrderController's
     * uncreated order.
     */
    private void setDepartureAddress(boolean regenerateLayout) {
        if (updatedOrder != null) {
            setDepartureAddressForUpdatedOrder(regenerateLayout);
        } else {
            setDepartureAddressForUncreatedOrder(regenerateLayout);
        }
    }

    /**
     * Fills whichever view updateContainers placed first in departureContainer with the order's
     * departure. A null or empty departure shows none, and that view's selected suggestion is
     * cleared.
     */
    private void setDepartureAddressForUncreatedOrder(boolean regenerateLayout) {
        if (departureContainer.getChildCount() > 0) {
            View view = departureContainer.getChildAt(0);
            if (view instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) view;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                if (order != null) {
                    AddressBeforeCreating sourceAddress = order.getDepartureAddress();
                    if (sourceAddress == null || sourceAddress.isEmptyAddress()) {
                        addressView.setAddress(null);
                    } else {
                        addressView.setAddress(new DisplayingAddress(sourceAddress));
                    }
                    addressView.setSelectedAddress(null);
                    if (regenerateLayout) {
                        addressView.onAttached();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    view.setFocusable(true);
                }
            }
        }
    }

    /**
     * Same as the uncreated variant, but the departure is read from updatedOrder.
     */
    private void setDepartureAddressForUpdatedOrder(boolean regenerateLayout) {
        if (departureContainer.getChildCount() > 0) {
            View view = departureContainer.getChildAt(0);
            if (view instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) view;
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                if (updatedOrder != null) {
                    AddressBeforeCreating sourceAddress = updatedOrder.getDepartureAddress();
                    if (sourceAddress == null || sourceAddress.isEmptyAddress()) {
                        addressView.setAddress(null);
                    } else {
                        addressView.setAddress(new DisplayingAddress(sourceAddress));
                    }
                    addressView.setSelectedAddress(null);
                    if (regenerateLayout) {
                        addressView.onAttached();
                    }
                }
                if (displayType == DisplayType.DEPARTURE) {
                    view.setFocusable(true);
                }
            }
        }
    }

    /**
     * Shows favorites followed by history. When both are null or empty, the adapter is emptied and
     * the recycler hidden. Either way suggestionsLoaded becomes true, so a commit can proceed, and
     * the favorite button is made visible only when rows exist.
     */
    private void updateSuggestionList() {
        if (historyAddresses == null || historyAddresses.isEmpty()) {
            if (favoriteAddresses == null || favoriteAddresses.isEmpty()) {
                addressAdapter.setAddresses(new ArrayList<>());
                addressRecycler.setVisibility(GONE);
                suggestionsLoaded = true;
                scheduleUpdateScrollButtons();
                return;
            }
        }

        ArrayList<DisplayingAddress> addresses = new ArrayList<>();

        if (favoriteAddresses != null && !favoriteAddresses.isEmpty()) {
            addresses.addAll(favoriteAddresses);
        }

        if (historyAddresses != null && !historyAddresses.isEmpty()) {
            addresses.addAll(historyAddresses);
        }

        addressAdapter.setAddresses(addresses);
        addressRecycler.setVisibility(VISIBLE);
        addressAdapter.notifyDataSetChanged();
        favoriteButton.setVisibility(VISIBLE);
        suggestionsLoaded = true;
        scheduleUpdateScrollButtons();
    }

    /**
     * Same source choice as setDepartureAddress, applied to the second slot.
     */
    private void setArrivalAddress(boolean regenerateLayout) {
        if (updatedOrder != null) {
            setArrivalAddressForUpdatedOrder(regenerateLayout);
        } else {
            setArrivalAddressForUncreatedOrder(regenerateLayout);
        }
    }

    /**
     * The label follows displayType, and DEPARTURE shows ARRIVAL on this second slot. Selection -1
     * shows the main destination. Any other index shows that stop, numbered from 1, so index 0 is
     * labelled 1.
     */
    private void setArrivalAddressForUncreatedOrder(boolean regenerateLayout) {
        if (arrivalContainer.getChildCount() > 0) {
            final View view = arrivalContainer.getChildAt(0);
            if (view instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) view;

                if (displayType == DisplayType.ARRIVAL) {
                    ((AddressPresentationView) addressView).setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                } else if (displayType == DisplayType.STOP) {
                    ((AddressPresentationView) addressView).setAddressType(AddressPresentationView.AddressType.STOP);
                } else if (displayType == DisplayType.DEPARTURE) {
                    ((AddressPresentationView) addressView).setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                }

                UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
                if (order != null) {
                    int selectedArrivalIndex = OrderController.getInstance().getSelectedStopIndex();
                    AddressBeforeCreating dest;
                    if (selectedArrivalIndex == -1) {
                        dest = order.getDestinationAddress();
                    } else {
                        dest = order.getDestinationAddressAtIndex(selectedArrivalIndex);
                        addressView.setStopIndex(selectedArrivalIndex + 1);
                    }
                    if (dest == null || dest.isEmptyAddress()) {
                        addressView.setAddress(null);
                    } else {
                        addressView.setAddress(new DisplayingAddress(dest));
                    }
                    addressView.setSelectedAddress(null);
                    if (regenerateLayout) {
                        addressView.onAttached();
                    }
                }
            }
            // Focusable is set on the first child even when it is not an AddressPresentationView.
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                view.setFocusable(true);
            }
        }
    }

    /**
     * Unlike the uncreated variant, DEPARTURE gets type NONE, no stop number is set, and the index
     * comes from updatedOrder.
     */
    private void setArrivalAddressForUpdatedOrder(boolean regenerateLayout) {
        if (arrivalContainer.getChildCount() > 0) {
            View view = arrivalContainer.getChildAt(0);
            if (view instanceof AddressPresentationView) {
                AddressPresentationView addressView = (AddressPresentationView) view;
                AddressPresentationView.AddressType type = displayType == DisplayType.ARRIVAL
                        ? AddressPresentationView.AddressType.ARRIVAL
                        : displayType == DisplayType.STOP
                        ? AddressPresentationView.AddressType.STOP
                        : AddressPresentationView.AddressType.NONE;
                addressView.setAddressType(type);

                if (updatedOrder != null) {
                    int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
                    AddressBeforeCreating dest;
                    if (selectedArrivalIndex == -1) {
                        dest = updatedOrder.getDestinationAddress();
                    } else {
                        dest = updatedOrder.getDestinationAddressAtIndex(selectedArrivalIndex);
                    }
                    if (dest == null || dest.isEmptyAddress()) {
                        addressView.setAddress(null);
                    } else {
                        addressView.setAddress(new DisplayingAddress(dest));
                    }
                    addressView.setSelectedAddress(null);
                    if (regenerateLayout) {
                        addressView.onAttached();
                    }
                }
            }
            if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                view.setFocusable(true);
            }
        }
    }

    /**
     * Both containers are emptied first because a view may have only one parent; adding
     * addressView elsewhere while it still sits in the other container would throw
     * IllegalStateException. The children are then re-added, buttons shown, and
     * SavedAddressesProvider told which end is edited.
     */
    private void updateContainers() {
        departureContainer.removeAllViews();
        arrivalContainer.removeAllViews();

        SavedAddressesProvider filterProvider = SavedAddressesProvider.getInstance();

        switch (displayType) {
            case DEPARTURE:
                // USUAL departure without stops: in partner mode the combo view fills the arrival
                // slot and swap is shown, with add visible only in multi-address mode. Outside
                // partner mode arrival, swap and add are hidden.
                if (workMode == WorkMode.USUAL && !OrderController.getInstance().hasStops()) {
                    departureContainer.addView(addressView);
                    if (OrderController.getInstance().isPartnerMode()) {
                        arrivalContainer.addView(comboAddressView);
                    }
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(VISIBLE);
                    if (OrderController.getInstance().isPartnerMode()) {
                        arrivalContainer.setVisibility(VISIBLE);
                        if (OrderController.getInstance().isMultiAddressEnabled()) {
                            addButton.setVisibility(VISIBLE);
                        } else {
                            addButton.setVisibility(INVISIBLE);
                        }
                    } else {
                        arrivalContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        addButton.setVisibility(GONE);
                    }
                } else if (workMode == WorkMode.USUAL || workMode == WorkMode.ORDER_EDIT) {
                    departureContainer.addView(addressView);
                    departureContainer.setVisibility(VISIBLE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                filterProvider.setListener(AddressFocus.DEPARTURE);
                break;

            case STOP:
                // A stop reuses the arrival slot; in partner mode the input also gets the selected
                // stop index and the slot is made visible.
                if (OrderController.getInstance().isPartnerMode()) {
                    addressView.setStopIndex(OrderController.getInstance().getSelectedStopIndex());
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    arrivalContainer.setVisibility(VISIBLE);
                    arrivalContainer.addView(addressView);
                    filterProvider.setListener(AddressFocus.ARRIVAL);
                } else {
                    arrivalContainer.addView(addressView);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    filterProvider.setListener(AddressFocus.ARRIVAL);
                }
                break;
            case ARRIVAL:
                // Partner arrival in USUAL mode mirrors the departure layout, with the combo view
                // on top, unless stops exist. ORDER_EDIT shows only the input. Outside partner
                // mode only visibilities change here.
                if (OrderController.getInstance().isPartnerMode()) {
                    if (workMode == WorkMode.USUAL) {
                        if (OrderController.getInstance().hasStops()) {
                            arrivalContainer.addView(addressView);
                            arrivalContainer.setVisibility(VISIBLE);
                            departureContainer.setVisibility(GONE);
                            swapButton.setVisibility(GONE);
                            addButton.setVisibility(GONE);
                            filterProvider.setListener(AddressFocus.ARRIVAL);
                        } else {
                            departureContainer.addView(comboAddressView);
                            arrivalContainer.addView(addressView);
                            departureContainer.setVisibility(VISIBLE);
                            swapButton.setVisibility(VISIBLE);
                            arrivalContainer.setVisibility(VISIBLE);
                            if (OrderController.getInstance().isMultiAddressEnabled()) {
                                addButton.setVisibility(VISIBLE);
                            } else {
                                addButton.setVisibility(INVISIBLE);
                            }
                            filterProvider.setListener(AddressFocus.ARRIVAL);
                        }
                    } else if (workMode == WorkMode.ORDER_EDIT) {
                        arrivalContainer.addView(addressView);
                        departureContainer.setVisibility(GONE);
                        swapButton.setVisibility(GONE);
                        arrivalContainer.setVisibility(VISIBLE);
                        filterProvider.setListener(AddressFocus.ARRIVAL);
                    } else {
                        filterProvider.setListener(AddressFocus.ARRIVAL);
                    }
                } else {
                    arrivalContainer.setVisibility(VISIBLE);
                    departureContainer.setVisibility(GONE);
                    swapButton.setVisibility(GONE);
                    addButton.setVisibility(GONE);
                }
                break;
        }
    }

    /**
     * Hides the keyboard and reports onMapOpened when a listener exists; the analytics event is
     * logged either way.
     */
    private void onFavoriteClick(View view) {
        if (listener != null) {
            hideKeyboard(addressView);
            listener.onMapOpened();
        }
        trackFavoriteClick();
    }

    private void onOpenMapClick(View view) {
        if (listener != null) {
            listener.onOpenMapClicked();
        }
    }

    private void onSwapClick(View view) {
        swapOrderAddresses();
    }

    /**
     * Switches to STOP and rebuilds. It then records the current destination count through
     * setEditedAddressPosition, so 2 destinations record 2, and empties the input.
     */
    private void onAddClick(View v) {
        setDisplayType(DisplayType.STOP);
        onAttached();
        saveDestinationsCount();
        addressView.clearAddressData();
        addressView.onAttached();
    }

    /**
     * Acts only when combined mode is off or chat is on. USUAL mode ends the search session and,
     * for arrival, removes the destination and disables swap and add. ORDER_EDIT nulls
     * updatedOrder's departure or selected destination. The saved list is then shown again.
     */
    private void onAddressCleared(SuggestedAddress suggestedAddress) {
        placeId = null;
        nothingFoundText.setVisibility(GONE);

        boolean chatEnabled = OrderController.getInstance().isChatEnabled();
        if (!OrderController.getInstance().isCombinedEnabled() || chatEnabled) {
            if (workMode == WorkMode.USUAL) {
                AddressSearchManager.getInstance().setSessionId(null);
                if (displayType == DisplayType.ARRIVAL) {
                    UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
                    if (uncreatedOrder != null) {
                        uncreatedOrder.setDestinationAddress(null);
                        OrderController.getInstance().copyAddressDetails();
                        setSwapButtonEnabled(false);
                        setAddButtonEnabled(false);
                    }
                }
            } else if (workMode == WorkMode.ORDER_EDIT) {
                if (updatedOrder != null) {
                    if (displayType == DisplayType.DEPARTURE) {
                        updatedOrder.setDepartureAddress(null);
                    } else if (displayType == DisplayType.ARRIVAL || displayType == DisplayType.STOP) {
                        int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
                        // A negative selected index leaves updatedOrder's destinations untouched.
                        if (selectedArrivalIndex >= 0) {
                            updatedOrder.setDestinationAddressAtIndex(null, selectedArrivalIndex);
                        }
                    }
                }
            }
            if (suggestions != null) {
                suggestions.clear();
            }
            updateSuggestionList();
        }
    }

    /**
     * Called for each trimmed change before the debounce. Empty text switches to precise mode,
     * cancels pending searches and stops the loader; other text leaves precise mode. The listener
     * sees each query unless route search is enabled.
     */
    private void onSearchTextChanged(String query) {
        AddressSearchManager addressSearchManager = AddressSearchManager.getInstance();
        if (TextUtils.isEmpty(query)) {
            addressSearchManager.setPreciseMode(true);
            addressSearchManager.cancelAll();
            ((AddressInputView) addressView).setLoading(false);
        } else {
            addressSearchManager.setPreciseMode(false);
        }

        if (listener != null && !addressSearchManager.getRouteEnabled()) {
            listener.onAddressQueryChanged(getAddressSearchType(), query);
        }
    }

    /**
     * STOP and ARRIVAL both search with ARRIVAL focus.
     */
    private AddressFocus getAddressSearchType() {
        return (displayType == DisplayType.DEPARTURE) ? AddressFocus.DEPARTURE : AddressFocus.ARRIVAL;
    }

    private boolean hasSelectedPlaceId() {
        return placeId != null && !placeId.isEmpty();
    }

    /**
     * An empty id is treated like null, so searches never receive an empty place id.
     */
    private String getPlaceId() {
        if (placeId != null && !placeId.isEmpty()) {
            return placeId;
        }
        return null;
    }

    /**
     * Does nothing in precise mode. The picked street's own row is removed only when house mode is
     * on and every result has a type that is HOUSE, matches the picked title or has no picked
     * street. Example: picked "Main St" with results [Main St, Main St 1 (house)] drops Main St.
     * One failing result, or an empty list, keeps the list whole.
     */
    private void filterSuggestions(ArrayList loadedSuggestions) {
        if (loadedSuggestions == null || AddressSearchManager.getInstance().getPreciseMode()) {
            return;
        }

        boolean allAddressesFound = false;
        SuggestedAddress matchingSuggestion = null;

        for (Object address : loadedSuggestions) {
            if (((SuggestedAddress) address).getAddressType() != null
                    && houseSearchMode
                    && (((SuggestedAddress) address).getAddressType().equals(SuggestedAddress.AddressType.HOUSE) ||
                    selectedSuggestion == null ||
                    ((SuggestedAddress) address).getTitle().equals(
                            selectedSuggestion.getTitle()
                    ))) {

                allAddressesFound = true;
            } else {
                allAddressesFound = false;
                break;
            }
        }

        if (!allAddressesFound) {
            return;
        }

        // If several titles match the picked street, only the last one found is removed.
        for (Object address : loadedSuggestions) {
            if (selectedSuggestion != null && ((SuggestedAddress) address).getTitle().equals(
                    selectedSuggestion.getTitle())) {

                matchingSuggestion = (SuggestedAddress) address;
            }
        }

        if (matchingSuggestion != null) {
            loadedSuggestions.remove(matchingSuggestion);
        }
    }

    /**
     * A street row starts house search, a row clicked while a place id is active reruns the search
     * through placeSearchHelper, and any other row becomes the edited address and is committed.
     */
    private void onSuggestionClick(
            AddressSearchManager searchManager,
            OrderController orderController,
            int rowIndex
    ) {
        // The listener hears onFinishViewEvent at once unless an existing order is being edited.
        searchManager.setSuggestionsActive(false);
        if (listener != null && workMode != WorkMode.ORDER_EDIT) {
            listener.onFinishViewEvent();
        }

        // While saved addresses are listed, suggestions is null or empty, so it is rebuilt from
        // the adapter rows to keep indices aligned.
        if (suggestions == null || suggestions.isEmpty()) {
            suggestions = new ArrayList<>();
            suggestions.addAll(toSuggestedAddresses(addressAdapter.getAddresses()));
        }

        suggestionsRequested = true;

        // A row past the end, such as row 5 of 3, is ignored, though suggestionsRequested stays
        // set.
        if (rowIndex >= suggestions.size()) {
            return;
        }

        SuggestedAddress address = (SuggestedAddress) suggestions.get(rowIndex);
        // With Google geocoding, clicks alternate placeId: one takes the row's place id and the
        // next clears it. While the id is set, the branch below reruns the search instead of
        // selecting the row.
        if (searchManager.supportsGoogleGeo()) {
            if (placeId == null) {
                placeId = address.getPlaceId();
            } else {
                placeId = null;
            }
        }

        // Streets from the four listed geocoders enter house mode with this row as the street, and
        // others leave it. Either way the row is shown as selected and nothing is written to the
        // order yet.
        if (address.isStreet()) {
            if (address.getGeocodingType() == GeocodingManager.GeocodingSource.TAXI_MASTER ||
                    address.getGeocodingType() == GeocodingManager.GeocodingSource.LOCAL ||
                    address.getGeocodingType() == GeocodingManager.GeocodingSource.GOOGLE ||
                    address.getGeocodingType() == GeocodingManager.GeocodingSource.DOUBLE_GIS) {

                selectedSuggestion = address;
                houseSearchMode = true;
            } else {
                selectedSuggestion = null;
                houseSearchMode = false;
            }

            address.setNeedToSearchHouses(true);
            searchManager.setSessionId(address.getCity());
            addressView.setSelectedAddress(address);
            addressView.onAttached();
            setAddButtonEnabled(true);
            addressView.refreshContent();
            addressChanged = false;
            return;
        }

        // Only the session and the input change; the place search stream then refreshes the rows
        // for the same text.
        if (hasSelectedPlaceId()) {
            searchManager.setSessionId(address.getCity());
            setAddButtonEnabled(true);
            if (placeSearchHelper != null) {
                placeSearchHelper.onNext(addressView.getAddressTitle());
            }
            addressView.refreshContent();
            addressChanged = false;
            return;
        }

        AddressBeforeCreating selectedAddress = new AddressBeforeCreating(
                address,
                "search"
        );

        switch (displayType) {
            case DEPARTURE: {
                // Editing an existing order replaces updatedOrder's departure. Otherwise details
                // from the current departure are merged into the new one before it replaces the
                // uncreated order's departure.
                if (workMode == WorkMode.ORDER_EDIT) {
                    if (updatedOrder != null) {
                        updatedOrder.setDepAddress(selectedAddress);
                        if (listener != null) {
                            listener.onFinishViewEvent();
                        }
                    }

                } else {
                    UncreatedOrder currentOrder = orderController.getUncreatedOrder();
                    if (currentOrder != null) {
                        orderController.mergeAddressDetails(
                                selectedAddress,
                                orderController.getDepartureAddressFromState()
                        );
                        currentOrder.setDepartureAddress(selectedAddress);
                        orderController.setUncreatedOrder(currentOrder);
                    }
                    if (listener != null) {
                        listener.onFinishViewEvent();
                    }
                }

                addressView.setSelectedAddress(address);
                addressView.onAttached();
                setAddButtonEnabled(true);

                // The city for the picked departure is reported, and commitAddressText reports one
                // again below.
                if (listener != null) {
                    CityInfo city = LocationState.getInstance().findCityForAddress(
                            selectedAddress,
                            true
                    );

                    if (city != null) {
                        listener.onCityInfoReceived(city);
                    }
                }
                break;
            }
            case ARRIVAL:
            case STOP: {
                // Destinations go through setDestinationAddress, so the index and mode rules there
                // apply.
                setDestinationAddress(selectedAddress);
                addressView.setSelectedAddress(address);
                addressView.onAttached();
                if (listener != null && workMode == WorkMode.ORDER_EDIT) {
                    listener.onFinishViewEvent();
                }
                setAddButtonEnabled(true);
                break;
            }
        }

        // A favorite row logs session end, and rows with a name log a favorite selection instead
        // of a suggested one.
        if (selectedAddress.isFavorite()) {
            AnalyticsTracker.getInstance().logSessionEnd();
        }

        if (selectedAddress.getName() != null && !selectedAddress.getName().isEmpty()) {
            AnalyticsTracker.getInstance().logEventWithBundle("on_favorite_address_select",
                    new Bundle());
        } else {
            AnalyticsTracker.getInstance().logEventWithBundle("on_suggested_address_select",
                    new Bundle());
        }

        // Runs with suggestionsRequested set, so the raw field text does not replace the picked
        // address. The subtitle is set as the city of selectedAddress only afterwards.
        commitAddressText();
        selectedAddress.setCity(address.getSubtitle());
        addressView.refreshContent();
        addressChanged = false;
    }

    /**
     * Converts adapter rows back to SuggestedAddress, skipping nulls, so row indices line up with
     * the adapter.
     */
    private List toSuggestedAddresses(List adapterAddresses) {
        List addresses = new ArrayList<>();
        if (!(adapterAddresses == null || adapterAddresses.isEmpty())) {
            for (Object dispAddress : adapterAddresses) {
                if (dispAddress != null) {
                    addresses.add(new SuggestedAddress((DisplayingAddress) dispAddress));
                }
            }
        }
        return addresses;
    }

    /**
     * Waits 500 ms so the recycler has laid out its new rows before scroll is checked. new
     * Handler() binds to the calling thread's Looper, here the main thread.
     */
    private void scheduleUpdateScrollButtons() {
        new Handler().postDelayed(
                this::updateScrollButtons,
                500
        );
    }

    private void onStopClick(View view) {
        toggleDisplayType();
    }

    /**
     * When the repository's isUseDestinations flag is set, swap, add and the arrival slot are
     * hidden on the next main-loop pass, after updateContainers has shown them.
     */
    private void scheduleHideButtons() {
        if (JaldaToRepository.getInstance().isUseDestinations()) {
            arrivalContainer.post(this::hideButtons);
        }
    }

    private void setupStopClick() {
        comboAddressView.setOnClickListener(this::onStopClick);
    }

    private void hideButtons() {
        swapButton.setVisibility(GONE);
        arrivalContainer.setVisibility(GONE);
        addButton.setVisibility(GONE);
    }

    /**
     * The delayed check is skipped when the view was detached or hidden in the meantime. It calls
     * the listener without a null check, so one must be set by then.
     */
    private void updateScrollButtons() {
        if (isAttachedToWindow() && isShown()) {
            boolean canScrollDown = addressRecycler.canScrollVertically(1);
            boolean canScrollUp = addressRecycler.canScrollVertically(-1);

            listener.onScrollStateChanged2(canScrollDown, canScrollUp);
        }
    }

    private void trackFavoriteClick() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_favorite_btn_click", new Bundle());
    }

    /**
     * An empty departure with more than one address drops the first entry instead, so [A, B, C]
     * becomes a subList view [B, C]. Otherwise an empty address is stored only when empty required
     * addresses are allowed. A non-empty one goes through setSavedDeparture unless it equals the
     * current departure.
     */
    private void saveDepartureAddress(SuggestedAddress address) {
        AddressBeforeCreating departureAddress = new AddressBeforeCreating(address,
                "search");

        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        List<AddressBeforeCreating> addresses;
        if (uncreatedOrder != null) {
            addresses = uncreatedOrder.getAddresses();
        } else {
            addresses = new ArrayList<>();
        }

        if (addresses != null && addresses.size() > 1 && departureAddress.isEmptyAddress()) {
            List<AddressBeforeCreating> updatedAddresses =
                    addresses.subList(1, addresses.size());

            if (uncreatedOrder != null) {
                uncreatedOrder.setAddresses(updatedAddresses);
            }
            return;
        }

        if (!OrderConfig.isAllowEmptyRequiredAddresses() && departureAddress.isEmptyAddress()) {
            return;
        }

        AddressBeforeCreating currentDepartureAddress =
                OrderController.getInstance().getDepartureAddressFromState();

        if (currentDepartureAddress == null || !currentDepartureAddress.equals(departureAddress)) {
            OrderController.getInstance().setSavedDeparture(departureAddress);
        }
    }

    /**
     * Combined mode rejects an empty address unless empty required addresses are allowed. USUAL
     * writes at the selected stop index, with -1 mapped to 0, so the first destination is
     * replaced. ORDER_EDIT writes at updatedOrder's index as given.
     */
    private void setDestinationAddress(AddressBeforeCreating address) {
        if (OrderController.getInstance().isCombinedEnabled() &&
                !OrderConfig.isAllowEmptyRequiredAddresses() && address.isEmptyAddress()) {

            return;
        }

        if (workMode == WorkMode.USUAL) {
            int selectedArrivalIndex = OrderController.getInstance().getSelectedStopIndex();
            if (selectedArrivalIndex < 0) {
                selectedArrivalIndex = 0;
            }
            OrderController.getInstance().getUncreatedOrder().setDestinationAddressAtIndex(
                    address,
                    selectedArrivalIndex
            );
        } else if (workMode == WorkMode.ORDER_EDIT && updatedOrder != null) {
            int selectedArrivalIndex = updatedOrder.getSelectedArrivalIndex();
            updatedOrder.setDestinationAddressAtIndex(address, selectedArrivalIndex);
        }
    }

    /**
     * Stores the current destination count as the edited position; with no uncreated order nothing
     * is recorded.
     */
    private void saveDestinationsCount() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        if (uncreatedOrder != null) {
            int destinationsCount = uncreatedOrder.getDestinationAddressesCount();
            OrderController.getInstance().setEditedAddressPosition(destinationsCount);
        }
    }

    /**
     * Add is enabled only once the uncreated order has a destination.
     */
    private void updateAddButtonFromOrder() {
        UncreatedOrder uncreatedOrder = OrderController.getInstance().getUncreatedOrder();
        setAddButtonEnabled(uncreatedOrder != null && uncreatedOrder.getDestinationAddress() != null);
    }

    /**
     * Swap needs at least two addresses; with no order the button keeps its state.
     */
    private void updateSwapButtonFromOrder() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            boolean hasMultipleAddresses = addresses != null && addresses.size() > 1;

            setSwapButtonEnabled(hasMultipleAddresses);
        }
    }

    private void setSwapButtonEnabled(boolean enabled) {
        setButtonEnabled(swapButton, enabled);
    }

    private void setAddButtonEnabled(boolean enabled) {
        setButtonEnabled(addButton, enabled);
    }

    /**
     * Disabled buttons are dimmed to 45% opacity and also lose click and focus handling.
     */
    private void setButtonEnabled(ImageButton button, boolean enabled) {
        if (button != null) {
            button.setEnabled(enabled);
            button.setClickable(enabled);
            button.setFocusable(enabled);
            button.setAlpha(enabled ? 1.0f : 0.45f);
        }
    }

    private void addLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private void removeLayoutListener() {
        if (layoutListener != null) {
            getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Replaces the address list with exactly two entries: the last address first and the old first
     * last. [A, B, C] becomes [C, A], and [A] becomes [new empty address, A]. The track is
     * cleared, and the animation runs even without an order, calling swapAddresses when done.
     */
    private void swapOrderAddresses() {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        if (order != null) {
            List<AddressBeforeCreating> addresses = order.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                AddressBeforeCreating from = addresses.get(0);
                AddressBeforeCreating to = addresses.size() > 1 ?
                        addresses.get(addresses.size() - 1) :
                        new AddressBeforeCreating();

                List<AddressBeforeCreating> swappedAddresses = new ArrayList<>();
                swappedAddresses.add(to);
                swappedAddresses.add(from);

                order.setAddresses(swappedAddresses);
                OrderController.getInstance().setUncreatedOrder(order);
                trackAddressesSwap();
                OrderController.getInstance().clearTrack();
                addressChanged = false;
            }
        }
        animationHelper.swapFirstChildren(departureContainer, arrivalContainer, this::swapAddresses);
    }

    /**
     * Runs when the animation ends. Both children are cleared and refilled from the order without
     * reattaching, then displayType flips between departure and arrival (STOP unchanged) and
     * onAttached rebuilds.
     */
    private void swapAddresses() {
        if (comboAddressView != null) {
            comboAddressView.clearAddressData();
        }
        if (addressView != null) {
            addressView.clearAddressData();
        }
        setDepartureAddress(false);
        setArrivalAddress(false);
        if (comboAddressView != null) {
            comboAddressView.onAttached();
        }
        if (addressView != null) {
            addressView.onAttached();
            addressView.refreshContent();
        }
        SavedAddressesProvider savedAddressesProvider;
        switch (displayType) {
            case DEPARTURE:
                displayType = DisplayType.ARRIVAL;
                savedAddressesProvider = SavedAddressesProvider.getInstance();
                savedAddressesProvider.setListener(AddressFocus.ARRIVAL);
                break;
            case ARRIVAL:
                displayType = DisplayType.DEPARTURE;
                savedAddressesProvider = SavedAddressesProvider.getInstance();
                savedAddressesProvider.setListener(AddressFocus.DEPARTURE);
                break;
        }
        onAttached();
    }

    private void trackAddressesSwap() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_addresses_swap", new Bundle());
    }

    @Keep
    public enum DisplayType {
        DEPARTURE,
        STOP,
        ARRIVAL
    }

    @Keep
    public enum WorkMode {
        USUAL,
        ORDER_EDIT
    }

    /**
     * onScrollStateChanged2 receives whether the list can scroll down and up;
     * onAddressQueryChanged gets the focus and the trimmed query.
     */
    public interface AddressListener {
        void onScrollStateChanged2(boolean isScrollingDown, boolean isScrollingUp);
        void onCloseRequested();
        void onOpenMapClicked();
        void onNextStep();
        void onFinishViewEvent();
        void onCityInfoReceived(CityInfo cityInfo);
        void onAddressQueryChanged(AddressFocus addressFocus, String query);
        void onMapOpened();
    }

    // Back closes the address editing while the view is shown.
    public boolean handleBackPress() {
        if (listener != null && isAttached()) {
            hideKeyboard(this);
            listener.onCloseRequested();
            return true;
        }
        return false;
    }

    // An expandable view hands the scroll of its suggestions on to the menu, which then expands.
    public void setExpandable(boolean expandable) {
        addressRecycler.setNestedScrollingEnabled(expandable);
    }
}
