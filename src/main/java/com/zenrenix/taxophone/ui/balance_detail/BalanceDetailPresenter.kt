/*
 * Shows a paged, filterable history of operations for one account picked from the client's
 * accounts in a pager. start first takes a client id from push data when the launch type is not
 * USUAL, then fetches client infos and the first history page; on success it sets up the pager,
 * the filter chips and the list. From then on, page, chip and scroll listeners drive
 * loadOperations. Each request is built from the shared accountIndex, selectedClientId, offset and
 * chip state, and its results are merged into accounts. attachView must come before start, since
 * every callback writes to view.
 */
package com.zenrenix.taxophone.ui.balance_detail

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import com.zenrenix.taxophone.ui.family.views.CustomChips

import analytics.AnalyticsTracker
import auth.AuthProvider
import app.client.ClientInfoRepository
import comparators.AccountHistoryComparator
import app.log.AppLogger
import app.ui.binding.OperationsView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import push.PushMessageHandler

import java.util.ArrayList
import java.util.Collections

import javax.inject.Inject

class BalanceDetailPresenter(private val context: Context) : BalanceDetailView {

    companion object {
        /**
         * Page size for each history request; offset moves in steps of this size, so the third
         * page is requested with offset 60.
         */
        private const val LIMIT: Int = 30
    }

    private lateinit var view: OperationsView
    /**
     * Controls whether selectedClientId may override the pager position when the account kind, the
     * client id and the initial pager page are resolved.
     */
    private var launchType: BalanceDetailView.BalanceType = BalanceDetailView.BalanceType.USUAL
    /**
     * A value of -1 means no client is chosen, and resolveClientId and resolveAccountKind then
     * fall back to the pager position.
     */
    private var selectedClientId: Int = -1
    @Inject
    lateinit var clientProvider: ClientInfoRepository
    @Inject
    lateinit var loggingProvider: AppLogger
    @Inject
    lateinit var authProvider: AuthProvider
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker
    @Inject
    lateinit var pushProvider: PushMessageHandler
    /**
     * Parent of every subscription, including historyDisposables, so disposing it ends both.
     */
    private val disposables = CompositeDisposable()
    /**
     * History requests for the current account and filter; cleared when either changes.
     */
    private val historyDisposables = CompositeDisposable()
    /**
     * Items gathered across pages for the current account and filter, de-duplicated and re-sorted
     * after each page; showItems receives this same list.
     */
    private val accounts = ArrayList<AccountHistoryItem>()
    /**
     * Becomes false when a raw page comes back null or empty, and the scroll listener then stops
     * asking for more.
     */
    private var hasMore: Boolean = true
    /**
     * Start position of the next page; it is reset to 0 whenever the account or the filter
     * changes.
     */
    private var offset: Int = 0
    /**
     * Position in the buildAccountModels order, used to pick the account id and kind for requests.
     */
    private var accountIndex: Int = 0

    init {
        inject()
        // A disposed CompositeDisposable disposes its children, so dispose also cancels pending
        // history requests.
        disposables.add(historyDisposables)
    }

