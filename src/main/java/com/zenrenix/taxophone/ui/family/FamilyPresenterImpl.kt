/*
 * Drives the family-account screen: it reads the current client and payment state from the
 * injected providers, pushes it into a FamilyScreen, and turns the screen's callbacks into server
 * requests. The owner calls attachView, and optionally attachCardListener, before setupViews,
 * loadCards or refresh, because view is lateinit. Every Rx chain here subscribes on the io
 * scheduler and observes on the main thread, then redraws payment options, the member list and
 * snackbars through the on... handlers. All subscriptions go into compositeDisposable, and the
 * card reload is also kept in cardsDisposable so it can be ended on its own. The screen's
 * FamilyMode decides what the send, back and input-change callbacks do.
 */
package com.zenrenix.taxophone.ui.family

import analytics.AnalyticsTracker
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import app.startup.SessionDataLoader as ApplicationProvider
import auth.AuthProvider
import app.dialog.CardAgreementDialog
import app.client.ClientInfoRepository as ClientInfoProvider
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeEmployeeRequest
import com.zenrenix.taxophone.provider.client_info_provider.internal.ChangeFamilyAccountRequest
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.ui.family.FamilyScreen.FamilyMode
import com.zenrenix.taxophone.ui.funds_filling.FundsFillingActivity
import com.zenrenix.taxophone.view.activities.base.DialogsActivity
import app.dialog2.MessageDialog
import app.model.FamilyMember
import app.model.ItemId
import app.log.AppLogger
import io.reactivex.Single
import notices.FamilyCardsNotice
import app.order.OrderController as OrderProvider
import appstate.PaymentManager as PaymentProvider
import com.zenrenix.taxophone.ui.family.FamilyView as FamilyPresenter
import io.reactivex.disposables.Disposable
import java.util.ArrayList
import java.util.Locale
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * context serves string lookup and activity launches; dialogs are shown only when it is an
 * AppCompatActivity (card agreement) or a DialogsActivity (member removal), and with any other
 * context those actions do nothing.
 */
class FamilyPresenterImpl(private val context: Context) : FamilyPresenter {
    /**
     * None of the lateinit providers is assigned in this class; init calls inject() before
     * anything else, and reading one that is still unset throws
     * UninitializedPropertyAccessException.
     */
    lateinit var analyticsProvider: AnalyticsTracker

    lateinit var clientInfoProvider: ClientInfoProvider

    lateinit var authProvider: AuthProvider

    lateinit var loggingProvider: AppLogger

    lateinit var applicationProvider: ApplicationProvider

    lateinit var paymentProvider: PaymentProvider

    lateinit var orderProvider: OrderProvider

    /**
     * Set only by attachView; almost every method and callback reads it, so attachView must come
     * before setupViews, loadCards, refresh or onBackPressed.
     */
    private lateinit var view: FamilyScreen

    // Matches identifiers of bank cards among the selected payment items
    private val cardIdRegex by lazy {
        "(?!(cash_less|bonus|add_card|add_sber)$).+".toRegex()
    }

    // Strips everything except digits and '+' from a phone number
    private val phoneCleanupRegex by lazy {
        "[^\\d+]".toRegex()
    }

    /**
     * Owns every Rx subscription; once dispose() runs it stays disposed, and RxJava then disposes
     * any disposable added to it at once, so this presenter cannot restart work after dispose.
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * Also added to compositeDisposable; kept separately so the card reload callbacks can end that
     * one subscription without touching the others.
     */
    private var cardsDisposable: Disposable? = null
    /**
     * Receives card results from addCard and the agreement dialog; while it is null those results
     * are dropped.
     */
    private var cardListener: FamilyPresenter.FamilyCallback? = null
    /**
     * Baseline for EDIT mode: the member as loaded when editing began, with the phone prefix
     * already stripped; isMemberChanged compares the form against it.
     */
    private var editedMember: FamilyMember? = null
    /**
     * Delay in milliseconds before a payment-item tap is applied; see createPaymentItemHandler.
     */
    private val delayMillis: Long = 100

    init {
        inject()
    }

    fun inject() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun attachView(view: FamilyScreen) {
        this.view = view
    }

    override fun attachCardListener(listener: FamilyPresenter.FamilyCallback) {
        cardListener = listener
    }

    /**
     * Fills the screen once: selected items from the cached client, all handlers, the subtitle,
     * and an empty phone mask when the auth provider has none. The send button starts disabled and
     * only the member change handler turns it on.
     */
    override fun setupViews() {
        view.run {
            setSelectedItems(selectedPaymentItems())
            setLabels()
            setInviteMemberButton(
                context.getString(R.string.family_payments_invite_button),
                isInviteEnabled(),
                createInviteClickHandler()
            )
            setInviteMemberSendHandler(createSendInviteHandler())
            setPaymentSubtitle(paymentSubtitle())

            val memberChangeHandler = createMemberChangeHandler()
            val phoneFormat = authProvider.getPhoneMask() ?: ""

            setInputValidator(memberChangeHandler, phoneFormat)

            setInviteMemberSendState(false)
        }
    }

