/*
 * Drives the favorite addresses screen through a mode held in currentMode: the saved list, editing
 * an existing favorite, adding one by manual search, and picking a point on the map. changeMode
 * only records the new mode and the one before it, and applyMode then redraws the view for the
 * current mode, so the two are always called as a pair. Typed text runs through debounced Rx
 * pipelines into geocoding suggestions. A picked suggestion or recent entry becomes the pending
 * address held by savedAddressProvider, and the typed name, entrance, apartment and comment are
 * kept in addressDraft. Saving merges the two and adds or updates the favorite, then resyncs and
 * redraws the list. The view must be attached before bindHandlers or any mode change, and
 * setListener supplies the keyboard, dialog and shortcut callbacks.
 */
package com.zenrenix.taxophone.ui.favorite

import android.content.Context
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.geocoding_provider.models.AddressForOnlyHousesSearch
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo
import com.zenrenix.taxophone.ui.favorite.views.FavoriteAddressEditTextView
import com.zenrenix.taxophone.utils.animation_utils.MarginDragAnimator
import com.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import address.model.AddressFocus
import address.model.DisplayingAddress
import address.model.MapMarkerDescriptor
import analytics.AnalyticsTracker
import app.address3.AddressHeuristics
import app.address3.GeocodingManager
import app.client.ClientInfoRepository
import app.dialog2.MessageDialog
import app.favorite.AddressScreenMode
import app.favorite.AddressSelectionListener
import app.favorite.FavoriteView
import app.log.AppLogger
import app.map.MapSettings
import app.order.OrderController as OrderManager2
import app.search2.AddressSearchManager
import app.ui.jaldato.OrderActionsListener
import app.util3.DisplayUtils
import app.garlavex.GarlaVexManager
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import io.reactivex.subjects.PublishSubject
import io.reactivex.schedulers.Schedulers
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import com.zenrenix.taxophone.ui.favorite.FavoriteView as FavoritePresenter
import settings2.JaldaToRepository
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import com.zenrenix.taxophone.provider.client_info_provider.internal.ClientInfoHelper

// Presenter of the favorite addresses screen: the list, editing an address and picking it by search or on the map.
class FavoriteAddressesPresenter(private val context: Context) : FavoritePresenter {

    /**
     * Injected fields are filled by injectDependencies, which init runs before anything else, so
     * they are set before any handler from bindHandlers can fire.
     */
    @Inject lateinit var loggingProvider: AppLogger
    @Inject lateinit var analyticsProvider: AnalyticsTracker
    @Inject lateinit var savedAddressProvider: SavedAddressesProvider
    @Inject lateinit var orderProvider: OrderManager2
    @Inject lateinit var geocodingProvider: AddressSearchManager
    @Inject lateinit var jaldaToProvider: JaldaToRepository
    @Inject lateinit var vtmProvider: GarlaVexManager

    /**
     * Set through attachView or setView; any method that touches it before then throws
     * UninitializedPropertyAccessException, so attach the view before bindHandlers or applyMode.
     */
    private lateinit var view: FavoriteView
    private var favoriteCallback: FavoritePresenter.FavoriteCallback? = null
    /**
     * Set only by setSyncErrorVisible; showSyncError offers the retry dialog only while this is
     * true and otherwise just logs.
     */
    private var syncFailurePending: Boolean = false
    /**
     * Baseline for the favorite being edited. Its id picks an update over an add in
     * saveFavoriteAddress, and canSave compares the edited address against it. The list view and a
     * finished save reset it to null.
     */
    private var currentAddress: HistoryAddress? = null
    /**
     * Becomes true once the user confirms the data-loss dialog, so canSave returns false and the
     * screen can close without asking again. The list view clears it.
     */
    private var pendingBackClose: Boolean = false
    /**
     * Reported by isSaved; becomes true after a favorite is added or updated and is cleared when
     * the list view is shown.
     */
    private var shouldRefreshList: Boolean = false
    /**
     * True while the search panel is open: the open-search animation sets it and both close paths
     * clear it. It is reported by isSearchActive, it gates panel dragging, and it stops
     * showSuggestions from reopening a panel that is already open.
     */
    private var refreshInProgress: Boolean = false
    private var pendingQuery: String? = null
    /**
     * House-search state. selectedStreet and needToSearchHouses are set when a street suggestion
     * is picked, and houseSearchOrNull is rebuilt for each house query. searchAddressSuggestions
     * drops it once the query no longer contains the street name.
     */
    private var houseSearchOrNull: AddressForOnlyHousesSearch? = null
    private var selectedStreet: SuggestedAddress? = null
    private var needToSearchHouses: Boolean = false
    /**
     * Id the pending address had before a recent entry replaced it; passed to
     * updateAddressPosition when an existing favorite is saved.
     */
    private var replacedAddressId: Int? = null
    /**
     * Place id of a picked suggestion when Google geocoding is supported. A non-empty value is
     * sent with the next search and makes hasAddressText true. showSuggestions, showSearchError,
     * resetAddressDraft and the list view clear it.
     */
    private var placeId: String? = null
    /**
     * Text source for the search panel pipeline. A new subject is created each time the panel
     * opens, and it is set to null when the list view is shown.
     */
    private var addressEditDisposable: PublishSubject<String>? = null
    /**
     * previousMode is the target of handleBack and of the map mode's action button; changeMode
     * copies currentMode into it before switching.
     */
    private var currentMode: AddressScreenMode = AddressScreenMode.ADDRESSES_LIST
    private var previousMode: AddressScreenMode = AddressScreenMode.ADDRESSES_LIST
    /**
     * Holds every subscription made here; destroy disposes them all at once.
     */
    private val disposables = CompositeDisposable()
    private val addressDraft = AddressDraft()
    private val favoriteItems = mutableListOf<HistoryAddress>()
    private val recentItems = mutableListOf<HistoryAddress>()
    /**
     * Suggestions from the latest search. onRecentItemSelected reads a clicked position from this
     * list when it is non-empty and from recentItems otherwise, so clearing it switches clicks
     * over to the recent entries.
     */
    private var suggestedAddresses = mutableListOf<SuggestedAddress>()
    /**
     * Animates dragging of the search panel; init starts its progress at 1.0 and attaches the
     * listener that reacts to a drag finishing or being cancelled.
     */
    private val swipeHelper = MarginDragAnimator()
    /**
     * Read once on first use and then cached. The create*Listener methods below query the order
     * settings again, so the two can disagree if those settings change after the first read.
     */
    private val entranceEnabled: Boolean by lazy { isEntranceAllowed() }
    private val apartmentEnabled: Boolean by lazy { isApartmentAllowed() }
    private val commentEnabled: Boolean by lazy { isCommentAllowed() }

    /**
     * Injection must come first so the providers are set before setView, bindHandlers or any mode
     * change uses them.
     */
    init {
        injectDependencies()
        swipeHelper.setListener(createSwipeListener())
        swipeHelper.setProgress(1.0f)
    }

    private fun createScrollHandler(): () -> Unit {
        return { swipeHelper.reset() }
    }

