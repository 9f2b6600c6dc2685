package com.zenrenix.taxophone.ui.favorite

import android.os.Bundle
import android.view.View
import app.favorite.FavoriteView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.animation_utils.ViewTransitions
import app.log.AppLogger
import app.client.ClientInfoRepository
import app.favorite.FavoriteAddressesView

class FavoriteAddressesPresenter(
    private val addressCallback: AddressCallback,
    private val mFavoriteView: FavoriteView
) {

    /**
     * Set only by attachView. Handlers that read view must not fire before attachView runs.
     */
    private lateinit var view: FavoriteAddressesView
    private var mode: FavoriteAddressesMode? = null
    private var previousMode: FavoriteAddressesMode? = null

    fun attachView(view: FavoriteAddressesView) {
        this.view = view
        // switchMap drops the results of an older query once a newer one arrives, so only the
        // latest query's results reach the list. onErrorReturn turns a failed search into an empty
        // list, which keeps the stream open for later queries. onAddressSearchError therefore only
        // sees errors from the query stream itself.
        mFavoriteView.subscribeAddressContract(mFavoriteView.searchQueries()
              .map(String::trim)
              .switchMap { query -> mFavoriteView.searchAddresses(query).onErrorReturn { ArrayList() } }
              .observeOnMainScheduler()
              .subscribe(::onAddressSearchSuccess, ::onAddressSearchError, { this.view.refresh() }))
        // This is the same pipeline as the add search, fed by the edit field. It has no completion
        // handler, so finishing this stream does not refresh the view.
        mFavoriteView.subscribeEditAddressContract(mFavoriteView.editSearchQueries()
              .map(String::trim)
              .switchMap { query -> mFavoriteView.searchAddresses(query).onErrorReturn { ArrayList() } }
              .observeOnMainScheduler()
              .subscribe(::onAddressSearchSuccess, ::onAddressSearchError))
        // The search fields are hidden on the main thread before the save starts. The second
        // observeOnMainScheduler moves the save result back to the main thread before the view is
        // refreshed.
        mFavoriteView.setEditFavoriteAddressSaveHandler(mFavoriteView.editFavoriteSaveClicks()
              .observeOnMainScheduler()
              .doOnNext { mFavoriteView.hideSearchFields() }
              .flatMapSingle { mFavoriteView.saveFavoriteAddress(it) }
              .observeOnMainScheduler()
              .doOnError(AppLogger.getInstance()::logHandledException)
              .subscribe({ mFavoriteView.refreshFavoriteView() }, ::saveFavoriteAddressFailure))
        // A successful delete is followed by a fresh client info fetch, so the toast shows once
        // the reloaded data arrives. Any error from either step ends this handler's stream.
        mFavoriteView.setFavoriteGesturesHandler(mFavoriteView.favoriteDeleteRequests()
              .flatMapSingle { mFavoriteView.deleteFavoriteAddress(it) }
              // reload the favorites after a successful deletion
              .flatMap { ClientInfoRepository.getInstance().fetchClientInfos() }
              .observeOnMainScheduler()
              .doOnError(AppLogger.getInstance()::logHandledException)
              .subscribe({ mFavoriteView.showFavoriteDeletedToast() }, ::onFavoriteAddressDeleteFailure,
                { this.view.refresh() }))
        mFavoriteView.setFavoriteLongClickHandler { address ->
            mFavoriteView.showFavoriteActions(address, { this.view.refresh() }, { this.view.refresh() })
        }
        mFavoriteView.setRecentAddressAdapter()
        mFavoriteView.setFavoriteAdapter()
    }

    fun detachView() {
        // Both calls run on every detach.
        mFavoriteView.unsubscribe()
        mFavoriteView.dispose()
    }

    fun loadFavoriteAddresses(mode: FavoriteAddressesMode) {
        this.mode = mode
        // A fresh load has no earlier mode, so back navigation from here restores null.
        previousMode = null
        mFavoriteView.clearFavoriteActionModeContract()
        mFavoriteView.clearFavoriteActionButtonsContract()
        mFavoriteView.setSearchHint(R.string.favorite_addresses_search_hint)
        mFavoriteView.setSearchVisibility(mFavoriteView.isAddBtn(mode))
        mFavoriteView.setSearchEnabled(true)
        mFavoriteView.subscribeFavoriteContract(ClientInfoRepository.getInstance()
              .fetchClientInfos().observeOnMainScheduler().subscribe(::onFavoriteLoadSuccess, ::onFavoriteLoadFailure))
        mFavoriteView.subscribeRecentContract(mFavoriteView.loadRecentAddresses()
              .observeOnMainScheduler()
              .subscribe(::onRecentLoadSuccess, ::onRecentLoadFailure))
    }

    fun customizeForEditAddressMode() {
        mode = FavoriteAddressesMode.EDIT
        mFavoriteView.resetSwipeActionsContract()
        mFavoriteView.clearFavoriteAdapterContract()
        mFavoriteView.setSearchHint(R.string.favorite_addresses_edit_search_hint)
        // Search is shown only off phone landscape and while no detail is open.
        // Boolean.TRUE.equals treats a null flag as closed.
        mFavoriteView.setSearchVisibility(
              !mFavoriteView.isPhoneLandscape &&
                    !java.lang.Boolean.TRUE.equals(mFavoriteView.isOriginalDetailOpen))
        mFavoriteView.setSearchEnabled(true)
        mFavoriteView.showFavoriteActionModeContract()
        // This callback disables search and hides action mode when the action buttons run it.
        mFavoriteView.showFavoriteActionButtonsContract({
            mFavoriteView.setSearchEnabled(false)
            mFavoriteView.hideFavoriteActionModeContract()
        })
        val edit = mFavoriteView.editFavoriteAddress
        mFavoriteView.refreshFavoriteActionModeContract(edit)
        mFavoriteView.enableViewsContract(true, mFavoriteView.setFavoriteToggleButtonChecked(edit))
        mFavoriteView.resetFavoriteActionModeOnReturnContract()
        setupTopBar()
        mFavoriteView.expandBottomSheetContract()
        hideFavoriteDialogs()
    }

    fun setCurrentMode(mode: FavoriteAddressesMode?) {
        // Remembers the mode being left, so the top-left icon can return to it.
        previousMode = this.mode
        this.mode = mode
    }

    fun setupTopBar() {
        mFavoriteView.setTitle(mFavoriteView.getFavoriteAddressesModeTitle(mode))
        mFavoriteView.initTopLeftIcon(mFavoriteView.getFavoriteAddressesModeTopLeftIcon(mode))
        mFavoriteView.setOnTopLeftIconClicked {
            mFavoriteView.hideKeyboard {
                // show the top bar again if it was hidden, then return to the previous mode
                if (view.topBar.visibility == View.GONE) {
                    ViewTransitions.collapseHeaderView(view.topBar) { }
                }
                // This also stores the mode being left as previousMode. Pressing back twice
                // therefore switches between the same two modes.
                setCurrentMode(previousMode)
                setupTopBar()
            }
        }
        mFavoriteView.setOnTopRightIconClicked({
            mFavoriteView.setSearchAnimatedVisibility(true)
            mFavoriteView.toggleActionTitleVisibility(false)
            val detail = mFavoriteView.originalFavoriteDetail
            // Without an open detail, the sheet is set up with a null address.
            val stateAddress = if (detail != null) {
                mFavoriteView.getFavoriteAddressContract(detail)
            } else null
            val views = mFavoriteView.setupFavoriteDetailSheetContract(stateAddress)
            mFavoriteView.loadAddressDetailInfoAsync(views)
            mFavoriteView.expandSearch {
                view.setSearchEnabled(true)
                view.refresh()
            }
        })
        mFavoriteView.ensureListPopulated()
    }

    fun onSearchSpecialOptionSelected(tag: String) {
        // Unknown tags are ignored.
        when (tag) {
            AddressSearchOptionType.CURRENT_MODE_CURRENT_LOCATION -> mFavoriteView.launchCurrentLocationSearch()
            AddressSearchOptionType.CURRENT_MODE_RECENT -> mFavoriteView.launchRecentSearchMode()
            AddressSearchOptionType.CURRENT_MODE_DESKTOP -> mFavoriteView.launchDesktopPicker()
            else -> {}
        }
    }

    fun onEditFavoriteAddressKeyboardAction() {
        val suggestion = mFavoriteView.originalSelectedAddress
        // Nothing happens when no address is selected.
        suggestion?.let { applySuggestionToCurrentAddress(it) }
    }

    private fun applySuggestionToCurrentAddress(suggestion: AddressSuggestionData?) {
        if (mode === FavoriteAddressesMode.OPEN) {
            // Both branches build the same suggestion with only suggest and gps filled; a null
            // source gives empty strings. Only the mode passed to the callback differs: OPEN stays
            // OPEN, and every other mode is reported as EDIT.
            addressCallback.onAddressChosen(
                AddressSuggestionData("", suggestion?.suggest ?: "", suggestion?.gps ?: "", "", ""),
                previousMode, FavoriteAddressesMode.OPEN
            )
        } else {
            addressCallback.onAddressChosen(
                AddressSuggestionData("", suggestion?.suggest ?: "", suggestion?.gps ?: "", "", ""),
                previousMode, FavoriteAddressesMode.EDIT
            )
        }
        mFavoriteView.hideSearchFields()
    }

    private fun onAddressSearchSuccess(items: ArrayList<AddressSuggestionData?>?) {
        mFavoriteView.clearSwipeActionsContract()
        mFavoriteView.invokeFavoriteSearchListener(items)
    }

    private fun onAddressSearchError(error: Throwable) {
        mFavoriteView.setMode(FavoriteAddressesMode.OPEN)
        val activity = mFavoriteView.getFavoriteView().getActivity()
        // The dialog is shown only while the activity is alive and not finishing. The friendly
        // error message below is shown in every case.
        if (activity != null && !activity.isFinishing()) {
            val dialog = ConciseDialog(activity)
            dialog.setTitle(R.string.hsp_order_failed_popup_title)
            dialog.setCancelable(true)
            dialog.showSystemError(R.string.favorite_addresses_search_error_message)
        }
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), error)
    }

    private fun onFavoriteLoadFailure(error: Throwable) {
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), error)
    }

    private fun onFavoriteLoadSuccess(favoriteAddress: List<FavoriteAddress?>?) {
        mFavoriteView.setFavoriteAdapterContract(favoriteAddress)
    }

    private fun onRecentLoadSuccess(addressList: List<AddressSuggestionData?>?) {
        mFavoriteView.setRecentAddresses(addressList)
        // In build-address mode, the auto build list is marked for refresh whenever the recent
        // addresses load.
        if (mFavoriteView.isBuildAddressMode(mode)) {
            AppConstant.needRefreshAddressList.add(AppConstant.MODE_BUILD_AUTO)
        }
        val context = mFavoriteView.getFavoriteView().getContext()
        // The grid handler is installed only in EDIT mode on a single-layout screen in landscape.
        if (mode === FavoriteAddressesMode.EDIT &&
            context != null &&
            AppOptions.isSingleLayout(context) &&
            PrefCache.isLandOrientation(mFavoriteView.getFavoriteView().getContext())
        ) {
            // When this grid handler is triggered, it reruns the same action-mode refresh that
            // customizeForEditAddressMode does.
            mFavoriteView.installFavoriteGridHandler({
                val edit = mFavoriteView.editFavoriteAddress
                mFavoriteView.refreshFavoriteActionModeContract(edit)
                mFavoriteView.enableViewsContract(true, mFavoriteView.setFavoriteToggleButtonChecked(edit))
            })
        }
    }

    val isOpenMode: Boolean
        get() = mode === FavoriteAddressesMode.OPEN

    fun resetSearchField() {
        mFavoriteView.resetSearchField()
    }

    private fun onRecentLoadFailure(error: Throwable) {
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), error)
    }

    private fun saveFavoriteAddressFailure(throwable: Throwable) {
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), throwable)
    }

    private fun onFavoriteAddressDeleteFailure(error: Throwable) {
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), error)
    }

    fun hideSearchContainer() {
        mFavoriteView.clearFavoriteAdapterContract()
        mFavoriteView.setSearchEnabled(false)
        mFavoriteView.hideFavoriteActionModeContract()
        mFavoriteView.hideFavoriteSearchListener()
        mFavoriteView.toggleActionTitleVisibility(true)
        val state = mFavoriteView.getOriginalFavoriteToggleState()
        // Views are disabled, and the toggle returns to the state it had before editing.
        mFavoriteView.enableViewsContract(false, state)
        setupTopBar()
    }

    private fun updateFavoriteAddressFailure(error: Throwable) {
        val view = mFavoriteView.originalFavoriteDetail
        NetworkSubscribers.showErrorWithFriendlyMessage(mFavoriteView.getFavoriteView().getContext(), error)
        // After the error is shown, the detail is reloaded so the sheet shows the stored values
        // again.
        if (view != null) {
            mFavoriteView.loadAddressDetailInfoAsync(view)
        }
    }

    fun updateFavoriteDetail() {
        val detail = mFavoriteView.originalFavoriteDetail
        if (detail != null) {
            mFavoriteView.subscribeFavoriteContract(mFavoriteView.updateFavoriteAddress(detail)
                  .observeOnMainScheduler()
                  .doOnError(AppLogger.getInstance()::logHandledException)
                  .subscribe({ bundle: Bundle? ->
                      mFavoriteView.setLoadingState(0)
                      mFavoriteView.refreshFavoriteView()
                      // A null bundle gives a null operation, which never equals the removed code.
                      val operation = bundle?.getInt(BundleDelta.BUNDLE_KEY_OPERATION)
                      // A removal outside OPEN mode closes search and reloads the list. Every
                      // other reply gets the detail attached and goes to the order detail manager.
                      if (operation == BundleDelta.FAVORITE_REMOVED_OPERATION && !isOpenMode) {
                          mFavoriteView.hideSearchFields()
                          mFavoriteView.loadFavoriteAddresses(mode)
                      } else {
                          bundle!!.putParcelable(BundleDelta.BUNDLE_KEY_ADDRESS_ITEM, detail)
                          OrderDetailManager.getInstance(mFavoriteView.getFavoriteView().getContext()).processReply(bundle)
                      }
                  }, ::updateFavoriteAddressFailure))
        } else {
            mFavoriteView.setupFavoriteDetailSheetContract(null, null)
        }
    }

    private fun hideFavoriteDialogs() {
        mFavoriteView.setupFavoriteDetailSheetContract(null, null)
        mFavoriteView.clearFavoriteActionModeContract()
        mFavoriteView.hideFavoriteSearchListener()
        mFavoriteView.handlePreviousFavoriteActionMode()
    }
}