    /**
     * Does nothing without a token. The history request is built inside flatMap, so
     * resolveAccountKind and resolveClientId run only after client infos arrive. This subscription
     * lives in disposables, not historyDisposables, so page or chip changes do not cancel it.
     */
    private fun loadInitialData() {
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setProgressVisible(true)
            disposables.add((clientProvider.fetchClientInfos() as Single<List<ClientInfo>>)
                .flatMap { clientProvider.fetchAccountHistory(resolveAccountKind(), resolveClientId(), LIMIT, offset) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onInitialDataLoadSuccess, ::onInitialDataLoadFailure))
        }
    }

    /**
     * isLoadData true means a fresh first page after a pager or chip change, and false means
     * appending on scroll. Subscriptions go into historyDisposables, so a later account or filter
     * switch cancels requests still pending.
     */
    private fun loadOperations(isLoadData: Boolean) {
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setProgressVisible(true)
            historyDisposables.add(clientProvider.fetchAccountHistory(resolveAccountKind(), resolveClientId(),
                    LIMIT, offset)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ existOperations -> onOperationsLoadSuccess(existOperations, isLoadData) },
                        { throwable -> onOperationsLoadFailure(throwable) }))
        }
    }

    private fun onOperationsLoadFailure(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setProgressVisible(false)
        loggingProvider.logException(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        // A failed later page steps offset back so the next scroll asks for the same page again;
        // for example, a failure at 60 returns offset to 30. Only a failed first page shows the
        // empty state.
        if (offset > 0) {
            offset -= LIMIT
            return
        }
        view.setEmptyStateVisible(true)
        view.showItems(ArrayList<AccountHistoryItem>(), true)
    }

    /**
     * Even after a failure, the pager and chips are built from the cached client list, so the user
     * can still switch account or filter.
     */
    private fun onInitialDataLoadFailure(throwable: Throwable) {
        view.setCommonLoadProgress(false)
        view.setProgressVisible(false)
        loggingProvider.logException(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        view.setEmptyStateVisible(true)
        view.showItems(ArrayList<AccountHistoryItem>(), true)
        val clientInfos = clientProvider.getClientList()
        if (clientInfos != null && clientInfos.isNotEmpty()) {
            view.setupPager(buildAccountModels(clientInfos), findSelectedAccountIndex(),
                createPageChangeListener())
            view.showChips(buildFilterChips(view.selectedChip), createChipListener())
        }
    }

    /**
     * hasMore follows the raw page, not the filtered one. For example, with chip 1 selected, a
     * page of 30 expenses adds nothing, yet hasMore stays true.
     */
    private fun onOperationsLoadSuccess(existOperations: List<AccountHistoryItem>?, isLoadData: Boolean) {
        view.setCommonLoadProgress(false)
        view.setProgressVisible(false)
        hasMore = (existOperations != null) && existOperations.isNotEmpty()
        var operations: ArrayList<AccountHistoryItem>? = null
        if ((existOperations != null) && existOperations.isNotEmpty()) {
            // The filtered page is merged into accounts without duplicates, then the whole list is
            // re-sorted, so earlier and new pages share one order.
            addNewOperations(filterOperationsBySelectedChip(existOperations))
            Collections.sort(accounts, AccountHistoryComparator())
            operations = accounts
            view.setEmptyStateVisible(false)
        } else if (isLoadData) {
            operations = ArrayList()
            view.setEmptyStateVisible(true)
        }
        // On a scroll append that returns nothing, operations stays null and the list shown keeps
        // its current items.
        operations?.also { view.showItems(it, isLoadData) }
    }

    /**
     * Builds the pager and chips only when the cached client list is non-empty; otherwise it only
     * hides the progress. The first page is filtered, sorted and copied into accounts, then passed
     * to the list together with the scroll listener that drives later pages.
     */
    private fun onInitialDataLoadSuccess(existOperations: List<AccountHistoryItem>?) {
        view.setCommonLoadProgress(false)
        view.setProgressVisible(false)
        val clientInfos = clientProvider.getClientList()
        hasMore = (existOperations != null) && existOperations.isNotEmpty()
        if (clientInfos != null && clientInfos.isNotEmpty()) {
            view.setupPager(buildAccountModels(clientInfos), findSelectedAccountIndex(),
                createPageChangeListener())
            view.showChips(buildFilterChips(view.selectedChip), createChipListener())
            var operations: ArrayList<AccountHistoryItem>? = null
            if ((existOperations != null) && existOperations.isNotEmpty()) {
                operations = filterOperationsBySelectedChip(existOperations)
                Collections.sort(operations, AccountHistoryComparator())
                addNewOperations(operations)
                view.setEmptyStateVisible(false)
            } else {
                operations = ArrayList()
                view.setEmptyStateVisible(true)
            }
            view.showOperations(operations, createScrollListener())
        }
    }

    /**
     * contains relies on AccountHistoryItem equality, so an item that equals one already held is
     * skipped; each check scans the whole list.
     */
    private fun addNewOperations(existOperations: List<AccountHistoryItem>?) {
        if ((existOperations != null) && existOperations.isNotEmpty()) {
            for (item in existOperations) {
                if (!accounts.contains(item)) {
                    accounts.add(item)
                }
            }
        }
    }

    /**
     * Chip 1 keeps only RECEIPT items, chip 2 keeps only EXPENSE items, and any other value keeps
     * all of them. Duplicates within the page are dropped, and a null input yields an empty list.
     */
    private fun filterOperationsBySelectedChip(existOperations: List<AccountHistoryItem>?): ArrayList<AccountHistoryItem> {
        val items = ArrayList<AccountHistoryItem>()
        if (view.selectedChip == 1) {
            if (existOperations != null) {
                for (item in existOperations) {
                    if (item.operationType == AccountHistoryItem.OperationType.RECEIPT && !items.contains(item)) {
                        items.add(item)
                    }
                }
            }
        } else if (view.selectedChip == 2) {
            if (existOperations != null) {
                for (item in existOperations) {
                    if (item.operationType == AccountHistoryItem.OperationType.EXPENSE && !items.contains(item)) {
                        items.add(item)
                    }
                }
            }
        } else {
            if (existOperations != null) {
                for (item in existOperations) {
                    if (!items.contains(item)) {
                        items.add(item)
                    }
                }
            }
        }
        return items
    }

    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            /**
             * Clears the selection so the pager position drives kind and id from now on. The
             * position is stored even when out of range, but a reload happens only for a valid
             * page. Pending history requests are cleared before the paging state resets, so
             * responses for the previous account are dropped.
             */
            override fun onPageSelected(position: Int) {
                setSelectedClientId(-1)
                accountIndex = position
                val accountModels = buildAccountModels(clientProvider.getClientList())
                if (accountModels != null && position < accountModels.size && position >= 0) {
                    historyDisposables.clear()
                    hasMore = true
                    offset = 0
                    accounts.clear()
                    loadOperations(true)
                }
            }
        }
    }

    /**
     * With a USUAL launch or no selection, the id comes from the account at accountIndex. If that
     * index is out of range or there are no accounts, it falls back to the current client, and to
     * -1 when there is none. Otherwise it returns selectedClientId.
     */
    private fun resolveClientId(): Int {
        if (launchType == BalanceDetailView.BalanceType.USUAL || selectedClientId == -1) {
            val accountModels = buildAccountModels(clientProvider.getClientList())
            if (accountModels != null && accountIndex >= 0 && accountIndex < accountModels.size) {
                return accountModels[accountIndex].accountId
            }
            val clientInfo = clientProvider.getCurrentClient() ?: return -1
            return clientInfo.id
        } else {
            if (selectedClientId != -1) {
                return selectedClientId
            }
            val clientInfo = clientProvider.getCurrentClient() ?: return -1
            return clientInfo.id
        }
    }

    /**
     * A selected client forces CASHLESS or BONUS to match a CASHLESS or BONUS launch. Otherwise
     * BONUS is chosen only when the account at accountIndex has type BONUS; a missing list, an
     * index out of range, or a BUSINESS, PERSONAL or FAMILY account all give CASHLESS. For
     * example, with models [BUSINESS id 7, BONUS id 7] and accountIndex 1, the request uses BONUS
     * with id 7.
     */
    private fun resolveAccountKind(): AccountHistoryItem.AccountKind {
        return when {
            launchType == BalanceDetailView.BalanceType.CASHLESS && selectedClientId != -1 -> {
                AccountHistoryItem.AccountKind.CASHLESS
            }
            launchType == BalanceDetailView.BalanceType.BONUS && selectedClientId != -1 -> {
                AccountHistoryItem.AccountKind.BONUS
            }
            else -> {
                val clientInfos = clientProvider.getClientList() ?:
                return AccountHistoryItem.AccountKind.CASHLESS
                val accountModels = buildAccountModels(clientInfos)
                if (accountModels != null && accountModels.isNotEmpty() && accountIndex >= 0
                        && accountIndex < accountModels.size) {
                    val accountModelData = accountModels[accountIndex]
                    if ((accountModelData.accountType == AccountModel.Type.FAMILY)
                            || (accountModelData.accountType == AccountModel.Type.PERSONAL)
                            || (accountModelData.accountType == AccountModel.Type.BUSINESS)) {
                        AccountHistoryItem.AccountKind.CASHLESS
                    } else if (accountModelData.accountType == AccountModel.Type.BONUS) {
                        AccountHistoryItem.AccountKind.BONUS
                    } else {
                        AccountHistoryItem.AccountKind.CASHLESS
                    }
                } else {
                    AccountHistoryItem.AccountKind.CASHLESS
                }
            }
        }
    }

    /**
     * Returns null for a null or empty list. The order is business, then bonus, then personal,
     * then family, and pager positions and accountIndex refer to this order. One client can appear
     * twice under the same id, as BUSINESS with cashlessValue and as BONUS with bonusValue.
     */
    private fun buildAccountModels(clientInfos: List<ClientInfo>?): ArrayList<AccountModel>? {
        if (clientInfos != null && clientInfos.isNotEmpty()) {
            val accountModels = ArrayList<AccountModel>()
            for (clientInfo in filterCashlessAccounts(clientInfos)) {
                accountModels.add(AccountModel(clientInfo.id, AccountModel.Type.BUSINESS,
                        clientInfo.name, clientInfo.cashlessValue, clientInfo.isTaxophoneCanViewBalance))
            }
            for (clientInfo in filterBonusAccounts(clientInfos)) {
                accountModels.add(AccountModel(clientInfo.id, AccountModel.Type.BONUS,
                        clientInfo.name, clientInfo.bonusValue, clientInfo.isTaxophoneCanViewBalance))
            }
            for (clientInfo in filterPersonalAccounts(clientInfos)) {
                accountModels.add(AccountModel(clientInfo.id, AccountModel.Type.PERSONAL,
                        clientInfo.name, clientInfo.cashlessValue, clientInfo.isTaxophoneCanViewBalance))
            }
            for (clientInfo in filterFamilyAccounts(clientInfos)) {
                accountModels.add(AccountModel(clientInfo.id, AccountModel.Type.FAMILY,
                        clientInfo.name, clientInfo.cashlessValue, clientInfo.isTaxophoneCanViewBalance))
            }
            return accountModels
        } else {
            return null
        }
    }

    private fun filterBonusAccounts(clientInfos: List<ClientInfo>): ArrayList<ClientInfo> {
        val bonusAccounts = ArrayList<ClientInfo>()
        for (clientInfo in clientInfos) {
            // Family simple users get no bonus page.
            if (clientInfo.useBonus() && clientInfo.isUseBonusAccountHistory && !clientInfo.isFamilyAccountForSimpleUser) {
                bonusAccounts.add(clientInfo)
            }
        }
        return bonusAccounts
    }

    private fun filterCashlessAccounts(clientInfos: List<ClientInfo>): ArrayList<ClientInfo> {
        val cashlessAccounts = ArrayList<ClientInfo>()
        for (clientInfo in clientInfos) {
            // Only entity clients with cashless history get a BUSINESS page.
            if (clientInfo.isEntityClientType && clientInfo.isUseCashlessAccountHistory &&
                !clientInfo.isFamilyAccountForSimpleUser) {
                cashlessAccounts.add(clientInfo)
            }
        }
        return cashlessAccounts
    }

    private fun createChipListener(): CustomChips.ChipSelectionListener {
        return object : CustomChips.ChipSelectionListener {
            override fun onChipSelected(clickedPosition: Int) {
                // Runs 100 ms later on the main thread. The rebuilt chips mark clickedPosition as
                // selected, while filterOperationsBySelectedChip reads view.selectedChip. Paging
                // state is then reset and the first page reloaded.
                val h = Handler(Looper.getMainLooper())
                h.postDelayed({
                    view.showChips(buildFilterChips(clickedPosition), createChipListener())
                    historyDisposables.clear()
                    hasMore = true
                    offset = 0
                    accounts.clear()
                    loadOperations(true)
                }, 100)
            }
        }
    }

    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page once the list has stopped at its bottom
                if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(
                        1) && hasMore && recyclerView.canScrollVertically(-1)) {
                    // Offset advances before the request, and onOperationsLoadFailure undoes that
                    // on failure. Because the list must also be able to scroll up, a list short
                    // enough to fit on screen never triggers paging.
                    offset += LIMIT
                    loadOperations(false)
                }
            }
        }
    }

    private fun filterFamilyAccounts(clientInfos: List<ClientInfo>): ArrayList<ClientInfo> {
        val familyAccount = ArrayList<ClientInfo>()
        for (clientInfo in clientInfos) {
            // Family pages are for personal accounts of family super users who have employees.
            if (clientInfo.isPersonalAccount && clientInfo.isUseCashlessAccountHistory &&
                clientInfo.isFamilyAccountForSuperUser && clientInfo.hasEmployees()) {
                familyAccount.add(clientInfo)
            }
        }
        return familyAccount
    }

    /**
     * Chip positions 0, 1 and 2 match the values filterOperationsBySelectedChip tests; no chip is
     * marked selected for any other position.
     */
    private fun buildFilterChips(selectedChipFilterPosition: Int): List<CustomChips.Chip> {
        val items = ArrayList<CustomChips.Chip>()
        items.add(CustomChips.Chip(context.resources.getString(R.string.family_filter_all),
            0, selectedChipFilterPosition == 0))
        items.add(CustomChips.Chip(context.resources.getString(R.string.account_filter_deposits),
            1, selectedChipFilterPosition == 1))
        items.add(CustomChips.Chip(context.resources.getString(R.string.account_filter_losses),
            2, selectedChipFilterPosition == 2))
        return items
    }

    private fun filterPersonalAccounts(clientInfos: List<ClientInfo>): ArrayList<ClientInfo> {
        val personalAccount = ArrayList<ClientInfo>()
        for (clientInfo in clientInfos) {
            // A super user with employees is excluded here because filterFamilyAccounts takes that
            // case, so no client gets both a PERSONAL and a FAMILY page.
            if ((clientInfo.isPersonalAccount && clientInfo.isUseCashlessAccount &&
                clientInfo.isUseCashlessAccountHistory && !clientInfo.isFamilyAccountForSimpleUser) &&
                (!clientInfo.isFamilyAccountForSuperUser ||
                (clientInfo.isFamilyAccountForSuperUser && !clientInfo.hasEmployees()))) {
                personalAccount.add(clientInfo)
            }
        }
        return personalAccount
    }

    /**
     * Applies only to non-USUAL launches. It keeps an existing selection or else takes the push
     * client id, then clears the push data so it is used once. start runs this before
     * loadInitialData so the resolve methods see the result.
     */
    private fun syncPushSelection() {
        if (launchType != BalanceDetailView.BalanceType.USUAL) {
            setSelectedClientId(if (getSelectedClientId() == -1) {
                pushProvider.clientId()
            } else {
                getSelectedClientId()
            })
            pushProvider.setData(null)
        }
    }

    /**
     * Matches both id and type, because the same id can appear as business and as bonus. Returns
     * -1 for a USUAL launch, for no selection, or when nothing matches.
     */
    private fun findSelectedAccountIndex(): Int {
        if (launchType == BalanceDetailView.BalanceType.CASHLESS && selectedClientId != -1) {
            val accountModels = buildAccountModels(clientProvider.getClientList())
            if (accountModels != null) {
                for (i in 0 until accountModels.size) {
                    val accountModel = accountModels[i]
                    if (accountModel.accountId == selectedClientId &&
                        ((accountModel.accountType == AccountModel.Type.BUSINESS) ||
                            (accountModel.accountType == AccountModel.Type.PERSONAL) ||
                            (accountModel.accountType == AccountModel.Type.FAMILY))) {
                        return i
                    }
                }
            }
        } else if (launchType == BalanceDetailView.BalanceType.BONUS && selectedClientId != -1) {
            val accountModels = buildAccountModels(clientProvider.getClientList())
            if (accountModels != null) {
                for (i in 0 until accountModels.size) {
                    val accountModel = accountModels[i]
                    if (accountModel.accountId == selectedClientId &&
                        accountModel.accountType == AccountModel.Type.BONUS) {
                        return i
                    }
                }
            }
        }
        return -1
    }

    fun inject() {
        // Called from init, so the @Inject fields are set before any other method runs.
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun setLaunchType(balanceDetailLaunchType: BalanceDetailView.BalanceType) {
        launchType = balanceDetailLaunchType
    }

    override fun start() {
        syncPushSelection()
        loadInitialData()
    }

    override fun getLaunchType(): BalanceDetailView.BalanceType {
        return launchType
    }

    override fun dispose() {
        // Once disposed, a CompositeDisposable disposes anything added later at once, such as a
        // scroll-triggered load.
        if (!disposables.isDisposed) disposables.dispose()
    }

    override fun setSelectedClientId(clientId: Int) {
        selectedClientId = clientId
    }

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    override fun onDestroy() {

    }

    override fun attachView(interfase: OperationsView) {
        // view is lateinit, so this must run before start and before any listener fires.
        view = interfase
    }

    override fun getSelectedClientId(): Int {
        return selectedClientId
    }
}