    /**
     * Replaces the recent entries and clears the suggestions, so later clicks in the result list
     * index into recentItems. A null or empty input shows an empty result list.
     */
    private fun showRecentAddresses(addresses: List<HistoryAddress>?) {
        recentItems.clear()
        suggestedAddresses.clear()
        if (addresses != null && addresses.isNotEmpty()) {
            recentItems.addAll(addresses)
        }
        view.setLoadProgressVisible(false)
        view.showSearchResults(mapAddressesToItems(addresses))
    }

    /**
     * Returning from map mode keeps the draft as typed. From any other mode the name is kept if
     * already typed, and entrance, apartment and comment are parsed again from the pending
     * address's entranceNumber. A disabled field is forced to null, for example entrance when
     * entranceEnabled is false.
     */
    private fun showManualAddressEditor() {
        suggestedAddresses.clear()
        val pendingAddress = savedAddressProvider.getPendingHistoryAddress()
        if (previousMode != AddressScreenMode.SEARCH_ON_MAP) {
            addressDraft.name = addressDraft.name ?: pendingAddress?.name
            addressDraft.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(pendingAddress?.entranceNumber) else null
            addressDraft.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(pendingAddress?.entranceNumber) else null
            addressDraft.comment = if (commentEnabled) AddressBeforeCreating.parseComment(pendingAddress?.entranceNumber) else null
        }
        view.clearSearch()
        view.dismissSnackbar()
        view.setMapOpenLayoutListenerEnabled(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_add_favorite))
        view.fillAddressFields(
            pendingAddress?.title,
            pendingAddress?.subtitle,
            addressDraft.name,
            addressDraft.entrance,
            addressDraft.apartment,
            addressDraft.comment,
            entranceEnabled,
            apartmentEnabled,
            commentEnabled
        )
    }

    /**
     * Only two callbacks act here, and only in certain modes; the rest are left empty.
     */
    private fun createMapEventListener(): BaseMapView.MapListener {
        return object : BaseMapView.MapListener {
            override fun onGeocodingRequested() {
                // In edit or manual mode a geocoding request from the map marks the pending query
                // as coming from the map.
                if (currentMode == AddressScreenMode.EDIT_ADDRESS || currentMode == AddressScreenMode.SEARCH_MANUAL) {
                    pendingQuery = "map"
                }
            }

            override fun onSelectionChanged() {
                if (currentMode == AddressScreenMode.SEARCH_ON_MAP) {
                    view.showPinDetails { view.setPinProgressVisible(true) }
                }
            }

            override fun onStateReset() {}

            override fun onSelectionCompleted() {}

            override fun onMarkerSelected(marker: MapMarkerDescriptor?) {}

            override fun onMapPositionChanged(position: MapGeoPosition?) {}

            override fun onPreScreenCrewsShown() {
                if (currentMode == AddressScreenMode.SEARCH_ON_MAP) {
                    view.showPinDetails { view.setPinProgressVisible(true) }
                }
            }

            override fun onCityChanged(cityInfo: CityInfo?) {}

            override fun onAddressGeocoded() {}
        }
    }

    /**
     * Same redraw as the manual editor with the edit title. The draft is refilled only when a
     * pending address exists and the previous mode was not map search, so text typed before
     * opening the map survives the return.
     */
    private fun showEditAddressView() {
        suggestedAddresses.clear()
        view.clearSearch()
        view.dismissSnackbar()
        view.setMapOpenLayoutListenerEnabled(true)
        view.setActionButtonText(context.getString(R.string.special_transport_set_new_time_btn))
        view.setTopBarTitle(context.getString(R.string.pre_screen_edit_favorite))
        val pendingAddress = savedAddressProvider.getPendingHistoryAddress()
        if (previousMode != AddressScreenMode.SEARCH_ON_MAP && pendingAddress != null) {
            addressDraft.name = addressDraft.name ?: pendingAddress.name
            addressDraft.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(pendingAddress.entranceNumber) else null
            addressDraft.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(pendingAddress.entranceNumber) else null
            addressDraft.comment = if (commentEnabled) AddressBeforeCreating.parseComment(pendingAddress.entranceNumber) else null
        }
        view.fillAddressFields(
            pendingAddress?.title,
            pendingAddress?.subtitle,
            addressDraft.name,
            addressDraft.entrance,
            addressDraft.apartment,
            addressDraft.comment,
            entranceEnabled,
            apartmentEnabled,
            commentEnabled
        )
    }

    private fun createMapTouchListener(): MapViewTouchableLayer.TouchListener {
        return object : MapViewTouchableLayer.TouchListener {
            override fun onLongPress(event: MotionEvent?) {}

            /**
             * Acts only in map mode on a non-null event, and only then forwards the event to
             * view.onMapTouch. An action of 0 (MotionEvent.ACTION_DOWN) hides the pin details and
             * allows geocoding from the map position. An action of 1 (ACTION_UP) shows them again,
             * but only when search is enabled and a pending address exists.
             */
            override fun onMapTouch(event: MotionEvent?) {
                val actionMask = event?.action
                if (currentMode == AddressScreenMode.SEARCH_ON_MAP && actionMask != null) {
                    if (actionMask == 0) {
                        view.hidePinDetails(null)
                        view.markGeocodeStartTime()
                        view.setCanGeocodeFromMapPosition(true)
                    } else if (actionMask == 1 && geocodingProvider.getSearchEnabled() && savedAddressProvider.getPendingAddress() != null) {
                        view.showPinDetails { view.setPinProgressVisible(true) }
                    }
                    view.onMapTouch(event)
                }
            }

            override fun onTap(event: MotionEvent?) {}
        }
    }

    /**
     * Resets all per-edit state, drops the pending address from the provider and reloads
     * favorites. This is the one place that clears pendingBackClose, shouldRefreshList and
     * addressEditDisposable.
     */
    private fun showAddressListView() {
        currentAddress = null
        pendingBackClose = false
        shouldRefreshList = false
        pendingQuery = null
        suggestedAddresses.clear()
        view.clearSearch()
        view.setActionButtonText(context.getString(R.string.favorite_addr_activity_new_addr_add))
        view.setActionButtonVisible(true)
        view.dismissSnackbar()
        view.setMapOpenLayoutListenerEnabled(false)
        view.setLoadProgressVisible(false)
        view.setTopBarTitle(context.getString(R.string.menu_item_favorite_addresses))
        favoriteCallback?.onHideKeyboard(view as View)
        savedAddressProvider.setPendingFromHistory(null)
        loadFavoriteSubscription()
        placeId = null
        addressEditDisposable = null
    }

    private fun createNameChangeListener(): (String) -> Unit {
        return { name -> addressDraft.name = name }
    }

    /**
     * Fades out the top bar only if it is visible, setting it GONE once the fade ends, then shows
     * the map and moves it to the pending address or to the city.
     */
    private fun showSearchOnMapScreen() {
        suggestedAddresses.clear()
        if (view.getTopBar().visibility == View.VISIBLE) {
            ViewTransitions.fadeOutView(view.getTopBar()) { hideTopBar() }
        }
        view.hidePinDetails(null)
        view.dismissSnackbar()
        view.setMapOpenLayoutListenerEnabled(false)
        view.setActionButtonText(context.getString(R.string.fragment_referral_code_checked_button))
        view.showMap()
        view.subscribeToAddressUpdates()
        showMapPosition()
    }

    private fun hideTopBar() {
        view.getTopBar().visibility = View.GONE
    }

    /**
     * A new subject is created and subscribed before the slide starts, so no typed text is missed.
     * When the slide ends the recent history loads, the pending address's title and subtitle are
     * shown, refreshInProgress becomes true and the keyboard opens on the search field.
     */
    private fun createOpenSearchHandler(): () -> Unit {
        return {
            addressEditDisposable = PublishSubject.create()
            startSearchPipeline()
            ViewTransitions.showWithSlide(view.getBackgroundView(), view.getSearchFields(), { view.setActionButtonVisible(false) }) {
                loadAddresses()
                view.setSearchViewsVisible(true)
                view.clearInputFocus()
                view.showMapPin()
                val pendingAddress = savedAddressProvider.getPendingHistoryAddress()
                view.setNameAndAddress(pendingAddress?.title, pendingAddress?.subtitle)
                refreshInProgress = true
                favoriteCallback?.onShowKeyboard(view.getSearchEditView())
                view.getSearchEditView().requestFocus()
            }
        }
    }

    /**
     * Joins the formatted entrance and apartment and the raw comment with spaces, then trims. It
     * returns null when the draft is empty or holds only a name; for example, name "Home" with no
     * other fields leaves the builder empty, so the result is null rather than an empty string.
     */
    private fun buildEntranceInfo(): String? {
        if (addressDraft.hasAnyData()) {
            val builder = StringBuilder()
            val entrance = addressDraft.entrance
            if (!entrance.isNullOrEmpty()) {
                builder.append(String.format(context.getString(R.string.entrance_internal_format), entrance))
                builder.append(" ")
            }
            val apartment = addressDraft.apartment
            if (!apartment.isNullOrEmpty()) {
                builder.append(String.format(context.getString(R.string.apartment_internal_format), apartment))
                builder.append(" ")
            }
            val comment = addressDraft.comment
            if (!comment.isNullOrEmpty()) {
                builder.append(comment)
            }
            val result = builder.toString()
            if (result.isNotEmpty()) {
                return result.trim()
            }
        }
        return null
    }

    /**
     * Cross-fades the search panel away, hiding the keyboard at the start, and then switches to
     * map mode.
     */
    private fun createHideKeyboardHandler(): () -> Unit {
        return {
            ViewTransitions.crossFadeViews(view.getBackgroundView(), view.getSearchFields(), { favoriteCallback?.onHideKeyboard(view as View) }) { finishSearchOnMap() }
        }
    }

    /**
     * changeMode records the current edit or manual mode as previousMode, so back or the action
     * button returns there from the map.
     */
    private fun finishSearchOnMap() {
        view.setSearchViewsVisible(false)
        view.setActionButtonVisible(true)
        view.enableSuggestedIntercept()
        view.setNameAndAddress(null, null)
        changeMode(AddressScreenMode.SEARCH_ON_MAP)
        applyMode()
        refreshInProgress = false
    }

    /**
     * Error handler of both search pipelines. It hides the progress indicator, logs the error and
     * clears the selected street and placeId.
     */
    private fun showSearchError(error: Throwable?) {
        view.setAddressProgressVisible(false)
        loggingProvider.logException(error)
        selectedStreet = null
        placeId = null
    }

    /**
     * Each text is trimmed and updates precise mode at once. Only after 500 ms without typing, and
     * when it differs from the last value and reaches the provider's minimum length, does a search
     * start. switchMapSingle drops a request that is still running when a newer query arrives. For
     * example, typing "Ma", "Mai", "Main" quickly sends one search for "Main".
     */
    private fun startSearchPipeline() {
        val searchText = addressEditDisposable ?: return
        searchText.hide().map { it.trim() }.doOnNext { onSearchTextChanged(it) }
            .debounce(500, TimeUnit.MILLISECONDS).distinctUntilChanged()
            .filter { it.length >= geocodingProvider.getMinCharsForSearch() }.observeOn(AndroidSchedulers.mainThread())
            .doOnNext { onSearchStarted(it) }.switchMapSingle { searchAddressSuggestions(it) }
            .onErrorReturn { ArrayList<SuggestedAddress>() }.doOnNext { removeDuplicateSuggestion(it) }
            .doOnNext { view.setAddressProgressVisible(false) }
            .subscribe({ suggestions -> showSuggestions(suggestions) }, { error -> showSearchError(error) }).also { disposables.add(it) }
    }

    /**
     * After the map resolves an address, stops the pin's progress indicator and refreshes the
     * address shown on the pin.
     */
    private fun createCreatingListener(): AddressSelectionListener {
        return object : AddressSelectionListener {
            override fun onAddressSelected(addressBeforeCreating: AddressBeforeCreating?) {
                view.setPinProgressVisible(false)
                view.refreshPinAddress()
            }
        }
    }

    /**
     * Maps an empty placeId to null so an empty place id is never passed to the geocoding search.
     */
    private fun getNonEmptySearchText(): String? {
        return if (placeId.isNullOrEmpty()) null else placeId
    }

    private fun sendFavoriteAddEvent() {
        analyticsProvider.logEventWithBundle("on_favorite_add", Bundle())
    }

    /**
     * True while the panel's top margin lies between the extra_extra_large_margin dimension and
     * the screen height; outside that range, touches are not turned into drags.
     */
    private fun isSearchFieldInMargins(): Boolean {
        val margin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
        val screenHeight = DisplayUtils.getScreenHeight()
        val layoutParams = view.getSearchFields().layoutParams as ViewGroup.MarginLayoutParams
        val topMargin = layoutParams.topMargin
        return margin <= topMargin && topMargin <= screenHeight
    }

    private fun sendFavoriteOpenEvent() {
        analyticsProvider.logEventWithBundle("on_favorite_open", Bundle())
    }

    private fun sendFavoriteRemoveEvent() {
        analyticsProvider.logEventWithBundle("on_favorite_remove", Bundle())
    }

    private fun sendTabMapEvent() {
        analyticsProvider.logEventWithBundle("on_favorite_tab_map", Bundle())
    }

    private fun convertHistoryToFavourites(addresses: List<HistoryAddress>): List<*> {
        return ClientInfoHelper.convertHistoryToFavourites(addresses)
    }

    /**
     * Stores the result as the list that clicks index into. It shows the items only in edit or
     * manual mode, reopening the search panel first if it is closed, and clears placeId after
     * every result, shown or not.
     */
    private fun showSuggestions(suggestions: ArrayList<SuggestedAddress>?) {
        if (suggestions == null) {
            return
        }
        suggestedAddresses = suggestions
        val displayItems = mutableListOf<DisplayingAddress>()
        suggestions.forEach { suggestion -> displayItems.add(DisplayingAddress(suggestion)) }
        if (currentMode == AddressScreenMode.EDIT_ADDRESS || currentMode == AddressScreenMode.SEARCH_MANUAL) {
            if (!refreshInProgress) {
                createOpenSearchHandler()()
            }
            view.showSearchResults(displayItems)
        }
        placeId = null
    }

    /**
     * Does nothing when the context is not an AppCompatActivity. "Yes" removes the address and
     * "No" only closes the dialog.
     */
    private fun confirmRemoveAddress(address: HistoryAddress) {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = MessageDialog.DialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(buildRemoveMessage(address.name))
                .setButton1(R.string.app_yes) { removeAddress(address) }
                .setButton4(R.string.app_no, null)
                .setCancelable(false)
                .create(MessageDialog.DialogBuilder.generateUniqueTag())
            favoriteCallback?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    private fun mapAddressesToItems(addresses: List<HistoryAddress>?): List<DisplayingAddress> {
        if (addresses != null && addresses.isNotEmpty()) {
            val displayItems = mutableListOf<DisplayingAddress>()
            addresses.forEach { address -> displayItems.add(DisplayingAddress(address)) }
            return displayItems
        }
        return emptyList()
    }

    /**
     * The retry button reruns the favorites sync; the error is logged whether or not the dialog is
     * shown.
     */
    private fun showSyncError(error: Throwable?) {
        if (syncFailurePending) {
            view.showConfirmDialog(context.getString(R.string.favorite_address_sync_failure), context.getString(R.string.favorite_address_sync_repeat)) { loadAddressesSubscription() }
        }
        loggingProvider.logException(error)
    }

    /**
     * Keeps typed text by writing it as the title of the pending address, creating an empty
     * HistoryAddress if there is none, and then closes the search panel.
     */
    private fun saveDraftAndExit() {
        if (view.getAddressText().isNotEmpty()) {
            val pendingAddress = savedAddressProvider.getPendingHistoryAddress() ?: HistoryAddress()
            pendingAddress.title = view.getAddressText()
            savedAddressProvider.setPendingFromHistory(pendingAddress)
        }
        createCloseSearchHandler()()
    }

    /**
     * The dialog's button reopens the search panel so the user can pick an address.
     */
    private fun showEmptyAddressError() {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = MessageDialog.DialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_address_empty_error)
                .setButton1(R.string.app_error_dialog_btn) { createOpenSearchHandler()() }
                .setCancelable(false)
                .create(MessageDialog.DialogBuilder.generateUniqueTag())
            favoriteCallback?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    /**
     * Runs only outside precise mode. It leaves the list unchanged if any suggestion has no type,
     * if house search is off, or if a non-house suggestion's title differs from the selected
     * street. Otherwise it removes the last suggestion titled like the street. For example, after
     * choosing street "Main St", the list [HOUSE "Main St 1", STREET "Main St"] becomes [HOUSE
     * "Main St 1"].
     */
    private fun removeDuplicateSuggestion(suggestions: ArrayList<SuggestedAddress>?) {
        if (suggestions != null && !geocodingProvider.getPreciseMode()) {
            for (suggestion in suggestions) {
                if (suggestion.addressType == null || !needToSearchHouses) {
                    return
                }
                if (suggestion.addressType != SuggestedAddress.AddressType.HOUSE && selectedStreet != null &&
                    suggestion.title != selectedStreet?.title) {
                    return
                }
            }
            var duplicate: SuggestedAddress? = null
            suggestions.forEach { suggestion ->
                if (selectedStreet != null && suggestion.title == selectedStreet?.title) {
                    duplicate = suggestion
                }
            }
            duplicate?.let { suggestions.remove(it) }
        }
    }

    /**
     * Runs the provider call on the IO scheduler behind a progress indicator; success reloads
     * through onAddressRemoved, and failure goes to showGenericError.
     */
    private fun removeAddress(address: HistoryAddress) {
        view.setAddressProgressVisible(true)
        savedAddressProvider.addToHistory(address).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAddressRemoved() }, { error -> showGenericError(error) }).also { disposables.add(it) }
    }

    /**
     * Same chain as startSearchPipeline, fed by the view's address field. bindHandlers starts it,
     * and onRecentItemSelected pushes a chosen street into this observable to start a house
     * search.
     */
    private fun startAddressSearchPipeline() {
        view.getAddressChangeObservable().hide()
            .map { it.trim() }.doOnNext { onSearchTextChanged(it) }
            .debounce(500, TimeUnit.MILLISECONDS).distinctUntilChanged()
            .filter { it.length >= geocodingProvider.getMinCharsForSearch() }
            .observeOn(AndroidSchedulers.mainThread()).doOnNext { onSearchStarted(it) }
            .switchMapSingle { searchAddressSuggestions(it) }
            .onErrorReturn { ArrayList<SuggestedAddress>() }
            .doOnNext { removeDuplicateSuggestion(it) }
            .doOnNext { view.setAddressProgressVisible(false) }
            .subscribe({ suggestions -> showSuggestions(suggestions) }, { error -> showSearchError(error) }).also { disposables.add(it) }
    }

    /**
     * The dialog's button moves focus to the name field and opens the keyboard there.
     */
    private fun showEmptyNameError() {
        val activity = context
        if (activity is AppCompatActivity) {
            val dialog = MessageDialog.DialogBuilder(activity)
                .setTitle(R.string.dialog_alert_title)
                .setMessage(R.string.favorite_address_name_empty_error)
                .setButton1(R.string.app_error_dialog_btn) {
                    view.focusNameField()
                    favoriteCallback?.onShowKeyboard(view.getNameEditView())
                }
                .setCancelable(false)
                .create(MessageDialog.DialogBuilder.generateUniqueTag())
            favoriteCallback?.showDialog(dialog, dialog.getDialogTag())
        }
    }

    private fun notifyListenerCall() {
        favoriteCallback?.call()
    }

    /**
     * replacedAddressId goes with the update; success returns to the list, and failure shows the
     * mapped error message.
     */
    private fun updateExistingAddress(address: HistoryAddress) {
        view.setAddressProgressVisible(true)
        savedAddressProvider.updateAddressPosition(address, replacedAddressId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAddressUpdated() }, { error -> showSaveError(error) }).also { disposables.add(it) }
    }

    /**
     * The button's action depends on the mode. From the list it starts a new favorite with a
     * cleared name. In edit or manual mode it saves. On the map it hides the pin details and then
     * returns to the mode before the map.
     */
    private fun createActionButtonHandler(): () -> Unit {
        return {
            when (currentMode) {
                AddressScreenMode.ADDRESSES_LIST -> {
                    addressDraft.clearName()
                    changeMode(AddressScreenMode.SEARCH_MANUAL)
                    applyMode()
                    sendFavoriteAddEvent()
                }
                AddressScreenMode.EDIT_ADDRESS, AddressScreenMode.SEARCH_MANUAL -> saveFavoriteAddress()
                AddressScreenMode.SEARCH_ON_MAP -> view.hidePinDetails {
                    changeMode(previousMode)
                    applyMode()
                }
                else -> {}
            }
        }
    }

    private fun createAddressChangeListener(): FavoriteAddressEditTextView.AddressRemoveListener {
        return object : FavoriteAddressEditTextView.AddressRemoveListener {
            override fun onEditTouched() {}

            /**
             * Clearing the address field wipes the pending address's location; submitting from the
             * keyboard keeps the typed text and closes the panel.
             */
            override fun onCleared() {
                resetAddressDraft()
            }

            override fun onSearchSubmitted() {
                saveDraftAndExit()
            }
        }
    }

    /**
     * Shows the message from getErrorMessage, so known server messages get their own text and any
     * other error gets the generic one.
     */
    private fun onAddressSaveError(error: Throwable?) {
        view.setAddressProgressVisible(false)
        loggingProvider.logException(error)
        view.showConfirmDialog(getErrorMessage(error), null, null)
    }

    /**
     * Resyncs favorites, returns to the list, marks the screen as saved for isSaved and asks the
     * callback to rebuild shortcuts.
     */
    private fun onAddressUpdated() {
        currentAddress = null
        loadAddressesSubscription()
        view.setAddressProgressVisible(false)
        changeMode(AddressScreenMode.ADDRESSES_LIST)
        applyMode()
        shouldRefreshList = true
        favoriteCallback?.updateShortcuts()
    }

    /**
     * Returns null when the field is disabled, so the view gets no listener for it.
     */
    private fun createApartmentListener(): ((String) -> Unit)? {
        return if (isApartmentAllowed()) {
            { apartment -> addressDraft.apartment = apartment }
        } else {
            null
        }
    }

    private fun createMapCallback(): Callback {
        return object : Callback {
            override fun call() {
                favoriteCallback?.call()
            }
        }
    }

    private fun createCommentListener(): ((String) -> Unit)? {
        return if (isCommentAllowed()) {
            { comment -> addressDraft.comment = comment }
        } else {
            null
        }
    }

    /**
     * With no name the format string is returned without formatting, so any placeholder in it
     * stays as written.
     */
    private fun buildRemoveMessage(name: String?): String {
        return if (!name.isNullOrEmpty()) {
            String.format(context.getString(R.string.favorite_address_remove_format), name)
        } else {
            context.getString(R.string.favorite_address_remove_format)
        }
    }

    /**
     * Turns touches into panel drags only while search is open, in edit or manual mode, and with
     * the panel inside its margin range.
     */
    private fun createTouchListener(): (MotionEvent) -> Unit {
        return { event ->
            if (refreshInProgress && isEditOrManualMode() && isSearchFieldInMargins()) {
                val margin = context.resources.getDimension(R.dimen.extra_extra_large_margin).toInt()
                swipeHelper.onTouchEvent(swipeHelper.createState(margin, event, view.getSearchFields(), view.getBackgroundView()))
            }
        }
    }

    private fun createEntranceListener(): ((String) -> Unit)? {
        return if (isEntranceAllowed()) {
            { entrance -> addressDraft.entrance = entrance }
        } else {
            null
        }
    }

    /**
     * After any failure it returns to the list, which also resets edit state and reloads
     * favorites.
     */
    private fun showGenericError(error: Throwable?) {
        view.setAddressProgressVisible(false)
        loggingProvider.logException(error)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
        changeMode(AddressScreenMode.ADDRESSES_LIST)
        applyMode()
        favoriteCallback?.updateShortcuts()
    }

    /**
     * Matches the exact error message text; any other message, or a null error, falls back to the
     * generic string.
     */
    private fun getErrorMessage(error: Throwable?): String {
        val resId = when (error?.message) {
            "Item with the same address exists" -> R.string.favorite_addr_activity_address_exists_error_msg
            "Item with the same name exists" -> R.string.favorite_addr_activity_name_exists_error_msg
            "Favorites list limit reached" -> R.string.favorite_addr_activity_limit_reached_error_msg
            else -> R.string.dialog_about_unable_to_cancel_order_title
        }
        return context.getString(resId)
    }

    /**
     * Ignores positions outside favoriteItems. A valid click makes the address pending, clears the
     * typed name and opens edit mode. The currentAddress baseline is set only after applyMode has
     * redrawn.
     */
    private fun createItemClickListener(): (Int) -> Unit {
        return { position ->
            if (favoriteItems.isNotEmpty() && position >= 0 && position < favoriteItems.size) {
                val address = favoriteItems[position]
                savedAddressProvider.setPendingFromHistory(address)
                addressDraft.clearName()
                changeMode(AddressScreenMode.EDIT_ADDRESS)
                applyMode()
                currentAddress = HistoryAddress(address)
            }
        }
    }

    /**
     * Clears the cached favorites, so later clicks by position find an empty list.
     */
    private fun showLoadError(error: Throwable?) {
        favoriteItems.clear()
        view.setLoadProgressVisible(false)
        loggingProvider.logException(error)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    /**
     * Loads the recent history shown in the search panel before anything is typed.
     */
    private fun loadAddresses() {
        savedAddressProvider.loadFilteredHistory().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addresses -> showRecentAddresses(addresses as List<HistoryAddress>?) }, { error -> showRecentLoadError(error as Throwable?) }).also { disposables.add(it) }
    }

    /**
     * favoriteItems mirrors what is shown, so click positions map straight onto it; null or empty
     * input shows the empty state.
     */
    private fun showFavoriteItems(addresses: List<HistoryAddress>?) {
        favoriteItems.clear()
        if (addresses != null && addresses.isNotEmpty()) {
            favoriteItems.addAll(addresses)
        }
        view.setLoadProgressVisible(false)
        if (addresses != null && addresses.isNotEmpty()) {
            view.showFavorites(addresses)
        } else {
            view.showEmptyList()
        }
    }

    /**
     * Turns suggestions off in the provider and shows progress just before each debounced search.
     */
    private fun onSearchStarted(query: String?) {
        geocodingProvider.setSuggestionsActive(false)
        view.setAddressProgressVisible(true)
    }

    /**
     * Ignored words are stripped before checking whether the query still names the street of the
     * current house search; if it does not, house search is dropped. With a selected street and
     * house search on, the request carries the street title, a city taken from the street or
     * parsed from its subtitle, and any house text after a comma. Otherwise the raw query is sent.
     * Errors become an empty list, so the outer stream continues.
     */
    private fun searchAddressSuggestions(query: String): Single<ArrayList<SuggestedAddress>> {
        val cleanedQuery = AddressHeuristics.removeIgnoredWords(query)
        val houseSearch = houseSearchOrNull
        if (houseSearch != null && !cleanedQuery.contains(houseSearch.getOriginalStreetName())) {
            needToSearchHouses = false
            houseSearchOrNull = null
        }
        val street = selectedStreet
        val request = if (street != null && needToSearchHouses) {
            var cityName = street.city
            if (TextUtils.isEmpty(cityName)) {
                cityName = AddressHeuristics.findCityInAddress(street.subtitle)
            }
            val search = AddressForOnlyHousesSearch()
            houseSearchOrNull = search
            search.setCityName(cityName)
            search.setOriginalStreetName(street.title)
            val houseName = AddressHeuristics.extractAfterComma(query)
            if (houseName != null && houseName.isNotEmpty()) {
                search.setHouseNameIfHas(houseName)
            }
            geocodingProvider.findAddressesInfoAsync(null, houseSearchOrNull, AddressFocus.DEPARTURE, getNonEmptySearchText())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        } else {
            geocodingProvider.findAddressesInfoAsync(query, null, AddressFocus.DEPARTURE, getNonEmptySearchText())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }
        return (request as Single<ArrayList<SuggestedAddress>>).onErrorReturn { ArrayList<SuggestedAddress>() }
    }

    /**
     * After the cross-fade the edit or manual form is redrawn from the pending address, depending
     * on whether currentMode is EDIT_ADDRESS.
     */
    private fun createCloseSearchHandler(): () -> Unit {
        return {
            ViewTransitions.crossFadeViews(view.getBackgroundView(), view.getSearchFields(), { favoriteCallback?.onHideKeyboard(view as View) }) {
                view.setSearchViewsVisible(false)
                view.setActionButtonVisible(true)
                view.enableSuggestedIntercept()
                view.setNameAndAddress(null, null)
                if (currentMode == AddressScreenMode.EDIT_ADDRESS) {
                    showEditAddressView()
                } else {
                    showManualAddressEditor()
                }
                refreshInProgress = false
            }
        }
    }

    /**
     * Opens the removal dialog for the favorite at the given position.
     */
    private fun createAddressClickListener(): (Int) -> Unit {
        return { position ->
            val address = favoriteItems[position]
            confirmRemoveAddress(address)
        }
    }

    /**
     * Empties the recent entries and the shown results before reporting the failure.
     */
    private fun showRecentLoadError(error: Throwable?) {
        recentItems.clear()
        view.setLoadProgressVisible(false)
        view.showSearchResults(emptyList<DisplayingAddress>())
        loggingProvider.logException(error)
        view.showConfirmDialog(context.getString(R.string.dialog_about_unable_to_cancel_order_title), null, null)
    }

    override fun isSaved(): Boolean = shouldRefreshList

    override fun setSyncErrorVisible(visible: Boolean) {
        syncFailurePending = visible
    }

    /**
     * Runs only from API 25 (N_MR1), when departures are allowed and isUseDestinations is off.
     * History is filtered by the selected city, sorted by last trip date, and each named entry
     * becomes a shortcut, up to 5. For example, 7 named entries give the first 5 after sorting.
     * Existing dynamic shortcuts are replaced, or removed when the history is empty.
     */
    override fun updateShortcuts(manager: ShortcutManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && orderProvider.isDepartureAllowed() && !jaldaToProvider.isUseDestinations) {
            val shortcutInfos = mutableListOf<ShortcutInfo>()
            savedAddressProvider.loadFilteredHistory().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ addresses ->
                    if (addresses != null && (addresses as List<*>).isNotEmpty()) {
                        val cityInfo = GarlaVexManager.getInstance().findSelectedCity()
                        val filteredAddresses = savedAddressProvider.filterAddressesByCity(addresses as List<*>, cityInfo) as MutableList<HistoryAddress>
                        Collections.sort(filteredAddresses, HistoryAddress.LastTripDateComparator())
                        filteredAddresses.forEach { address ->
                            val name = address.name
                            if (!name.isNullOrEmpty() && shortcutInfos.size < 5) {
                                shortcutInfos.add(ShortcutInfo.Builder(context, address.id.toString())
                                    .setShortLabel(name)
                                    .setIcon(Icon.createWithResource(context, R.drawable.ic_bookmark))
                                    .setIntent(favoriteCallback!!.createFavoriteIntent(address.id!!.toLong()))
                                    .build())
                            }
                        }
                        manager.removeAllDynamicShortcuts()
                        manager.setDynamicShortcuts(shortcutInfos)
                    } else {
                        manager.removeAllDynamicShortcuts()
                    }
                }, { loggingProvider.logException(it as Throwable) }).also { disposables.add(it) }
        }
    }

    override fun isSearchActive(): Boolean = refreshInProgress

    override fun showTopBar() {
        ViewTransitions.expandHeaderView(view.getTopBar()) {}
    }

    fun setView(view: FavoriteView) {
        this.view = view
    }

    override fun closeSearch() {
        createCloseSearchHandler()()
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /**
     * Destroys the map, drops the pending address and disposes every subscription; the presenter
     * is not meant to be reused afterwards.
     */
    override fun destroy() {
        view.destroyMap()
        savedAddressProvider.setPendingAddress(null)
        if (!disposables.isDisposed) {
            disposables.dispose()
        }
    }

    /**
     * Redraws for currentMode and logs the open or map analytics event for those modes. Call it
     * after every changeMode.
     */
    override fun applyMode() {
        when (currentMode) {
            AddressScreenMode.ADDRESSES_LIST -> showAddressListView()
            AddressScreenMode.EDIT_ADDRESS -> {
                showEditAddressView()
                sendFavoriteOpenEvent()
            }
            AddressScreenMode.SEARCH_ON_MAP -> {
                showSearchOnMapScreen()
                sendTabMapEvent()
            }
            AddressScreenMode.SEARCH_MANUAL -> showManualAddressEditor()
            else -> {}
        }
    }

    override fun attachView(view: Any?) {
        setView(view as FavoriteView)
    }

    override fun currentMode(): AddressScreenMode = currentMode

    /**
     * Builds a candidate from the pending address, overlaid with the typed name and entrance info
     * where present. Manual mode reports unsaved data if a pending address exists or anything was
     * typed. Edit mode needs an existing baseline, a candidate that differs from it, and typed
     * data. Any other mode, or a confirmed data-loss dialog, gives false.
     */
    override fun canSave(): Boolean {
        val saveAddress = savedAddressProvider.getPendingHistoryAddress()?.let { HistoryAddress(it) }
        if (saveAddress != null) {
            saveAddress.name = if (addressDraft.name.isNullOrEmpty()) saveAddress.name else addressDraft.name
            saveAddress.entranceNumber = buildEntranceInfo() ?: saveAddress.entranceNumber
        }
        if (!pendingBackClose) {
            return when (currentMode) {
                AddressScreenMode.SEARCH_MANUAL -> saveAddress != null || addressDraft.hasAnyData()
                AddressScreenMode.EDIT_ADDRESS -> {
                    val existingAddress = currentAddress
                    existingAddress != null && !existingAddress.isTheSameAddress(saveAddress) && addressDraft.hasAnyData()
                }
                else -> false
            }
        }
        return false
    }

    /**
     * changeMode swaps current and previous, so going back twice toggles between two modes; for
     * example, EDIT to MAP and then back returns to EDIT with MAP as the previous mode.
     */
    override fun handleBack() {
        if (currentMode == AddressScreenMode.SEARCH_ON_MAP) {
            view.hidePinDetails { changeMode(previousMode); applyMode() }
        } else {
            changeMode(previousMode)
            applyMode()
        }
    }

    override fun logFavoritesOpen() {
        analyticsProvider.logEventWithBundle("on_favorites_open", Bundle())
    }

    /**
     * Must run after the view is attached. It wires every view callback and starts the address
     * field pipeline.
     */
    override fun bindHandlers() {
        view.setupTopBar(createMapCallback())
        view.setPinInitial(getPinInitialHeight())
        view.setActionButtonClickHandler(createActionButtonHandler())
        view.setSuggestionHandlers(createItemClickListener(), createAddressClickListener())
        view.setRecentItemListener(createRecentItemListener())
        view.setMapTouchListener(createMapTouchListener())
        view.setOpenSearchClickHandler(createOpenSearchHandler())
        view.setHideSearchClickHandler(createCloseSearchHandler())
        view.setSelectionHandler(createTouchListener())
        view.setScrollEventHandler(createScrollHandler())
        view.setAddressChangeListener(createAddressChangeListener())
        view.setShowMapClickHandler(createHideKeyboardHandler())
        view.attachMapCallbacks(createMapEventListener(), createCreatingListener())
        view.setSearchCallbacks(createNameChangeListener(), createEntranceListener(), createApartmentListener(), createCommentListener())
        startAddressSearchPipeline()
    }

    override fun logOpenEvent() {
        analyticsProvider.logEventWithBundle("on_favorites_open", Bundle())
    }

    override fun setListener(callback: FavoritePresenter.FavoriteCallback) {
        favoriteCallback = callback
    }

    /**
     * Casts the context directly, unlike the other dialogs. Confirming sets pendingBackClose
     * before the callback runs, so canSave already returns false when the screen closes.
     */
    override fun showDataLossDialog() {
        val activity = context as AppCompatActivity
        val dialog = MessageDialog.DialogBuilder(activity)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.data_loss_dialog_msg_notify)
            .setButton1(R.string.activity_taxi_company_select_button) { pendingBackClose = true; notifyListenerCall() }
            .setButton4(R.string.app_cancel, null)
            .setCancelable(false)
            .create(MessageDialog.DialogBuilder.generateUniqueTag())
        favoriteCallback?.showDialog(dialog, dialog.getDialogTag())
    }

    /**
     * Only records the modes; nothing is redrawn until applyMode.
     */
    override fun changeMode(mode: AddressScreenMode) {
        previousMode = currentMode
        currentMode = mode
    }

    override fun analytics(): AnalyticsTracker = analyticsProvider

    /**
     * Posts the selection to the main looper with a 200 ms delay.
     */
    private fun createRecentItemListener(): (Int) -> Unit {
        return { position ->
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ onRecentItemSelected(position) }, 200)
        }
    }

    /**
     * With suggestions present, the position picks a suggestion. A geocoded street starts house
     * search by pushing the street into the address pipeline. If placeId is set after the Google
     * toggle, the field text is resent to the search subject. Otherwise the suggestion becomes the
     * pending address. Without suggestions it picks a recent entry, remembers the replaced id and
     * refills the draft. The panel closes unless house search or a place id keeps it open; any
     * exception is logged.
     */
    private fun onRecentItemSelected(position: Int) {
        try {
            pendingQuery = "search"
            needToSearchHouses = false
            val hasSuggestions = suggestedAddresses.isNotEmpty()
            // A street counts only when its geocodingType is one of the four sources below; other
            // streets are ignored.
            if (hasSuggestions && position < suggestedAddresses.size) {
                var suggestion: SuggestedAddress? = null
                try {
                    suggestion = suggestedAddresses[position]
                } catch (ignored: IndexOutOfBoundsException) {}
                if (suggestion != null) {
                    if (geocodingProvider.supportsGoogleGeo()) {
                        placeId = if (placeId == null) suggestion.placeId else null
                    }
                    if (suggestion.addressType != null && suggestion.addressType == SuggestedAddress.AddressType.STREET) {
                        if (suggestion.geocodingType == GeocodingManager.GeocodingSource.TAXI_MASTER ||
                            suggestion.geocodingType == GeocodingManager.GeocodingSource.LOCAL ||
                            suggestion.geocodingType == GeocodingManager.GeocodingSource.GOOGLE ||
                            suggestion.geocodingType == GeocodingManager.GeocodingSource.DOUBLE_GIS) {
                            selectedStreet = suggestion
                            needToSearchHouses = true
                            suggestion.setNeedToSearchHouses(true)
                            geocodingProvider.setSessionId(suggestion.city)
                            view.setNameAndAddress(suggestion.street + " ", suggestion.city)
                            view.getAddressChangeObservable().onNext(suggestion.street + " ")
                        }
                    } else if (hasAddressText()) {
                        geocodingProvider.setSessionId(suggestion.city)
                        addressEditDisposable?.onNext(view.getAddressText())
                    } else {
                        val historyAddress = HistoryAddress(suggestion)
                        historyAddress.entranceNumber = buildEntranceInfo()
                        savedAddressProvider.setPendingFromHistory(historyAddress)
                    }
                }
            } else {
                val historyAddress = recentItems[position]
                historyAddress.entranceNumber = buildEntranceInfo()
                replacedAddressId = savedAddressProvider.getPendingHistoryAddress()?.id
                savedAddressProvider.setPendingFromHistory(historyAddress)
                addressDraft.entrance = if (entranceEnabled) AddressBeforeCreating.parseEntrance(historyAddress.entranceNumber) else null
                addressDraft.apartment = if (apartmentEnabled) AddressBeforeCreating.parseApartment(historyAddress.entranceNumber) else null
                addressDraft.comment = if (commentEnabled) AddressBeforeCreating.parseComment(historyAddress.entranceNumber) else null
                currentAddress = HistoryAddress(historyAddress)
            }
            if (!needToSearchHouses && !hasAddressText()) {
                createCloseSearchHandler()()
            }
        } catch (error: Exception) {
            loggingProvider.logException(error)
        }
    }

    /**
     * Same path as an update, followed by one more analytics call.
     */
    private fun onAddressAdded() {
        currentAddress = null
        loadAddressesSubscription()
        view.setAddressProgressVisible(false)
        changeMode(AddressScreenMode.ADDRESSES_LIST)
        applyMode()
        shouldRefreshList = true
        favoriteCallback?.updateShortcuts()
        analyticsProvider.logSwitchEvent()
    }

    /**
     * With no current client this fails with IllegalArgumentException, which reaches
     * showSyncError.
     */
    private fun buildAddressesRequest(addresses: List<*>): Single<out Any> {
        return if (ClientInfoRepository.getInstance().getCurrentClient() == null) {
            Single.error(IllegalArgumentException())
        } else {
            ClientInfoRepository.getInstance().createClientWithFavourites(null, null, null, null, null, addresses)
        }
    }

    /**
     * Empty text switches the provider to precise mode and cancels pending geocoding, which also
     * disables removeDuplicateSuggestion.
     */
    private fun onSearchTextChanged(query: String?) {
        if (TextUtils.isEmpty(query)) {
            geocodingProvider.setPreciseMode(true)
            geocodingProvider.cancelAll()
        } else {
            geocodingProvider.setPreciseMode(false)
        }
    }

    /**
     * Converts the filtered history into favourites and sends it with the client request; success
     * does nothing, and only failure reaches the UI, through showSyncError.
     */
    private fun loadAddressesSubscription() {
        savedAddressProvider.loadFilteredHistory().subscribeOn(Schedulers.io())
            .flatMap { buildAddressesRequest(convertHistoryToFavourites(it as List<HistoryAddress>)) }
            .subscribeOn(Schedulers.io())
            .flatMap { Single.just(it) }
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ }, { error -> showSyncError(error as Throwable?) }).also { disposables.add(it) }
    }

    private fun isEditOrManualMode(): Boolean {
        return currentMode == AddressScreenMode.EDIT_ADDRESS || currentMode == AddressScreenMode.SEARCH_MANUAL
    }

    /**
     * Wipes the pending address's title, subtitle and coordinates to 0.0 but keeps its other
     * fields. It then reloads the recent history and clears placeId.
     */
    private fun resetAddressDraft() {
        savedAddressProvider.getPendingHistoryAddress()?.let { address ->
            address.title = null
            address.subtitle = null
            address.lat = 0.0
            address.lon = 0.0
            savedAddressProvider.setPendingFromHistory(address)
        }
        view.setAddressProgressVisible(false)
        view.setLoadProgressVisible(false)
        loadAddresses()
        placeId = null
    }

    private fun isEntranceAllowed(): Boolean = orderProvider.isEntranceNumberEnabled()

    private fun isApartmentAllowed(): Boolean = orderProvider.isApartmentNumberEnabled()

    private fun isCommentAllowed(): Boolean = true

    /**
     * Checks placeId, not the text in the field.
     */
    private fun hasAddressText(): Boolean = !placeId.isNullOrEmpty()

    /**
     * 40% of the screen height minus the pin's height; for example, a 2000 px screen and a 100 px
     * pin give 700.
     */
    private fun getPinInitialHeight(): Int {
        return (DisplayUtils.getScreenHeight() * 0.4f - context.resources.getDimension(R.dimen.pin_approximate_height)).toInt()
    }

    /**
     * Finishing a drag closes search back to the edit form, cancelling resets the view, and a drag
     * in progress hides the keyboard.
     */
    private fun createSwipeListener(): OrderActionsListener {
        return object : OrderActionsListener {
            override fun onOrderUpdated() {
                showEditAddressView()
                view.setDragInAction(false)
                refreshInProgress = false
                favoriteCallback?.onHideKeyboard(view as View)
            }

            override fun onOrderCancelled() {
                view.resetState()
                view.setDragInAction(false)
            }

            override fun onOrderTimeChanged() {
                view.setDragInAction(true)
                view.clearInputFocus()
                favoriteCallback?.onHideKeyboard(view as View)
            }
        }
    }

    private fun showSaveError(error: Throwable?) {
        view.setAddressProgressVisible(false)
        loggingProvider.logException(error)
        view.showConfirmDialog(getErrorMessage(error), null, null)
    }

    /**
     * Checks run in order: a missing, empty or coordinate-less address shows the address error
     * before an empty name is checked. The baseline's id, when present, replaces the pending id
     * and selects an update.
     */
    private fun saveFavoriteAddress() {
        val address = savedAddressProvider.getPendingHistoryAddress()
        if (address == null || address.isEmpty || !address.withCoordinates()) {
            showEmptyAddressError()
        } else if (addressDraft.name.isNullOrEmpty()) {
            showEmptyNameError()
        } else {
            address.name = addressDraft.name
            address.entranceNumber = buildEntranceInfo()
            address.id = currentAddress?.id ?: address.id
            if (currentAddress?.id != null) {
                updateExistingAddress(address)
            } else {
                addNewAddress(address)
            }
        }
    }

    /**
     * Success goes to onAddressAdded, and failure shows the mapped message through
     * onAddressSaveError.
     */
    private fun addNewAddress(address: HistoryAddress) {
        view.setAddressProgressVisible(true)
        savedAddressProvider.addAddress(address).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onAddressAdded() }, { error -> onAddressSaveError(error) }).also { disposables.add(it) }
    }

    /**
     * With a pending address, the map moves there after 300 ms and shows the pin details if it has
     * a title, then moves there again after another 300 ms. Without one, it centres on the
     * selected city's circle, or on the MapSettings position when there is no circle centre.
     */
    private fun showMapPosition() {
        val pendingAddress = savedAddressProvider.getPendingAddress()
        pendingAddress?.let {
            val mapPosition = MapGeoPosition(it.latitude, it.longitude)
            Completable.timer(300, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnComplete { moveMapAndRefresh(mapPosition, pendingAddress) }
                .delay(300, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveMapTo(mapPosition, true) }, loggingProvider::logException).also { disposables.add(it) }
        } ?: run {
            val cityInfo = vtmProvider.findSelectedCity()
            val mapPosition = if (cityInfo == null || cityInfo.cityCircle == null || !cityInfo.cityCircle!!.centerExists()) {
                MapSettings.getInstance().position
            } else {
                MapGeoPosition().apply {
                    latitude = cityInfo.cityCircle?.latitude ?: 0.0
                    longitude = cityInfo.cityCircle?.longitude ?: 0.0
                }
            }
            Completable.timer(300, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.moveMapTo(mapPosition, true) }, loggingProvider::logException).also { disposables.add(it) }
        }
    }

    /**
     * The pending address is read again here, so a change during the 300 ms delay still decides
     * whether the pin details appear.
     */
    private fun moveMapAndRefresh(mapPosition: MapGeoPosition, pendingAddress: AddressBeforeCreating) {
        view.moveMapTo(mapPosition, true)
        if (savedAddressProvider.getPendingAddress() != null && !pendingAddress.isEmptyTitle) {
            view.showPinDetails { view.setPinProgressVisible(true) }
        }
    }

    /**
     * Feeds showFavoriteItems, which keeps the list and the click positions in step.
     */
    private fun loadFavoriteSubscription() {
        savedAddressProvider.loadFilteredFavorites().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ addresses -> showFavoriteItems(addresses as List<HistoryAddress>?) }, { error -> showLoadError(error as Throwable?) }).also { disposables.add(it) }
    }

    /**
     * The remove event is sent before applyMode redraws the list.
     */
    private fun onAddressRemoved() {
        view.setAddressProgressVisible(false)
        loadAddressesSubscription()
        changeMode(AddressScreenMode.ADDRESSES_LIST)
        sendFavoriteRemoveEvent()
        applyMode()
    }

    companion object

    // Name, entrance, apartment and comment typed for the address being edited.
    private class AddressDraft(
        var name: String? = null,
        var entrance: String? = null,
        var apartment: String? = null,
        var comment: String? = null
    ) {
        /**
         * Only the name is cleared; entrance, apartment and comment stay until they are parsed
         * again.
         */
        fun clearName() {
            name = null
        }

        /**
         * True if any of the four fields is non-empty, so a name alone counts as data.
         */
        fun hasAnyData(): Boolean {
            return !name.isNullOrEmpty() || !entrance.isNullOrEmpty() || !apartment.isNullOrEmpty() || !comment.isNullOrEmpty()
        }
    }
}