    override fun loadCards() {
        reloadCards()
    }

    /**
     * Reloads client infos; with no auth token nothing happens.
     */
    override fun refresh() {
        loadEmployees()
    }

    /**
     * Disposes the composite first; cardsDisposable is in that composite too, so the isDisposed
     * check usually finds it already disposed.
     */
    override fun dispose() {
        if (!compositeDisposable.isDisposed) {
            compositeDisposable.dispose()
        }

        if (cardsDisposable != null) {
            if (!cardsDisposable!!.isDisposed) {
                cardsDisposable!!.dispose()
            }
        }
    }

    /**
     * Only ever enables the add-card button; disabling happens in addCard.
     */
    override fun refreshAddCardState() {
        if (canAddCard()) {
            view.setAddCardEnabled(true)
        }
    }

    /**
     * Returns false in MAIN so the caller handles back itself. In any other mode the screen goes
     * back to MAIN, the form is cleared, employees are reloaded, and true marks the press as
     * consumed. The when lists all four modes with no else branch.
     */
    override fun onBackPressed(): Boolean {
        return when (view.getDisplayMode()) {
            FamilyMode.MAIN -> {
                false
            }
            FamilyMode.REQUEST, FamilyMode.EDIT, FamilyMode.INVITE -> {
                view.apply {
                    setPaymentSubtitle(paymentSubtitle())
                    showPaymentsAndForm()
                    hideKeyboard()
                    resetFamilyMember()
                    setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
                    setDisplayMode(FamilyMode.MAIN)
                }
                loadEmployees()
                true
            }
        }
    }

    override fun provideLogging(): AppLogger = loggingProvider
    override fun providePayment(): PaymentProvider = paymentProvider
    override fun provideAnalytics(): AnalyticsTracker = analyticsProvider

