/*
 * Drives the add-card screen: it asks PaymentManager whether cards are added through an in-app
 * form or a web page, configures the AddCardContract view to match, and runs the card requests on
 * the io scheduler with results delivered on the main thread. In app mode, typed fields collect in
 * cardParams and are sent as a CardForGate; the reply either finishes the flow, opens a web
 * authorization page or asks the listener for a confirmation code, which getCardAuthListener then
 * sends with the same gate. The view is lateinit, so attachView or setView must run before
 * setupPaymentTypeView, initTopBar or any callback. Every subscription goes into one
 * CompositeDisposable that onDestroy disposes.
 */
package com.zenrenix.taxophone.ui.add_card

import android.content.Context
import android.os.Bundle
import analytics.AnalyticsTracker
import app.analytics2.AnalyticsScreens
import app.dialog.CardAuthDialog
import app.log.AppLogger
import app.ui.addcard.AddCardContract
import appstate.PaymentManager
import card.AddCardWebView
import card.CardInputView
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.payment_provider.models.CardForGate
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage
import com.zenrenix.taxophone.provider.payment_provider.models.CommonCard
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import androidx.appcompat.app.AppCompatActivity
import javax.inject.Inject
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * The injected fields are filled during construction through the init block, but view stays unset
 * until attachView or setView is called.
 */
class AddCardPresenterImpl(private val context: Context) : AddCardView {

    /**
     * Nearly every method touches this field, so calling any of them before a view is attached
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var view: AddCardContract

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var paymentProvider: PaymentManager

    /**
     * Holds the card creation, web-auth loading and saveCard subscriptions, so disposing it in
     * onDestroy stops results from reaching a destroyed view.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()

    private var listener: AddCardView.AddCardListener? = null

    /**
     * The card last sent to or returned by createCommonCardFlow; saveCard in the auth dialog and
     * isWebAuthorizationUsed both read it later.
     */
    private var gate: CardForGate? = null

    /**
     * Supplied from outside via setWebAuthPath; in web mode a non-empty value skips the network
     * request.
     */
    private var webAuthPath: String? = null
    /**
     * Stays NONE until setupPaymentTypeView runs; unless it is TYPE_APP, both onDone and the add
     * button only show the fill warning.
     */
    private var paymentType: AddCardView.AddCardType = AddCardView.AddCardType.NONE
    private var cardParams = AddCardParamsKeeper()

    init {
        injectDependencies()
    }

    /**
     * Both submit routes, the keyboard done action and the add button, end in the same
     * check-then-submit logic.
     */
    private fun showAppPaymentOptions() {
        view.setErrorVisible(false)
        view.setAddCardAppListener(createFieldsListener())
        view.setAddCardButton(context.getString(R.string.select_payment_options_add_card), true, createFillWarningAction())
        view.setAddCardAppEnabled(true)
    }

    /**
     * Shows the error state with an action that asks the listener to finish the screen.
     */
    private fun showUnsupportedPaymentType() {
        view.setErrorVisible(true)
        view.showSnackbar(
            context.getString(R.string.dialog_about_unable_to_cancel_order_title),
            context.getString(R.string.app_error_dialog_btn),
            { listener?.onFinish() }
        )
        view.dismissSnackbar()
    }

