/*
 * Drives the add-funds screen. It reads and cleans the amount typed in the edit text, and it
 * builds the payment form from payment-manager flags and the current client. It then starts either
 * a gate payment or a Google Pay refill and follows the transaction until it succeeds, fails or
 * needs confirmation. The amount field is written by the text watcher and read when a payment
 * starts. Every Rx subscription goes into one CompositeDisposable, which onDetach disposes.
 * Injection runs in the constructor, and a view must be attached before onViewCreated, onStart or
 * any callback that touches the view runs.
 */
package com.zenrenix.taxophone.ui.funds_filling

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.client.ClientInfoRepository
import app.dialog.CardAgreementDialog
import app.funds.filling.FundsFillingViewContract
import app.funds.filling.PaymentItem
import app.log.AppLogger
import app.order.OrderController as OrderManager2
import app.util3.NumberUtils
import app.util3.SystemUtils
import app.util3.UrlLauncher
import analytics.AnalyticsTracker
import appstate.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.payment_provider.models.BaseTransaction
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.provider.payment_provider.models.CashlessTransaction
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.provider.payment_provider.models.DeviceInfo
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions
import com.zenrenix.taxophone.view.activities.PaymentAuthActivity
import gpay.GooglePayAvailabilityChecker
import payment.PaymentSettings
import javax.inject.Inject
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The constructor context also acts as the host activity: dialogs, the confirmation screen and the
 * success path use it as an AppCompatActivity.
 */