    /**
     * Without a token nothing happens, not even the progress indicator. Progress and the
     * interaction lock are undone by onEmployeesLoaded or onEmployeesLoadError.
     */
    private fun loadEmployees() {
        if (authProvider.hasToken()) {
            view.setCommonLoadProgress(true)
            view.setInteractionLocked(true)
            compositeDisposable.add(
                clientInfoProvider.fetchClientInfos()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { onEmployeesLoaded(it) },
                        { onEmployeesLoadError(it) }
                    )
            )
        }
    }

    /**
     * Disables the button first so repeat taps are ignored; it comes back through the dialog's
     * onCancel or onDismiss, showCardAddError, or refreshAddCardState.
     */
    private fun addCard() {
        view.setAddCardEnabled(false)

        // The flow starts from a CardForGate with four empty strings. A gate card opens the
        // agreement dialog with its authorization path when webform payment is on, otherwise it
        // goes straight to cardListener; a stored card only opens the dialog, without a path,
        // under webform.
        compositeDisposable.add(
            paymentProvider.createCommonCardFlow(CardForGate("", "", "", ""))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { commonCard: CommonCard ->
                        if (commonCard is CardForGate) {
                            if (paymentProvider.isWebformPayment()) {
                                showCardAuthorization(commonCard.getAuthorizationPath())
                            } else if (cardListener != null) {
                                cardListener!!.onCardSelected(commonCard)
                            }
                        } else if (commonCard is CardForStorage && paymentProvider.isWebformPayment()) {
                            showCardAuthorization(null)
                        }
                    },
                    {
                        // On failure the user still gets a way forward: the agreement dialog
                        // without a path under webform, otherwise onAddCardRequested with an empty
                        // message; the error is logged either way.
                        if (paymentProvider.isWebformPayment()) {
                            showCardAuthorization(null)
                        } else if (cardListener != null) {
                            cardListener!!.onAddCardRequested("")
                        }
                        AppLogger.getInstance().logException(it)
                    }
                )
        )
    }

    /**
     * With a context that is not an AppCompatActivity nothing is shown, and the add-card button
     * stays as addCard left it.
     */
    private fun showCardAuthorization(path: String?) {
        if (context is AppCompatActivity) {
            val dialog = CardAgreementDialog()
            dialog.apply {
                setAgreementId(path)
                setCancelable(false)
                setListener(cardAuthorizationCallback())
                show((this@FamilyPresenterImpl.context as AppCompatActivity).supportFragmentManager, null)
            }
        }
    }

    /**
     * onCancel and onDismiss both re-enable add-card; onAgreed forwards the dialog's message to
     * cardListener, and onError only shows a snackbar, leaving the button as it is.
     */
    private fun cardAuthorizationCallback(): CardAgreementDialog.Listener = object : CardAgreementDialog.Listener {
        override fun onCancel() {
            view.setAddCardEnabled(true)
        }

        override fun onAgreed(message: String?) {
            if (cardListener != null) {
                cardListener!!.onAddCardRequested(message)
            }
        }

        override fun onError(resId: Int) {
            view.showSnackbar(context.getString(resId))
        }

        override fun onDismiss() {
            view.setAddCardEnabled(true)
        }
    }

    private fun isCashlessUsed(): Boolean = clientInfoProvider.getCurrentClient()?.isUseCashlessAccount() ?: false

    /**
     * A limit of 0 means no limit. Example: with limit 3, two cards give true and three give
     * false; with limit 0 any count gives true, as long as bank cards are allowed and not hidden.
     */
    private fun canAddCard(): Boolean {
        return areBankCardsEnabled() &&
            (paymentProvider.getCardLimit() == 0 || paymentProvider.getCardCount() < paymentProvider.getCardLimit())
    }

    private fun areBankCardsEnabled(): Boolean = paymentProvider.isCardAllowed() && !paymentProvider.isBankCardsHidden()

    // Always reports the control as hidden; shows the family cards notice when it applies
    private fun isPaymentControlVisible(): Boolean {
        // The notice needs all four: family cards available, the user not a simple family member,
        // family cards not restricted, and card setup available. It is shown each time this runs,
        // which is on every setPaymentOptions call in this class.
        if (paymentProvider.isFamilyCardsAvailable()) {
            if (!isFamilySimpleUser()) {
                if (!paymentProvider.isFamilyCardsRestricted()) {
                    if (isCardsSetupAvailable()) {
                        FamilyCardsNotice().show(context)
                    }
                }
            }
        }
        return false
    }

    /**
     * With no current client only the card flags count; with one, the account must also be a
     * super-user family, personal or entity account.
     */
    private fun isCardsSetupAvailable(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClient()
        return if (clientInfo == null) {
            paymentProvider.isCardAllowed() && !paymentProvider.isBankCardsHidden()
        } else {
            paymentProvider.isCardAllowed() && !paymentProvider.isBankCardsHidden() &&
                (clientInfo.isFamilyAccountForSuperUser() || clientInfo.isPersonalAccount() || clientInfo.isEntityClientType())
        }
    }

    private fun isBonusUsed(): Boolean = clientInfoProvider.getCurrentClient()?.useBonus() ?: false
    private fun isFamilySimpleUser(): Boolean = clientInfoProvider.getCurrentClient()?.isFamilyAccountForSimpleUser() ?: false

    /**
     * This and notifyFinishOrder are only true for a family super user; with no client they give
     * false.
     */
    private fun notifyCreateOrder(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return false
        return clientInfo.isFamilyAccountForSuperUser() && clientInfo.needToNotifyCreateOrder()
    }

    private fun notifyFinishOrder(): Boolean {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return false
        return clientInfo.isFamilyAccountForSuperUser() && clientInfo.needToNotifyFinishOrder()
    }

    private fun isInviteEnabled(): Boolean = true
    private fun commissionText(): String = payment.PaymentSettings.getCommissionText()

    /**
     * Empty when there is no client or the client already has employees; otherwise the members
     * subtitle is shown.
     */
    private fun paymentSubtitle(): String {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return ""
        if (clientInfo.hasEmployees()) {
            return ""
        }
        return context.getString(R.string.family_members_subtitle)
    }

    private fun removeMemberMessage(name: String): String {
        return String.format(context.getString(R.string.family_member_remove_dialog_msg), name)
    }

    /**
     * Only items that match cardIdRegex count, and the comparison ignores case. Example: cardId
     * "AB12" with selected items cash_less and ab12 gives true; a null cardId always gives false.
     */
    private fun isCardSelected(selectedItems: ArrayList<ItemId>, cardId: String?): Boolean {
        if (cardId != null) {
            for (selectedItem in selectedItems) {
                if (cardIdRegex.matches(selectedItem.itemId)) {
                    if (cardId.lowercase(Locale.US) == selectedItem.itemId.lowercase(Locale.US)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * True when nothing is being edited, or, for the same id, when the name differs or the phone
     * stripped to digits and '+' differs from the baseline. Example: baseline 9001234567 and typed
     * 900 123-45-67 clean to the same value, so only a name change would count. A member with a
     * different id gives false.
     */
    private fun isMemberChanged(member: FamilyMember): Boolean {
        editedMember?.let { original ->
            if (member.id == original.id &&
                (member.name != original.name ||
                    member.phone?.replace("[^\\d+]".toRegex(), "") != original.phone)
            ) {
                return true
            }
        } ?: return true
        return false
    }

    private fun hasName(member: FamilyMember): Boolean = !member.name.isNullOrEmpty()

    /**
     * A null phone is invalid; a null from normalizePhone is checked as an empty string.
     */
    private fun hasValidPhone(member: FamilyMember): Boolean {
        val phone = member.phone
        if (phone != null) {
            return authProvider.isPhoneRegexpValid(authProvider.normalizePhone(phone) ?: "")
        }
        return false
    }

    /**
     * Null when there is no client, the name is empty, or the phone is empty after cleanup.
     * Example: "+7 (900) 123" cleans to "+7900123".
     */
    private fun buildCreateEmployeeRequest(): ChangeEmployeeRequest? {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null

        val name = view.getFamilyMemberName()
        if (name.isEmpty()) {
            return null
        }

        val phone = phoneCleanupRegex.replace(view.getFamilyMemberPhone(), "")
        if (phone.isEmpty()) {
            return null
        }

        return ChangeEmployeeRequest.getForEmployeeCreate(clientInfo.getId(), name, phone)
    }

    /**
     * Ids of 0 or below are rejected before the client is read.
     */
    private fun buildDeleteEmployeeRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }

        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        return ChangeEmployeeRequest.getForEmployeeDelete(clientInfo.getId(), id)
    }

    /**
     * Unchanged fields go as null. Example: the same name as saved sends null for the name, while
     * saved phone 9001234567 with typed 900-123-45-68 sends 9001234568. The name is compared as
     * typed, the phone after cleanup.
     */
    private fun buildEditEmployeeRequest(id: Int): ChangeEmployeeRequest? {
        if (id <= 0) {
            return null
        }

        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        val savedEmployeeInfo = findEmployee(id) ?: return null

        val name = view.getFamilyMemberName()
        val phone = phoneCleanupRegex.replace(view.getFamilyMemberPhone(), "")

        return ChangeEmployeeRequest.getForEmployeeEdit(
            clientInfo.getId(),
            id,
            if (savedEmployeeInfo.getName() == name) null else name,
            if (savedEmployeeInfo.getPhone() != phone) phone else null
        )
    }

    /**
     * Searches the current client's cached employees by id; null when there is no client, no list
     * or no match.
     */
    private fun findEmployee(id: Int): ClientInfo.Employee? {
        val employees = clientInfoProvider.getCurrentClient()?.getEmployees() ?: return null
        return employees.find { employee -> employee.getId() == id }
    }

    /**
     * Every flag is read from the screen's current state, not from the client. cardSelected is
     * true only when cardId itself is among the selected card items, so a card tap sends whether
     * that card is now selected; with a null cardId it is false.
     */
    private fun buildFamilyAccountRequest(cardId: String?): ChangeFamilyAccountRequest? {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        val id = clientInfo.getId()
        // These are the same fixed ids selectedPaymentItems adds.
        val useCashless = containsItem(view.getSelectedItems(), ItemId("cash_less"))
        val useBonus = containsItem(view.getSelectedItems(), ItemId("bonus"))
        val useBankCard = hasSelectedCard(view.getSelectedItems())
        val notifyCreateOrder = view.isOrderCreatePushChecked()
        val notifyFinishOrder = view.isOrderFinishPushChecked()
        val cardSelected = isCardSelected(view.getSelectedItems(), cardId)
        return ChangeFamilyAccountRequest(
            id,
            useCashless,
            useBonus,
            useBankCard,
            notifyCreateOrder,
            notifyFinishOrder,
            cardId,
            cardSelected
        )
    }

    /**
     * Membership goes through ItemId.equals.
     */
    private fun containsItem(selectedItems: ArrayList<ItemId>, itemId: ItemId): Boolean {
        return selectedItems.contains(itemId)
    }

    /**
     * True if any selected item matches cardIdRegex, that is any non-empty id other than exactly
     * cash_less, bonus, add_card or add_sber; [cash_less, bonus] gives false, [bonus, 4f2a] true.
     */
    private fun hasSelectedCard(selectedItems: ArrayList<ItemId>): Boolean {
        var result = false
        for (selectedItem in selectedItems) {
            if (cardIdRegex.matches(selectedItem.itemId)) {
                result = true
            }
        }
        return result
    }

    /**
     * Compares the signed-in phone with the request's phone, which for new members is the cleaned
     * form value; the two strings must match exactly.
     */
    private fun isSelfInvite(request: ChangeEmployeeRequest): Boolean = authProvider.getPhoneNumber() == request.phone

    /**
     * Built from the client via ClientInfoProvider.getInstance(), not from the screen. Bonus is
     * only added next to cashless or bank card, so a client with only bonus gets an empty list.
     * Card ids come from cards(), so SberPay cards are left out, and only family-available cards
     * are added.
     */
    private fun selectedPaymentItems(): List<ItemId> {
        return ArrayList<ItemId>().apply {
            val clientInfo = ClientInfoProvider.getInstance().getCurrentClient() ?: return this
            if (clientInfo.isFamilyAccountUseCashless()) {
                add(ItemId("cash_less"))
            }

            if (clientInfo.isFamilyAccountUseBonus() &&
                (clientInfo.isFamilyAccountUseCashless() || clientInfo.isFamilyAccountUseBankCard())
            ) {
                add(ItemId("bonus"))
            }

            if (clientInfo.isFamilyAccountUseBankCard()) {
                val cards = cards()
                if (!cards.isNullOrEmpty()) {
                    for (card in cards) {
                        if (card.isFamilyAvailable()) {
                            add(ItemId(card.getCardId()))
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the provider's cards minus SberPay cards; a null or empty list gives an empty result.
     */
    private fun cards(): List<CardForStorage> {
        val list = paymentProvider.getCards()
        return ArrayList<CardForStorage>().apply {
            if (list == null || list.isEmpty()) {
                return this
            }

            for (card in list) {
                if (!card.isSberPayCard()) {
                    add(card)
                }
            }
        }
    }

    /**
     * Empty without a client; otherwise the bonus value through the payment provider's float
     * format.
     */
    private fun bonusText(): String {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return ""
        return String.format(PaymentProvider.getInstance().getFloatFormat(), clientInfo.getBonusValue())
    }

    /**
     * Null when there is no client or the client may not view the balance. When order editing is
     * allowed the plain price is returned, otherwise it is wrapped in the funds-filling amount
     * title.
     */
    private fun cashlessBalanceText(): String? {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        if (clientInfo.isTaxophoneCanViewBalance()) {
            if (orderProvider.isOrderEditAllowed()) {
                return paymentProvider.formatPrice(clientInfo.getCashlessValue())
            }
            return String.format(
                context.getString(R.string.funds_filling_screen_amount_title),
                paymentProvider.formatPriceWithKey(clientInfo.getCashlessValue())
            )
        } else {
            return null
        }
    }

    /**
     * Up to two lines: the available cashless sum, when the provider has cashless text and the min
     * limit is in use, and a min limit line when cashless-left is in use. The second line always
     * starts with a newline, so alone it makes the text begin with a line break. When order
     * editing is allowed both lines use provider values (card sum, min limit), and the computed
     * texts only decide whether a line appears.
     */
    private fun cashlessLimitsText(): String {
        return ClientInfoProvider.getInstance().getCurrentClient()?.let { clientInfo ->
            StringBuilder().apply {
                val paymentProvider = PaymentProvider.getInstance()
                val cashlessAvailable = paymentProvider.getCashlessText()

                if (!TextUtils.isEmpty(cashlessAvailable) && clientInfo.useCashlessMinLimit()) {
                    append(
                        if (OrderProvider.getInstance().isOrderEditAllowed()) {
                            context.getString(
                                R.string.activity_balance_cashless_available,
                                paymentProvider.formatPrice(paymentProvider.getCardSum())
                            )
                        } else {
                            context.getString(
                                R.string.activity_balance_cashless_available,
                                cashlessAvailable
                            )
                        }
                    )
                }

                if (clientInfo.useCashlessLeft()) {
                    val cashlessLeft =
                        String.format(paymentProvider.getCurrencyFormat(), clientInfo.getCashlessLeft())
                    if (!TextUtils.isEmpty(cashlessLeft)) {
                        append("\n")
                        append(
                            if (OrderProvider.getInstance().isOrderEditAllowed()) {
                                context.getString(
                                    R.string.activity_balance_cashless_min_limit,
                                    PaymentProvider.getInstance().formatPrice(PaymentProvider.getInstance().getCashlessMinLimit())
                                )
                            } else {
                                context.getString(
                                    R.string.activity_balance_cashless_min_limit,
                                    cashlessLeft
                                )
                            }
                        )
                    }
                }
            }.toString()
        } ?: ""
    }

    private fun clientName(): String? {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return null
        return clientInfo.getName()
    }

    /**
     * Its result reaches onFamilyAccountChanged as the success flag. False when there is no
     * client. A profile update carrying this app's id is sent only when the request uses a bank
     * card and the owner id is null, empty or differs from the app id; otherwise true.
     */
    private fun updatePaymentGateOwner(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        val clientInfo = clientInfoProvider.getCurrentClient() ?: return Single.just(false)
        if (request != null && request.isUseBankCard()) {
            val ownerId = clientInfo.getPaymentGateOwnerId()
            if (ownerId == null || ownerId.isEmpty() || clientInfo.getPaymentGateOwnerId() != applicationProvider.getAppId()) {
                return clientInfoProvider.updateClientProfile(
                    clientInfo.getName(),
                    clientInfo.getEmail(),
                    clientInfo.getBirthday(),
                    clientInfo.isUseEmailInforming(),
                    applicationProvider.getAppId(),
                    null,
                    null
                )
            }
        }
        return Single.just(true)
    }

    /**
     * Only card ids matching cardIdRegex update the card's family flag, using the request's
     * cardSelected value; requests without a card id go straight to true.
     */
    private fun updateFamilyCard(request: ChangeFamilyAccountRequest?): Single<Boolean> {
        return if (request?.getCardId() != null) {
            val cardId = request.getCardId()
            if (cardIdRegex.matches(cardId)) {
                paymentProvider.updateCardFamily(request.getCardId(), request.isFamilyAvailable())
            } else {
                Single.just(true)
            }
        } else {
            Single.just(true)
        }
    }

    /**
     * A null request does nothing. The steps run in strict order: card flag, account change,
     * client refetch, gate owner; the first failure skips the rest and goes to
     * onFamilyAccountChangeError. Intermediate results are ignored, so only the gate owner result
     * reaches onFamilyAccountChanged.
     */
    private fun changeFamilyAccount(request: ChangeFamilyAccountRequest?) {
        if (request != null) {
            view.setInteractionLocked(true)
            view.setCommonLoadProgress(true)
            view.dismissSnackbar()

            compositeDisposable.add(
                updateFamilyCard(request)
                    .flatMap {
                        clientInfoProvider.changeFamilyAccount(request)
                    }.flatMap {
                        clientInfoProvider.fetchClientInfos()
                    }.flatMap {
                        updatePaymentGateOwner(request)
                    }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { onFamilyAccountChanged(it) },
                        { onFamilyAccountChangeError(it) }
                    )
            )
        }
    }

    /**
     * A null request does nothing. Inviting one's own phone stops here with a snackbar and sends
     * nothing.
     */
    private fun changeEmployee(request: ChangeEmployeeRequest?) {
        if (request != null) {
            if (isSelfInvite(request)) {
                view.apply {
                    hideKeyboard()
                    showSnackbar(context.getString(R.string.employee_self_invite_error_msg))
                }
                return
            }

            view.apply {
                hideKeyboard()
                setInteractionLocked(true)
                setCommonLoadProgress(true)
                // REQUEST mode marks the send in progress; back in this mode returns to MAIN.
                setDisplayMode(FamilyMode.REQUEST)
            }

            compositeDisposable.add(
                clientInfoProvider.changeEmployee(request)
                    .subscribeOn(Schedulers.io())
                    .flatMap {
                        clientInfoProvider.fetchClientInfos()
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { employees ->
                            view.setPaymentSubtitle(paymentSubtitle())
                            // The action type picks the follow-up: delete reloads the list and
                            // confirms, edit and add show the invite result, and any other request
                            // shows the refetched list directly.
                            if (request.isDeleteAction()) {
                                loadEmployees()
                                view.showSnackbar(context.getString(R.string.family_member_remove_success))
                            } else if (request.isEditAction()) {
                                onEmployeeEdited()
                            } else if (request.isAddAction()) {
                                onEmployeeAdded()
                            } else {
                                onEmployeesLoaded(employees)
                            }
                        },
                        { onEmployeeChangeError(it) }
                    )
            )
        }
    }

    /**
     * Ends the reload subscription, redraws options with the cached cards, and reports both the
     * add-card error and the reload failure.
     */
    private fun onCardsReloadError(throwable: Throwable) {
        cardsDisposable?.dispose()
        showCardAddError(throwable)
        view.showSnackbar(context.getString(R.string.cards_reload_failure_msg))
        loggingProvider.logException(throwable)
    }

    /**
     * A false result changes nothing on screen. On true the options get the provider's full card
     * list, without the SberPay filter that cards() applies in the other redraws.
     */
    private fun onCardsReloaded(success: Boolean) {
        if (success) {
            cardsDisposable?.dispose()
            view.setPaymentOptions(
                createPaymentItemHandler(),
                createFundsFillingHandler(),
                isCashlessUsed(),
                clientName(),
                cashlessLimitsText(),
                cashlessBalanceText(),
                areBankCardsEnabled(),
                isPaymentControlVisible(),
                canAddCard(),
                paymentProvider.getCards(),
                isBonusUsed(),
                bonusText(),
                commissionText()
            )
        }
    }

    /**
     * Unlocks the screen and redraws the options from cached state before showing the error
     * snackbar.
     */
    private fun onFamilyAccountChangeError(throwable: Throwable) {
        view.apply {
            setInteractionLocked(false)
            setCommonLoadProgress(false)
            setPaymentOptions(
                createPaymentItemHandler(),
                createFundsFillingHandler(),
                isCashlessUsed(),
                clientName(),
                cashlessLimitsText(),
                cashlessBalanceText(),
                areBankCardsEnabled(),
                isPaymentControlVisible(),
                canAddCard(),
                cards(),
                isBonusUsed(),
                bonusText(),
                commissionText()
            )
            showSnackbar(context.getString(R.string.family_account_change_error))
        }
        loggingProvider.logException(throwable)
    }

    /**
     * Same redraw as on error; a false result from updatePaymentGateOwner shows the error text
     * instead of the success text.
     */
    private fun onFamilyAccountChanged(success: Boolean) {
        view.apply {
            setInteractionLocked(false)
            setCommonLoadProgress(false)
            setPaymentOptions(
                createPaymentItemHandler(),
                createFundsFillingHandler(),
                isCashlessUsed(),
                clientName(),
                cashlessLimitsText(),
                cashlessBalanceText(),
                areBankCardsEnabled(),
                isPaymentControlVisible(),
                canAddCard(),
                cards(),
                isBonusUsed(),
                bonusText(),
                commissionText()
            )
            showSnackbar(
                context.getString(
                    if (success) R.string.family_account_change_success
                    else R.string.family_account_change_error
                )
            )
        }
    }

    /**
     * Add and edit end alike: unlock and show a positive invite result; the list is not reloaded
     * here.
     */
    private fun onEmployeeAdded() {
        view.apply {
            setInteractionLocked(false)
            setCommonLoadProgress(false)
            showInviteResult(true)
        }
    }

    /**
     * Any failure in the change or the refetch lands here with a negative invite result.
     */
    private fun onEmployeeChangeError(throwable: Throwable) {
        view.apply {
            setInteractionLocked(false)
            setCommonLoadProgress(false)
            showInviteResult(false)
        }
        loggingProvider.logException(throwable)
    }

    private fun onEmployeeEdited() {
        view.apply {
            setInteractionLocked(false)
            setCommonLoadProgress(false)
            showInviteResult(true)
        }
    }

    private fun onEmployeesLoadError(throwable: Throwable) {
        view.apply {
            setCommonLoadProgress(false)
            setInteractionLocked(false)
        }
        loggingProvider.logException(throwable)
        view.showSnackbar(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    /**
     * Always returns the screen to MAIN. Payment options, push switches and the member list are
     * only redrawn for a non-empty list; an empty or null list leaves them as they were.
     */
    private fun onEmployeesLoaded(employees: List<*>?) {
        view.apply {
            setCommonLoadProgress(false)
            setInteractionLocked(false)
            showPaymentsAndForm()
            hideKeyboard()
            setTopBarTitle(context.getString(R.string.nav_item_favorites_family_msg))
            setDisplayMode(FamilyMode.MAIN)
        }

        if (employees != null && employees.isNotEmpty()) {
            view.apply {
                setPaymentOptions(
                    createPaymentItemHandler(),
                    createFundsFillingHandler(),
                    isCashlessUsed(),
                    clientName(),
                    cashlessLimitsText(),
                    cashlessBalanceText(),
                    areBankCardsEnabled(),
                    isPaymentControlVisible(),
                    canAddCard(),
                    cards(),
                    isBonusUsed(),
                    bonusText(),
                    commissionText()
                )
                // The invite button is enabled only while at least one payment item is selected.
                setInviteMemberButtonState(getSelectedItems().isNotEmpty())
                setOrderCreatePushChecked(createOrderNotificationHandler(), notifyCreateOrder())
                setOrderFinishPushChecked(finishOrderNotificationHandler(), notifyFinishOrder())
                val clientInfo = clientInfoProvider.getCurrentClient()
                setFamilyMembers(
                    clientInfo?.getEmployees(),
                    createEditEmployeeHandler(),
                    createDeleteEmployeeHandler()
                )
            }
        }
    }

    /**
     * Re-enables add-card last, after the redraw and the log.
     */
    private fun showCardAddError(throwable: Throwable) {
        view.apply {
            setPaymentOptions(
                createPaymentItemHandler(),
                createFundsFillingHandler(),
                isCashlessUsed(),
                clientName(),
                cashlessLimitsText(),
                cashlessBalanceText(),
                areBankCardsEnabled(),
                isPaymentControlVisible(),
                canAddCard(),
                cards(),
                isBonusUsed(),
                bonusText(),
                commissionText()
            )
            showSnackbar(context.getString(R.string.activity_add_card_error))
        }
        loggingProvider.logException(throwable)
        view.setAddCardEnabled(true)
    }

    /**
     * Cached cards are cleared before the reload starts. The disposable is stored in both holders:
     * cardsDisposable for the reload callbacks and the composite for dispose().
     */
    private fun reloadCards() {
        view.showUpdatingCards()
        paymentProvider.clearCardList()
        val observable = paymentProvider.reloadCards()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        val disposable = observable.subscribe(
            { onCardsReloaded(it) },
            { onCardsReloadError(it) }
        )
        cardsDisposable = disposable
        if (disposable != null) {
            compositeDisposable.add(disposable)
        }
    }

    /**
     * The switch value is ignored; the request is rebuilt from the screen, so both switch states
     * are sent together, with no card id. finishOrderNotificationHandler does the same.
     */
    private fun createOrderNotificationHandler(): (Boolean) -> Unit {
        return { _: Boolean ->
            changeFamilyAccount(buildFamilyAccountRequest(null))
        }
    }

    private fun finishOrderNotificationHandler(): (Boolean) -> Unit {
        return { _: Boolean ->
            changeFamilyAccount(buildFamilyAccountRequest(null))
        }
    }

    /**
     * Opens the form with showInviteForm(false), where editing passes true, and switches to INVITE
     * mode.
     */
    private fun createInviteClickHandler(): () -> Unit {
        return {
            view.apply {
                showInviteForm(false)
                setTopBarTitle(context.getString(R.string.family_members_invite_title))
                setSendInviteButtonText(context.getString(R.string.family_members_invite_btn))
                setDisplayMode(FamilyMode.INVITE)
            }
        }
    }

    /**
     * Employees are reloaded in the callback passed to launchNew.
     */
    private fun createFundsFillingHandler(): () -> Unit {
        return {
            FundsFillingActivity.launchNew(context) {
                loadEmployees()
            }
        }
    }

    /**
     * INVITE builds a create request and EDIT an edit request for the form's member id; any other
     * mode does nothing. A null request in either mode shows the creation error snackbar.
     */
    private fun createSendInviteHandler(): () -> Unit {
        return handler@{
            if (view.getDisplayMode() == FamilyMode.INVITE) {
                val inviteRequest = buildCreateEmployeeRequest()
                if (inviteRequest != null) {
                    changeEmployee(inviteRequest)
                    return@handler
                }
            } else {
                if (view.getDisplayMode() != FamilyMode.EDIT) {
                    return@handler
                }
                val currentEditMember = view.getFamilyMember()
                val editRequest = buildEditEmployeeRequest(currentEditMember.id)
                if (editRequest != null) {
                    changeEmployee(editRequest)
                    return@handler
                }
            }

            view.showSnackbar(
                context.getString(R.string.family_members_creation_error)
            )
        }
    }

    /**
     * In INVITE, send is allowed once a name and a valid phone are present. In EDIT with no
     * baseline it is always allowed; otherwise it also needs a change against editedMember. Other
     * modes leave the button alone.
     */
    private fun createMemberChangeHandler(): (FamilyMember) -> Unit {
        return handler@{ member: FamilyMember ->
            val nameFilled = hasName(member)
            val phoneValid = hasValidPhone(member)
            if (view.getDisplayMode() == FamilyMode.INVITE) {
                view.setInviteMemberSendState(nameFilled && phoneValid)
            } else {
                if (view.getDisplayMode() != FamilyMode.EDIT) {
                    return@handler
                }
                if (editedMember == null) {
                    view.setInviteMemberSendState(true)
                    return@handler
                }
                view.setInviteMemberSendState(nameFilled && phoneValid && isMemberChanged(member))
            }
        }
    }

    /**
     * Unknown ids do nothing. String.replace removes every occurrence of the prefix: with prefix
     * +7, +79001234567 becomes 9001234567. Two equal FamilyMember objects are built so the form
     * copy and the baseline are separate instances.
     */
    private fun createEditEmployeeHandler(): (Int) -> Unit {
        return { empId: Int ->
            findEmployee(empId)?.let { employee ->
                val employeeName = employee.getName()
                val employeePhone = if (employee.getPhone() != null) {
                    authProvider.getPhonePrefix().let {
                        employee.getPhone().replace(it, "")
                    }
                } else {
                    null
                }
                val employeeId = employee.getId()

                editedMember = FamilyMember(employeeName, employeePhone, employeeId)

                view.apply {
                    setFamilyMember(FamilyMember(employeeName, employeePhone, employeeId))
                    showInviteForm(true)
                    setSendInviteButtonText(context.getString(R.string.special_transport_set_new_time_btn))
                    setTopBarTitle(context.getString(R.string.family_members_edit_title))
                    setDisplayMode(FamilyMode.EDIT)
                }
            }
        }
    }

    /**
     * The request is built before the dialog; removal needs a DialogsActivity context and a yes
     * from the user. A null request, from a non-positive id or no client, shows a snackbar
     * instead.
     */
    private fun createDeleteEmployeeHandler(): (Int) -> Unit {
        return { empId: Int ->
            val deleteRequest = buildDeleteEmployeeRequest(empId)
            if (context is DialogsActivity) {
                MessageDialog.DialogBuilder(context)
                    .setTitle(R.string.dialog_alert_title)
                    .setMessage(removeMemberMessage(findEmployee(empId)?.getName() ?: ""))
                    .setButton4(R.string.app_yes) {
                        if (deleteRequest != null) {
                            changeEmployee(deleteRequest)
                        } else {
                            view.showSnackbar(context.getString(R.string.dialog_about_unable_to_cancel_order_title))
                        }
                    }
                    .setButton1(R.string.app_no, null)
                    .setCancelable(false)
                    .show(MessageDialog.DialogBuilder.generateUniqueTag())
            }
        }
    }

    /**
     * add_card and add_sber set the gpay flag to false and true and start addCard. Any other item
     * is applied 100 ms later on the main looper: options are redrawn, the invite button follows
     * the selection, and the account change is sent, with the item as card id only when it matches
     * cardIdRegex. The selection is read when the delayed block runs, not at the tap.
     */
    private fun createPaymentItemHandler(): (ItemId) -> Unit {
        return { fund: ItemId ->
            when (fund.itemId) {
                "add_card" -> {
                    paymentProvider.setGpayFlag(false)
                    addCard()
                }
                "add_sber" -> {
                    paymentProvider.setGpayFlag(true)
                    addCard()
                }
                else -> {
                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            view.setPaymentOptions(
                                createPaymentItemHandler(),
                                createFundsFillingHandler(),
                                isCashlessUsed(),
                                clientName(),
                                cashlessLimitsText(),
                                cashlessBalanceText(),
                                areBankCardsEnabled(),
                                isPaymentControlVisible(),
                                canAddCard(),
                                cards(),
                                isBonusUsed(),
                                bonusText(),
                                commissionText()
                            )
                            view.setInviteMemberButtonState(!view.getSelectedItems().isEmpty())
                            changeFamilyAccount(
                                buildFamilyAccountRequest(if (cardIdRegex.matches(fund.itemId)) fund.itemId else null)
                            )
                        },
                        delayMillis
                    )
                }
            }
        }
    }
}