    /**
     * Inputs and the button are disabled first so a second submit cannot start while this request
     * runs; only the failure paths and a cancelled auth dialog turn them back on.
     */
    private fun addAppCard() {
        view.setWaitVisible(true)
        view.setAddCardAppEnabled(false)
        view.setActionButtonState(false)

        gate = CardForGate(cardParams.cardNumber, cardParams.owner, cardParams.expiration, cardParams.cvv)

        disposables.add(
            paymentProvider.createCommonCardFlow(gate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onAddAppCardSuccess(it as CommonCard) },
                    { onAddAppCardFailure(it as Throwable) }
                )
        )
    }

    /**
     * Each change callback replaces the stored value, so cardParams always holds the latest text
     * of each field.
     */
    private fun createFieldsListener(): CardInputView.Listener {
        return object : CardInputView.Listener {
            override fun onDone() {
                if (areCardParamsFilled() && paymentType == AddCardView.AddCardType.TYPE_APP) {
                    addAppCard()
                } else
                    view.showSnackbar(context.getString(R.string.activity_add_card_need_to_fill_warning), context.getString(R.string.app_error_dialog_btn), null)
            }

            override fun onDateChanged(s: String) {
                cardParams.expiration = s?.trim()
            }

            override fun onCvvChanged(s: String) {
                // Trimming turns " 123 " into "123", and a field holding only spaces becomes
                // empty, which areCardParamsFilled rejects.
                cardParams.cvv = s?.trim()
            }

            override fun onHolderChanged(s: String) {
                cardParams.owner = s?.trim()
            }

            override fun onNumberChanged(s: String) {
                cardParams.cardNumber = s?.trim()
            }
        }
    }

    /**
     * A failed page load offers a retry that calls loadWebAuthInfo, which requests a fresh
     * authorization path instead of reloading the old one.
     */
    private fun createWebAuthListener(): AddCardWebView.PageListener {
        return object : AddCardWebView.PageListener {
            override fun onPageLoaded() {
                view.hideAddCardButton()
                view.dismissSnackbar()
                view.setWaitVisible(false)
            }

            override fun onLoadFailed() {
                view.showSnackbar(
                    context.getString(R.string.activity_add_card_error),
                    context.getString(R.string.chat_msg_send_error_repeat),
                    { loadWebAuthInfo() }
                )
            }
        }
    }

    /**
     * A new lambda is built on each call; it serves as the add button action and as the retry
     * action after a failed add, so a retry resubmits whatever cardParams holds then.
     */
    private fun createFillWarningAction(): () -> Unit {
        return {
            if (areCardParamsFilled() && paymentType == AddCardView.AddCardType.TYPE_APP) {
                addAppCard()
            } else
                view.showSnackbar(context.getString(R.string.activity_add_card_need_to_fill_warning), context.getString(R.string.app_error_dialog_btn), null)
        }
    }

    /**
     * Web form mode is checked first, so if the provider reports both modes, TYPE_WEB wins.
     */
    private fun determinePaymentType(): AddCardView.AddCardType {
        return when {
            paymentProvider.isWebformPayment() -> AddCardView.AddCardType.TYPE_WEB
            paymentProvider.isApplicationPayment() -> AddCardView.AddCardType.TYPE_APP
            else -> AddCardView.AddCardType.NONE
        }
    }

    /**
     * Returns false when any of the four fields is null or empty; for example, a filled number
     * with owner "" gives false.
     */
    private fun areCardParamsFilled(): Boolean {
        with(cardParams) {
            val nonNulls = listOf(cardNumber, owner, expiration, cvv)
            return !(nonNulls.any { it == null } || nonNulls.any { it!!.isEmpty() } || cvv!!.isEmpty())
        }
    }

    /**
     * Sends an empty CardForGate so the provider returns a gate whose authorizationPath is the
     * page to load; the UI is reset to the waiting state first.
     */
    private fun loadWebAuthInfo() {
        view.hideAddCardButton()
        view.dismissSnackbar()
        view.setWaitVisible(true)
        view.setErrorVisible(false)
        gate = CardForGate.getEmpty()
        disposables.add(
            paymentProvider.createCommonCardFlow(gate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { onLoadWebAuthInfoSuccess(it as CommonCard) },
                    { onLoadWebAuthInfoFailure(it as Throwable) }
                )
        )
    }

    /**
     * Re-enables the controls that addAppCard disabled, and the retry action resubmits the current
     * fields.
     */
    private fun onAddAppCardFailure(error: Throwable) {
        view.setWaitVisible(false)
        view.setAddCardAppEnabled(true)
        view.setActionButtonState(true)
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            createFillWarningAction()
        )
        loggingProvider.logException(error)
    }

    /**
     * A CardForStorage means the card is saved. A CardForGate needs further authorization, and web
     * authorization takes precedence over app authorization. Any other result leaves the screen
     * unchanged.
     */
    private fun onAddAppCardSuccess(card: CommonCard?) {
        when (card) {

            is CardForStorage -> {
                listener?.onCardAdded()
            }

            is CardForGate -> {
                gate = card

                if (card.requiresWebAuthorization()) {
                    // The authorization path is stored in PaymentManager as the pending card id
                    // before the page is shown.
                    paymentProvider.setPendingCardId(card.authorizationPath)
                    view.hideAddCardButton()
                    view.dismissSnackbar()
                    view.setWaitVisible(false)
                    view.setErrorVisible(false)
                    view.showAddCardWeb(card.authorizationPath, createWebAuthListener())
                } else if (gate!!.requiresAppAuthorization()) {
                    // The code typed into the dialog comes back through getCardAuthListener, which
                    // sends it together with the gate stored just above.
                    listener?.showAuthDialog()
                }
            }
        }
    }

    /**
     * Unlike the add failure, this snackbar has no action, so the user must submit again to retry.
     */
    private fun onAuthorizeCardFailure(error: Throwable) {
        view.setWaitVisible(false)
        view.setAddCardAppEnabled(true)
        view.setActionButtonState(true)
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.app_error_dialog_btn),
            null
        )
        loggingProvider.logException(error)
    }

    private fun onAuthorizeCardSuccess(storage: CardForStorage) {
        listener?.onCardAdded()
    }

    private fun onLoadWebAuthInfoFailure(error: Throwable) {
        view.setWaitVisible(false)
        view.setAddCardAppEnabled(true)
        view.setActionButtonState(true)
        view.setErrorVisible(true)
        view.showSnackbar(
            context.getString(R.string.activity_add_card_error),
            context.getString(R.string.chat_msg_send_error_repeat),
            { loadWebAuthInfo() }
        )
        loggingProvider.logException(error)
    }

    /**
     * Only a CardForGate carries an authorizationPath; any other result offers a retry of the
     * whole request.
     */
    private fun onLoadWebAuthInfoSuccess(card: CommonCard) {
        if (card is CardForGate) {
            view.setErrorVisible(false)
            view.showAddCardWeb(card.authorizationPath, createWebAuthListener())
        } else {
            view.showSnackbar(
                context.getString(R.string.activity_add_card_error),
                context.getString(R.string.chat_msg_send_error_repeat),
                { loadWebAuthInfo() }
            )
        }
    }

    /**
     * Dispatches on the paymentType just computed in setupPaymentTypeView.
     */
    private fun setupViewForType() =
        when (paymentType) {

            AddCardView.AddCardType.TYPE_APP -> showAppPaymentOptions()

            // A path passed in earlier through setWebAuthPath is reused directly; only when it is
            // null or empty is a new one requested.
            AddCardView.AddCardType.TYPE_WEB ->
                if (!webAuthPath.isNullOrEmpty()) {
                    view.setErrorVisible(false)
                    view.showAddCardWeb(webAuthPath, createWebAuthListener())
                } else
                    loadWebAuthInfo()

            else -> showUnsupportedPaymentType()
        }

    override fun notifyCardProcessingFinished() {
        paymentProvider.getSubscription().onNext(false)
    }

    override fun onStop() {

    }

    /**
     * Disposes all pending requests; after this, anything added to the disposed
     * CompositeDisposable is disposed at once, so no new flow can deliver results.
     */
    override fun onDestroy() {
        view.hideAddCardButton()
        disposables.dispose()
    }

    /**
     * A view that does not implement AddCardContract throws ClassCastException here.
     */
    override fun attachView(view: Any?) {
        setView(view as AddCardContract)
    }

    override fun initTopBar(topBarView: TopBarView, callback: Callback?) {
        view.setupTopBar(topBarView, callback, context.getString(R.string.select_payment_options_add_card))
    }

    /**
     * Recomputes the mode from PaymentManager on every call, then rebuilds the view for it.
     */
    override fun setupPaymentTypeView() {
        paymentType = determinePaymentType()
        setupViewForType()
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.logCurrentScreen(activity, AnalyticsScreens.ADD_CARD, clazz, Bundle())
    }

    fun setView(view: AddCardContract) {
        this.view = view
    }

    override fun setListener(listener: AddCardView.AddCardListener) {
        this.listener = listener
    }

    override fun setWebAuthPath(path: String?) {
        webAuthPath = path
    }

    /**
     * True in web form mode, and also in app mode once a returned gate has asked for web
     * authorization.
     */
    override fun isWebAuthorizationUsed(): Boolean {
        return paymentProvider.isWebformPayment() || (gate != null && gate!!.requiresWebAuthorization())
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    /**
     * Each call returns a new listener; all of them share this presenter's gate, view and
     * disposables.
     */
    override fun getCardAuthListener(): CardAuthDialog.CardAuthListener {
        return object : CardAuthDialog.CardAuthListener {
            override fun onCodeConfirmed(code: String?) {
                // An empty or null code is ignored and nothing is sent; the screen is restored
                // as on cancel.
                if (!code.isNullOrEmpty()) {
                    // Controls are locked the same way as in addAppCard while the code is being
                    // checked.
                    view.setWaitVisible(true)
                    view.setAddCardAppEnabled(false)
                    view.setActionButtonState(false)
                    disposables.add(
                        paymentProvider.saveCard(gate, code)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(
                                { onAuthorizeCardSuccess(it as CardForStorage) },
                                { onAuthorizeCardFailure(it as Throwable) }
                            )
                    )
                } else {
                    onCodeCancelled()
                }
            }

            /**
             * Restores the controls that addAppCard or onCodeConfirmed disabled.
             */
            override fun onCodeCancelled() {
                view.setWaitVisible(false)
                view.setAddCardAppEnabled(true)
                view.setActionButtonState(true)
            }
        }
    }

    override fun isAppMode(): Boolean {
        return paymentType == AddCardView.AddCardType.TYPE_APP
    }

    override fun isCardSumSet(): Boolean {
        return paymentProvider.isCardSumSet()
    }

    /**
     * Mutable holder whose fields stay null until the first matching change callback, so an
     * untouched field counts as unfilled.
     */
    private data class AddCardParamsKeeper(
        var cardNumber: String? = null,
        var owner: String? = null,
        var expiration: String? = null,
        var cvv: String? = null
    )
}