class FundsFillingPresenter(
    private val context: Context
) : FundsFillingView {

    /**
     * Kept in a field so afterTextChanged can detach and reattach this same watcher around its own
     * setText.
     */
    private lateinit var watcher: TextWatcher

    /**
     * Last amount parsed from the input, with "." as the separator; 0.0 when the text is empty or
     * does not parse.
     */
    private var amount = 0.0
    /**
     * Read only on success: null is handled the same as UNCREATED_ORDER.
     */
    private var state: FundsFillingView.FundsFillingType? = null
    private var listener: FundsFillingView.FundsFillingListener? = null
    private var token: String? = null
    private lateinit var view: FundsFillingViewContract
    /**
     * Passed unchanged to createGpayRefill by startGpayPayment.
     */
    private var gpayCardInfo: PaymentOptions.GpayCardInfo? = null
    /**
     * Polling subscription from trackTransaction; handleTransactionFailure disposes and clears it,
     * and the success path disposes it.
     */
    private var transactionSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Card-status subscription from loadPaymentOptions; disposed on the first true result, on
     * error and in onDetach.
     */
    private var balanceSubscription: io.reactivex.disposables.Disposable? = null
    /**
     * Set after a successful transaction; from then on the action button calls listener.onFinish
     * instead of paying again.
     */
    private var orderCompleted = false

    @Inject
    lateinit var orderProvider: OrderManager2

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var clientInfoProvider: ClientInfoRepository

    @Inject
    lateinit var loggingProvider: AppLogger

    /**
     * Stops handleConfirmation from opening the confirmation screen twice for one payment; both
     * payment starts reset it.
     */
    private var confirmationOpened = false

    /**
     * In RxJava, a CompositeDisposable that has been disposed also disposes anything added to it
     * later, so work started after onDetach ends at once.
     */
    private val disposables = CompositeDisposable()
    /**
     * Strips zeros only when another digit follows: "007" becomes "7", "000" becomes "0", and
     * "0.5" is left as it is.
     */
    private val leadingZerosRegex by lazy { Regex("^0+(?=\\d)") }
    /**
     * Digits, optionally followed by one separator and more digits: "12.5" matches, but "12." does
     * not, so the button stays off until a decimal digit is typed.
     */
    private val amountFormatRegex by lazy { Regex("^\\d+([.,]\\d+)?$") }
    private val amountRegex by lazy { Regex("^(\\d+)$") }
    /**
     * Lazy, so it is parsed the first time the watcher runs; 0 means there is no upper limit.
     */
    private val maxAmount by lazy { parseMaxAmount() }
    private val separatorRegex by lazy { Regex("[.,]") }
    /**
     * Matches any non-empty id without line breaks, so an empty selection never starts a payment.
     */
    private val cardsFilter by lazy { Regex(".+") }
    /**
     * Used both to build the key listener and as the target separator when the watcher normalizes
     * the text.
     */
    private val decimalSeparator = NumberUtils.getDecimalSeparator()

    /**
     * Delay before the payment form is redrawn for an item the type listener does not recognise.
     */
    private val refreshDelayMs: Long = 100

    init {
        // Fills the @Inject fields before anything else can use them.
        inject()
    }

    fun inject() {
        TaxophoneApplication.getApplication()
            .injector
            .apiService
            .inject(this)
    }

    override fun attachViewObject(obj: Any?) {
        // Unchecked cast. view is lateinit, so any call that touches it throws until this or
        // attachView has run.
        attachView(obj as FundsFillingViewContract)
    }

    override fun setState(state: FundsFillingView.FundsFillingType?) {
        this.state = state
    }

    override fun onStart() {
        loadPaymentOptions()
    }

    /**
     * balanceSubscription is also held in disposables but is disposed here on its own as well. The
     * keyboard is hidden last, which needs an attached view.
     */
    override fun onDetach() {
        if (!disposables.isDisposed) disposables.dispose()
        balanceSubscription?.let {
            if (!it.isDisposed) it.dispose()
        }
        view.hideKeyboard()
    }

    override fun setListener(listener: FundsFillingView.FundsFillingListener) {
        this.listener = listener
    }

    override fun onRefresh() {
        // The progress indicator stays on until handleCardsLoaded or handleClientInfoError turns
        // it off.
        view.setUserInfoProgressVisible(true)
        loadClientInfo()
    }

    fun attachView(view: FundsFillingViewContract) {
        this.view = view
    }

    /**
     * The button starts disabled; only the amount watcher turns it on once the text is a valid,
     * positive, in-range amount.
     */
    override fun onViewCreated() {
        setupAmountInput()
        view.setActionButtonText(context.getString(R.string.add_funds_bnt_title))
        view.setActionButtonClickListener(createPayClickListener())
        view.setActionButtonEnabled(false)
    }

    override fun showPaymentCancelled() {
        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    override fun showPaymentToken(token: String) {
        // The token is kept, but a refill starts only if it is non-empty, using whatever amount
        // was last typed.
        this.token = token
        if (token.isNullOrEmpty().not()) {
            startGpayPayment(token, amount)
        }
    }

    override fun setGpayCardInfo(info: PaymentOptions.GpayCardInfo?) {
        this.gpayCardInfo = info
    }

    override fun getAnalytics(): AnalyticsTracker = analyticsProvider

    override fun getLogger(): AppLogger = loggingProvider

    override fun getPaymentManager(): PaymentManager = paymentProvider

    override fun hideProgress() = view.setWaitViewsVisible(false)

    override fun showLoading() = view.setUserInfoProgressVisible(true)

    override fun hideKeyboard() = view.hideKeyboard()

    override fun showCardsSelection() {
        // Always offers cash; the card, replenish, Google Pay and faster-payments options come
        // from the checks below.
        view.showPaymentForm(
            paymentTypeListener = createPaymentTypeListener(),
            canCashPaymentEnabled = true,
            cardPaymentEnabled = isCardPaymentEnabled(),
            cardReplenishAvailable = isReplenishAvailable(),
            cardCanReplenish = canReplenish(),
            gpayAvailable = canUseGooglePay(),
            sbpAvailable = canUseSbp(),
            paymentItems = getPaymentItems(),
            commission = getCommissionText(),
            onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
        )
    }

    private fun loadClientInfo() {
        // Client info stays hidden until the list arrives. The success and error callbacks restore
        // the views in different ways.
        view.setClientInfoVisible(false)
        clientInfoProvider.fetchClientInfos()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleCardsLoaded(it as List<*>?) },
                { handleClientInfoError(it as Throwable) }
            )
            .run { disposables.add(this) }
    }

    private fun loadPaymentOptions() {
        // The updating placeholder goes in before the request starts. Only a true status
        // afterwards replaces it with the card list (see handleReloadResult).
        view.addCardsUpdatingItem()
        paymentProvider.startPaymentRequest()
        balanceSubscription = paymentProvider.getCardStatusSubject()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleReloadResult(it as Boolean) },
                { handleReloadError(it as Throwable) }
            )
        balanceSubscription?.let { disposables.add(it) }
    }

    private fun handleClientInfoError(error: Throwable) {
        view.setUserInfoProgressVisible(false)
        view.setClientInfoVisible(false)
        // Card and cash options are all switched off and no items are passed, but Google Pay and
        // faster payments are still worked out from the flags.
        view.showPaymentForm(
            paymentTypeListener = createPaymentTypeListener(),
            canCashPaymentEnabled = false,
            cardPaymentEnabled = false,
            cardReplenishAvailable = false,
            cardCanReplenish = false,
            gpayAvailable = canUseGooglePay(),
            sbpAvailable = canUseSbp(),
            paymentItems = null,
            commission = null,
            onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
        )
        loggingProvider.logException(error)
        listener?.showMessage(R.string.dialog_about_unable_to_cancel_order_title)
    }

    private fun handleCardsLoaded(cards: List<*>?) {
        view.setClientInfoVisible(true)
        view.setUserInfoProgressVisible(false)
        // With a null or empty list only the visibility changes above take effect; the balance and
        // form stay as they were.
        if (cards.isNullOrEmpty().not()) {
            clientInfoProvider.getCurrentClient()?.let {
                view.setClientInfo(it)
            }
            // getBalanceText may return null when the client may not see the balance.
            view.setAmount(getBalanceText())
            view.showPaymentForm(
                paymentTypeListener = createPaymentTypeListener(),
                canCashPaymentEnabled = true,
                cardPaymentEnabled = isCardPaymentEnabled(),
                cardReplenishAvailable = isReplenishAvailable(),
                cardCanReplenish = canReplenish(),
                gpayAvailable = canUseGooglePay(),
                sbpAvailable = canUseSbp(),
                paymentItems = getPaymentItems(),
                commission = getCommissionText(),
                onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
            )
        }
    }

    private fun handleCardsError(error: Throwable) {
        // Resets the selection to an empty id, which cardsFilter rejects, so pressing pay does
        // nothing until the user picks an item.
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentForm(
            paymentTypeListener = createPaymentTypeListener(),
            canCashPaymentEnabled = true,
            cardPaymentEnabled = isCardPaymentEnabled(),
            cardReplenishAvailable = isReplenishAvailable(),
            cardCanReplenish = canReplenish(),
            gpayAvailable = canUseGooglePay(),
            sbpAvailable = canUseSbp(),
            paymentItems = getPaymentItems(),
            commission = getCommissionText(),
            onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
        )
        listener?.showMessage(R.string.activity_add_card_error)
        loggingProvider.logException(error)
        // Unlocks the list and the add-card option that checkCardGate disabled.
        view.setListElementClickable(true)
        view.updateAddCardOption(true)
    }

    /**
     * A card limit of 0 means unlimited. With limit 3, two cards gives true and three cards gives
     * false.
     */
    private fun canReplenish() =
        isReplenishAvailable() &&
            (
                paymentProvider.getCardLimit() == 0 ||
                    paymentProvider.getCardCount() < paymentProvider.getCardLimit()
                )

    private fun isReplenishAvailable() =
        paymentProvider.isGpayEnabled() && !paymentProvider.isCashDenied()

    private fun isCardPaymentEnabled() = paymentProvider.canChangePaymentType()

    /**
     * canUseSbpByClient also requires isGpayEnabled and not isCashDenied. Because of
     * short-circuiting, the availability checker runs only when every other condition holds.
     */
    private fun canUseGooglePay() =
        paymentProvider.isCardAllowed() &&
            !isFamilyAccountForSimpleUser() &&
            !paymentProvider.isCashAllowed() &&
            canUseSbpByClient() &&
            GooglePayAvailabilityChecker().isAvailable(context)

    private fun canUseSbp() =
        paymentProvider.isGpayEnabled() &&
            !isFamilyAccountForSimpleUser() &&
            !paymentProvider.isSbpConfirmationRequired() &&
            canUseSbpByClient()

    private fun isFamilyAccountForSimpleUser(): Boolean {
        val client = clientInfoProvider.getCurrentClient()
        // With no current client the account is treated as not a family account.
        return client?.isFamilyAccountForSimpleUser ?: false
    }

    /**
     * With no client only the two payment flags decide. With a client, it must also be a family
     * super user, a personal account or an entity.
     */
    private fun canUseSbpByClient(): Boolean {
        val client = clientInfoProvider.getCurrentClient()
        return if (client == null) {
            paymentProvider.isGpayEnabled() && !paymentProvider.isCashDenied()
        } else {
            paymentProvider.isGpayEnabled() && !paymentProvider.isCashDenied() &&
                (
                    client.isFamilyAccountForSuperUser ||
                        client.isPersonalAccount ||
                        client.isEntityClientType
                    )
        }
    }

    private fun setupAmountInput() {
        val input = view.getCurrentValueEditText()
        // In left-to-right layouts the locale separator can be typed. Otherwise only a comma can,
        // and the watcher then rewrites it to the locale separator.
        val keyListener = DigitsKeyListener.getInstance(
            if (SystemUtils.isLayoutLtr())
                "0123456789$decimalSeparator" else "0123456789,"
        )
        input.keyListener = keyListener
        watcher = createAmountWatcher(input)
        input.addTextChangedListener(watcher)
    }

    /**
     * Each of the three add ids sets a different pair of flags before the card gate request:
     * add_sbp sets the bank-card flag only, add_sber sets the Google Pay flag only, and add_card
     * clears both. Any other id redraws the form after the delay, using a new listener from this
     * same method.
     */
    private fun createPaymentTypeListener(): (PaymentItem) -> Unit = { paymentItem ->
        when (paymentItem.selectedId) {
            "add_sbp" -> {
                paymentProvider.setGpayFlag(false)
                paymentProvider.setBankCardAllowed(true)
                checkCardGate()
            }

            "add_sber" -> {
                paymentProvider.setBankCardAllowed(false)
                paymentProvider.setGpayFlag(true)
                checkCardGate()
            }

            "add_card" -> {
                paymentProvider.setBankCardAllowed(false)
                paymentProvider.setGpayFlag(false)
                checkCardGate()
            }

            else -> {
                // The callback is posted to the main looper and is not part of disposables.
                Handler(Looper.getMainLooper()).postDelayed({
                    view.showPaymentForm(
                        paymentTypeListener = createPaymentTypeListener(),
                        canCashPaymentEnabled = true,
                        cardPaymentEnabled = isCardPaymentEnabled(),
                        cardReplenishAvailable = isReplenishAvailable(),
                        cardCanReplenish = canReplenish(),
                        gpayAvailable = canUseGooglePay(),
                        sbpAvailable = canUseSbp(),
                        paymentItems = getPaymentItems(),
                        commission = getCommissionText(),
                        onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
                    )
                }, refreshDelayMs)
            }
        }
    }

    /**
     * Given to the retry dialog, so dismissing it retries with the current selection and amount.
     */
    private fun createDismissAction(): () -> Unit = {
        onPayClick()
    }

    /**
     * The checks run in order: a completed order finishes the screen, google_pay hands over to the
     * listener, and any other non-empty id is used as the token for a gate payment.
     */
    private fun onPayClick() {
        if (orderCompleted) {
            listener?.onFinish()
        } else if (view.getSelectedPaymentItem().selectedId == "google_pay") {
            listener?.onStateChanged()
        } else {
            // Any other selected item is paid through the payment gate
            val selectedId = view.getSelectedPaymentItem().selectedId
            if (cardsFilter.matches(selectedId)) {
                startPayment(selectedId, amount)
            }
        }
    }

    private fun createPayClickListener(): (View) -> Unit = { onPayClick() }

    private fun createAmountWatcher(input: EditText): TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        // Example with "." as the separator: "05,25" becomes "05.25" and then "5.25". Because it
        // differs from the typed text, the field is rewritten and the amount becomes 5.25.
        override fun afterTextChanged(s: Editable?) {
            val original = s?.toString().orEmpty()
            // Unifies the decimal separator and drops leading zeros
            val text = leadingZerosRegex.replace(separatorRegex.replace(original, decimalSeparator), "")
            if (text != original) {
                // Without removing the watcher first, setText would call afterTextChanged again
                // from inside itself; the cursor is then moved to the end of the new text.
                input.removeTextChangedListener(watcher)
                input.setText(text)
                input.setSelection(text.length)
                input.addTextChangedListener(watcher)
            }
            // Text that does not parse, including empty text, leaves the amount at 0.0, which
            // keeps the button disabled.
            amount = text.replace(decimalSeparator, ".").toDoubleOrNull() ?: 0.0
            // Example: with a maximum of 15000, 15000 enables the button but 15000.5 does not;
            // with a maximum of 0 only format and positivity count.
            view.setActionButtonEnabled(
                amountFormatRegex.matches(text) && amount > 0 && (maxAmount == 0 || amount <= maxAmount)
            )
        }
    }

    /**
     * Unchecked cast of whatever getCards returns; the elements are not checked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getPaymentItems() = paymentProvider.getCards() as List<CardForStorage>?

    private fun getCommissionText() = PaymentSettings.getCommissionText()

    private fun getBalanceText(): String? {
        val client = clientInfoProvider.getCurrentClient()
        // Returns null when there is no client or the client may not view the balance.
        if (client == null || client.isTaxophoneCanViewBalance.not()) {
            return null // Client is not allowed to view the balance
        }
        // The price formatter depends on whether the order may be edited.
        return if (orderProvider.isOrderEditAllowed()) {
            paymentProvider.formatPrice(client.cashlessValue)
        } else {
            paymentProvider.formatPriceWithKey(client.cashlessValue)
        }
    }

    private fun trackTransaction(transaction: CashlessTransaction) {
        // Polls by paymentId. Results go to handleTransactionStatus, which, unlike
        // handleTransactionUpdate, does not start a new poll for in-between statuses.
        transactionSubscription = paymentProvider.getDelayedCashlessTransaction(
            transaction.paymentId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleTransactionStatus(it as BaseTransaction) },
                { handleTransactionFailure(it as Throwable) }
            )
        transactionSubscription?.let { disposables.add(it) }
    }

    private fun startPayment(token: String, amount: Double) {
        // Locks the amount, list and button until a result callback unlocks them.
        view.setWaitViewsVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        val deviceId = paymentProvider.getUserAgent(context)
        // The DeviceInfo value itself is ignored; that call only has to succeed before the
        // transaction is created with the selected item id as the token.
        paymentProvider.getDeviceInfoState(deviceId)
            .flatMap { _: DeviceInfo -> paymentProvider.createCashlessTransaction(token, amount) as Single<BaseTransaction> }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleTransactionUpdate(it) },
                { handleTransactionFailure(it) }
            )
            .run { disposables.add(this) }
    }

    private fun startGpayPayment(token: String, amount: Double) {
        view.setWaitViewsVisible(true)
        view.setActionButtonEnabled(false)
        view.setEditTextEnabled(false)
        view.setListElementClickable(false)
        confirmationOpened = false
        // Same UI lock as startPayment, but it goes straight to the refill call with the stored
        // Google Pay card info.
        paymentProvider.createGpayRefill(gpayCardInfo, token, amount)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleTransactionUpdate(it as BaseTransaction) },
                { handleTransactionFailure(it as Throwable) }
            )
            .run { disposables.add(this) }
    }

    override fun onReplenishEnter() {
        analyticsProvider.logEventWithBundle("on_replenish_enter", Bundle())
    }

    private fun checkCardGate() {
        // The list and add-card option stay disabled until handleCardError, the agreement dialog's
        // callbacks or a later redraw turns them back on.
        view.setListElementClickable(false)
        view.updateAddCardOption(false)
        // Requests a gate card using a CardForGate with every field empty.
        paymentProvider.createCommonCardFlow(CardForGate("", "", "", ""))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { handleCardReceived(it) },
                { handleCardError(it) },
            )
            .run { disposables.add(this) }
    }

    private fun handleCardReceived(card: CommonCard) {
        when (card) {
            is CardForGate -> {
                // The branch taken depends on two checks: whether an agreement is required and
                // whether needToOpenSBOL is true. If an agreement is required and needToOpenSBOL
                // is false, the agreement dialog opens with the card's path. In every other case,
                // a non-empty authorization path is opened and the card-sum flag is set. Without
                // such a path, the card goes to onCardChosen.
                if (!(paymentProvider.isPaymentAgreementRequired() && !card.needToOpenSBOL())) {
                    if (card.needToOpenSBOL()) {
                        card.authorizationPath?.let {
                            if (it.isNotEmpty()) {
                                UrlLauncher.openResolvableIntent(
                                    context,
                                    it,
                                    loggingProvider
                                )
                                paymentProvider.setCardSumFlag(true)
                                return
                            }
                        }
                    }
                    listener?.onCardChosen(card)
                } else {
                    showErrorDialog(card.authorizationPath)
                }
            }
            is CardForStorage -> {
                // A stored card leads to the agreement dialog only when an agreement is required;
                // otherwise nothing more happens.
                if (!paymentProvider.isPaymentAgreementRequired()) return
                showErrorDialog(null)
            }
        }
    }

    private fun handleCardError(error: Throwable) {
        if (paymentProvider.isPaymentAgreementRequired()) {
            showErrorDialog(null)
        } else {
            // Without an agreement requirement, the listener is asked to add a card with an empty
            // id.
            listener?.onAddCardRequested("")
        }
        // Logged through the AppLogger singleton, not the injected logger.
        AppLogger.getInstance().logException(error)
    }

    private fun showErrorDialog(agreementId: String?) {
        // A dialog is shown only when the context is an AppCompatActivity. It cannot be cancelled,
        // so only its own callbacks close it.
        if (context is AppCompatActivity) {
            val agreementDialog = CardAgreementDialog()
            agreementDialog.setAgreementId(agreementId)
            agreementDialog.isCancelable = false
            agreementDialog.setListener(createDialogListener())
            agreementDialog.show(context.supportFragmentManager, null)
        }
    }

    private fun createDialogListener() = object : CardAgreementDialog.Listener {
        // Cancel and dismiss both unlock the list and add-card option that checkCardGate locked.
        override fun onCancel() {
            view.setListElementClickable(true)
            view.updateAddCardOption(true)
        }

        override fun onAgreed(cardId: String?) {
            listener?.onAddCardRequested(cardId)
        }

        override fun onError(messageResId: Int) {
            listener?.showMessage(messageResId)
        }

        override fun onDismiss() {
            view.setListElementClickable(true)
            view.updateAddCardOption(true)
        }
    }

    /**
     * Result handler for polling: statuses not listed are ignored, so polling ends without another
     * request.
     */
    private fun handleTransactionStatus(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> handleTransactionSuccess(transaction as CashlessTransaction)
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> handleTransactionFailure(null)
            BaseTransaction.Status.WAITING_CONFIRM -> handleConfirmation(transaction as CashlessTransaction)
            else -> Unit
        }
    }

    /**
     * Result handler for the first response: statuses not listed lead to polling through
     * trackTransaction.
     */
    private fun handleTransactionUpdate(transaction: BaseTransaction) {
        when (transaction.status) {
            BaseTransaction.Status.SUCCESS -> handleTransactionSuccess(transaction as CashlessTransaction)
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> handleTransactionFailure(null)
            BaseTransaction.Status.WAITING_CONFIRM -> handleConfirmation(transaction as CashlessTransaction)
            else -> trackTransaction(transaction as CashlessTransaction)
        }
    }

    private fun handleTransactionFailure(throwable: Throwable?) {
        // Ends any poll and unlocks the UI. Status failures pass null, so only Rx errors are
        // logged.
        transactionSubscription?.dispose()
        transactionSubscription = null
        view.setWaitViewsVisible(false)
        view.setActionButtonEnabled(true)
        view.setEditTextEnabled(true)
        view.setListElementClickable(true)
        view.showRetryDialog(createDismissAction())
        throwable?.let(loggingProvider::logException)
    }

    private fun handleTransactionSuccess(transaction: CashlessTransaction) {
        // The status is checked again here; a failure status here goes through the normal failure
        // path.
        when (transaction.status) {
            BaseTransaction.Status.FAILED,
            BaseTransaction.Status.CANCELLED,
            BaseTransaction.Status.UNKNOWN -> {
                transactionSubscription?.dispose()
                handleTransactionFailure(null)
            }
            BaseTransaction.Status.SUCCESS -> {
                val activity = (context as AppCompatActivity)
                // Finishes any child activity this activity started for a result with this request
                // code.
                activity.finishActivity(351)
                // From here on, pressing the action button calls onFinish instead of paying again.
                orderCompleted = true
                transactionSubscription?.dispose()
                view.setWaitViewsVisible(false)
                view.showTransferConfirmed()
                view.hideInputViews()
                view.setActionButtonEnabled(true)
                view.setEditTextEnabled(true)
                view.setListElementClickable(true)
                // Only with no state or an uncreated order does the button stay, relabelled.
                // Pressing it then reaches the orderCompleted check in onPayClick.
                if (state == null || state == FundsFillingView.FundsFillingType.UNCREATED_ORDER) {
                    view.setActionButtonVisible(true)
                    view.setActionButtonText(context.getString(R.string.transfer_confirmed_bnt_text))
                } else {
                    view.setActionButtonVisible(false)
                }
                notifyReplenishSuccess()
            }
            else -> Unit
        }
    }

    private fun handleConfirmation(transaction: CashlessTransaction) {
        // Does nothing for an empty or null path, for a context that is not an AppCompatActivity,
        // or when the screen was already opened for this payment.
        if (transaction.confirmationPath?.isNotEmpty() == true) {
            if (context is AppCompatActivity && !confirmationOpened) {
                confirmationOpened = true
                // The path is stored as the invoice id on the PaymentManager singleton before the
                // auth activity starts.
                PaymentManager.getInstance().setInvoiceId(transaction.confirmationPath)
                PaymentAuthActivity.startForAuthResult(context)
            }
        }
    }

    private fun showCards(cards: List<CardForStorage>?) {
        // Clears the selection, redraws with the given cards and unlocks the list. It also shows
        // the card-added message and logs card-add analytics each time it runs.
        view.setSelectedPaymentItem(PaymentItem(""))
        view.showPaymentForm(
            paymentTypeListener = createPaymentTypeListener(),
            canCashPaymentEnabled = true,
            cardPaymentEnabled = isCardPaymentEnabled(),
            cardReplenishAvailable = isReplenishAvailable(),
            cardCanReplenish = canReplenish(),
            gpayAvailable = canUseGooglePay(),
            sbpAvailable = canUseSbp(),
            paymentItems = cards,
            commission = getCommissionText(),
            onDismiss = { listener?.showMessage(R.string.activity_add_card_limit) }
        )
        view.setListElementClickable(true)
        view.updateAddCardOption(true)
        listener?.showMessage(R.string.activity_add_card_success)
        notifyCardAdded()
    }

    private fun parseMaxAmount(): Int {
        // getFloatFormat must return non-null because of the !! operator.
        val maxAmountText = paymentProvider.getFloatFormat()!!
        if (maxAmountText.isNotEmpty()) {
            // Examples: "15000" gives 15000; "150.5" or "" gives 0. A digit string too large for
            // Int makes toInt throw, and the exception is logged before 0 is returned.
            val groupValues = amountRegex.find(maxAmountText)?.groupValues
            if (amountRegex.matches(maxAmountText)) {
                try {
                    val value = groupValues?.get(1)
                    if (value != null) {
                        return value.toInt()
                    }
                } catch (e: Throwable) {
                    loggingProvider.logException(e)
                }
            }
        }
        return 0
    }

    private fun handleReloadError(error: Throwable) {
        // Ends the status stream, then shows the form in its card-error state with an extra
        // reload-failure message.
        balanceSubscription?.dispose()
        handleCardsError(error)
        listener?.showMessage(R.string.cards_reload_failure_msg)
        loggingProvider.logException(error)
    }

    private fun handleReloadResult(result: Boolean) {
        // A false status is ignored and the subscription stays open for the next value.
        if (result) {
            balanceSubscription?.dispose()
            // Redraws the form with the current cards and scrolls the card list to its end.
            showCards(getPaymentItems())
            view.scrollCardsToBottom()
        }
    }

    private fun notifyCardAdded() {
        // Logs the card-add event and a balance check to analytics.
        analyticsProvider.logEventWithBundle("on_card_add", Bundle())
        analyticsProvider.logBalanceCheck()
    }

    private fun notifyReplenishSuccess() {
        analyticsProvider.logEventWithBundle("on_replenish_success", Bundle())
    }
}
