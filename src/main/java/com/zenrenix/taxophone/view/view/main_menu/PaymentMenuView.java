/*
 * Shows the payment options list and a client-type selector in a menu, loads client infos from
 * ClientInfoRepository off the main thread, and passes events from both child views to one
 * PaymentMenuListener. The constructor inflates the layout and registers itself as listener of
 * both children. onAttached sets the title, attaches the children and shows the client-type
 * selector and tab separator only when the repository holds more than one client.
 * loadPaymentOptionsFlow reports onLoadingStarted, then on success applies the combined-orders
 * setting and refreshes the list, and on failure logs the error; both outcomes report
 * onPaymentsUpdated. Several child callbacks reach the listener under a different method name.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.view.activities.PaymentOptionsActivity;
import com.zenrenix.taxophone.view.view.PaymentOptionsListView;

import java.util.List;

import address.model.OrderScreen;
import address.model.OrderScreen2;

import app.client.ClientInfoRepository;

import app.log.AppLogger;

import app.rx.schedulers.IoScheduler;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import crewtypes.CrewTypeManager;

public class PaymentMenuView extends BaseMenuItemView implements PaymentOptionsListView.PaymentListener,
                                                                 ReferralEditTextView.StatusListener,
                                                                 ClientTypeHorizontalListView.ClientTypeListener {

    /**
     * May be null; every relay checks it and drops the event when it is unset.
     */
    private PaymentMenuListener listener;

    private PaymentOptionsListView paymentOptionsList;
    private TextView titleView;
    private ProgressBar loadProgress;
    /**
     * Holds the most recent load only; onDetachedFromWindow disposes it.
     */
    private Disposable paymentSubscription;
    private View whiteFlap;
    private View tabsSeparator;

    private ClientTypeHorizontalListView clientTypeList;

    public PaymentMenuView(Context context) {
        super(context);

        initViews();
    }

    /**
     * Can only switch combined orders off, and only when the current client exists and does not
     * use them; it never switches them back on.
     */
    private void applyCombinedOrdersSetting() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client != null && !client.isUseCombinedOrders()) {
            CrewTypeManager.getInstance().setCombinedOrdersEnabled(false);
        }
    }

    /**
     * The field is nulled only when a live subscription was disposed; a disposed one is left in
     * place.
     */
    private void disposeSubscription() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
            paymentSubscription = null;
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

        bindViews();
        setupClientTypeList();
        setupPaymentOptionsList();
    }

    private void bindViews() {
        titleView = findViewById(R.id.view_title);
        clientTypeList = findViewById(R.id.client_type_button);
        paymentOptionsList = findViewById(R.id.payment_options_list);
        // The same view state is set again in setupPaymentOptionsList.
        paymentOptionsList.setViewState(OrderScreen2.MAIN_SCREEN);

        tabsSeparator = findViewById(R.id.tabs_large_separator);
        whiteFlap = findViewById(R.id.white_flap);
        loadProgress = findViewById(R.id.load_progress);
    }

    /**
     * Reads the current client from the repository rather than from the emitted list, then lets
     * the listener know before the list refreshes.
     */
    private void onPaymentOptionsLoaded(List<ClientInfo> clients) {
        applyCombinedOrdersSetting();

        if (listener != null) {
            listener.onPaymentsUpdated();
        }

        paymentOptionsList.refreshOnShow();
    }

    private void requestTitleLayout() {
        titleView.requestLayout();
    }

    private void setupClientTypeList() {
        clientTypeList.setSelectable(true);
        clientTypeList.setListener(this);
    }

    private void setupPaymentOptionsList() {
        paymentOptionsList.setViewState(OrderScreen2.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    private void setupTitle() {
        titleView.setText(R.string.nav_item_payments_methods);
        // Hidden when this menu is hosted in PaymentOptionsActivity, which is checked through the
        // context type.
        titleView.setVisibility(getContext() instanceof PaymentOptionsActivity ? GONE : VISIBLE);

        // lay the title out once more after the pending layout pass
        titleView.post(this::requestTitleLayout);
    }

    /**
     * With no current client or no snapshot this returns false. Otherwise two clients in the
     * snapshot give true and the selector is shown, while one client hides it.
     */
    private boolean hasMultiplePaymentOptions() {
        ClientInfo client = ClientInfoRepository.getInstance().getCurrentClient();
        if (client == null) {
            return false;
        }

        List<ClientInfo> clientInfos = ClientInfoRepository.getInstance().getClientsSnapshot();
        if (clientInfos == null) {
            return false;
        }

        return clientInfos.size() > 1;
    }

    @Override
    public void onFinishScreenChanged() {

    }

    /**
     * A payment change is passed on as onAddCardRequested.
     */
    @Override
    public void onPaymentChanged() {
        if (listener != null) {
            listener.onAddCardRequested();
        }
    }

    @Override
    public void setLoading(boolean loading) {
        loadProgress.setVisibility(loading ? VISIBLE : GONE);
        whiteFlap.setVisibility(loading ? VISIBLE : GONE);
    }

    @Override
    public void onAttached() {
        setupTitle();
        paymentOptionsList.onAttached();
        clientTypeList.onAttached();

        boolean hasMultiplePaymentOptions = hasMultiplePaymentOptions();
        setClientTypeButtonVisibility(hasMultiplePaymentOptions());
        // The separator is shown or hidden together with the client-type selector.
        tabsSeparator.setVisibility(hasMultiplePaymentOptions ? VISIBLE : GONE);
    }

    @Override
    public void onBonusRequested() {
        if (listener != null) {
            listener.onBonusRequested();
        }
    }

    // The payment options list was rebuilt inside this menu: its height is measured again.
    public void onPaymentOptionsChanged() {
        requestLayout();
    }

    /**
     * Despite its name, this starts adding a card in the list.
     */
    public void refreshPaymentList() {
        paymentOptionsList.startAddingCard();
    }

    @Override
    public void onScrollStateChanged2(boolean up, boolean down) {
        if (listener != null) {
            listener.onScrollStateChanged2(up, down);
        }
    }

    /**
     * Showing the bonus is also passed on as onAddCardRequested.
     */
    @Override
    public void onBonusShown() {
        if (listener != null) {
            listener.onAddCardRequested();
        }
    }

    @Override
    public void onPaymentTypeChanged(PaymentOptionsListView.PaymentType paymentType) {
    }

    @Override
    public void onAuthorizationRequired(String errorMessage) {
        if (listener != null) {
            listener.onAuthorizationRequired(errorMessage);
        }
    }

    /**
     * Reports whether the list's payment type has changed.
     */
    public boolean isPaymentListActive() {
        return paymentOptionsList.hasPaymentTypeChanged();
    }

    public void loadPaymentOptionsFlow() {
        if (listener != null) {
            listener.onLoadingStarted();
        }

        // The balance views are reset before the fetch starts, so old balances are not shown
        // during the load.
        paymentOptionsList.resetBalanceViews();

        // A new load replaces paymentSubscription without disposing the previous one, so earlier
        // loads can still deliver results. Errors are logged, and the listener is told the load
        // has ended.
        paymentSubscription = ((io.reactivex.Single<List<ClientInfo>>) ClientInfoRepository.getInstance()
                .fetchClientInfos())
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPaymentOptionsLoaded,
                        this::onPaymentOptionsFailed);
    }

    private void onPaymentOptionsFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        if (listener != null) {
            listener.onPaymentsUpdated();
        }
    }

    /**
     * The child's add-card request reaches the listener as onCleared.
     */
    @Override
    public void onAddCardRequested() {
        if (listener != null) {
            listener.onCleared();
        }
    }

    @Override
    public void reset() {
        // Releases the client-type list through its dispose(); the null check covers a call before
        // the view is bound.
        if (clientTypeList != null) {
            clientTypeList.dispose();
        }
    }

    @Override
    public void onCodesRequested() {
        if (listener != null) {
            listener.onCodesRequested();
        }
    }

    /**
     * A family account request reaches the listener as onPaused.
     */
    @Override
    public void onFamilyAccountRequested() {
        if (listener != null) {
            listener.onPaused();
        }
    }

    @Override
    public void onTouchEnd() {
        if (listener != null) {
            listener.onTouchEnd();
        }
    }

    @Override
    public void onAddFundsRequested() {
        if (listener != null) {
            listener.onAddFundsRequested();
        }
    }

    /**
     * A client change reruns onAttached to recompute the title and the visibility of the selector
     * and separator, then reports onReloaded.
     */
    @Override
    public void onClientChanged() {
        onAttached();
        if (listener != null) {
            listener.onReloaded();
        }
    }

    @Override
    public void onTouchStart() {
        if (listener != null) {
            listener.onTouchStart();
        }
    }

    private void setClientTypeButtonVisibility(boolean show) {
        clientTypeList.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Disposed before super, so a load still running cannot deliver its result to the detached
        // view.
        disposeSubscription();
        super.onDetachedFromWindow();
    }

    @Override
    public void setActive(boolean active) {
        paymentOptionsList.setActive(active);
    }

    public void setListener(PaymentMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks for the host; all of them are called on the main thread from the relays above, or
     * from the load, which is observed on the main thread.
     */
    public interface PaymentMenuListener {
        void onLoadingStarted();

        void onPaymentsUpdated();

        void onAuthorizationRequired(String error);

        void onScrollStateChanged2(boolean up, boolean down);

        void onCleared();

        void onBonusRequested();

        void onAddCardRequested();

        void onCodesRequested();

        void onPaused();

        void onAddFundsRequested();

        void onTouchStart();

        void onTouchEnd();

        void onReloaded();
    }
}
