/*
 * Shows the repository's clients as a horizontal list, sorted by the repository's comparator, and
 * lets the user switch the current client while the view is selectable. The constructor inflates
 * the layout, fills the adapter from a sorted snapshot, attaches a horizontal layout manager and
 * subscribes to the client store. Each store emission re-runs onAttached, which reloads the
 * adapter and scrolls to the current client. A tap goes through onItemClick: it puts the tapped
 * client's saved card into the payment options, then either reports a family entry to the listener
 * or switches the current client, reloading crew types and logging analytics. Call dispose to end
 * the store subscription.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.taxophone.view.adapters.CustomLayoutManager;

import auth.AuthProvider;
import app.chat.ClientTypeAdapter;
import app.client.ClientInfoRepository;
import crewtypes.CrewTypeManager;
import app.log.AppLogger;
import app.widget.OverScrollContainer;

import analytics.AnalyticsTracker;

import settings2.JaldaToRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientTypeHorizontalListView extends OverScrollContainer {
    private ClientTypeAdapter adapter;
    private RecyclerView recyclerView;
    private ClientTypeListener listener;
    /**
     * Defaults to false. It gates both item clicks in onItemClick and list dragging in
     * isTouchAllowed.
     */
    private boolean selectable;

    /**
     * Kept so dispose can end the store subscription; it is created once per view, in the
     * constructor.
     */
    private io.reactivex.disposables.Disposable subscription;

    public ClientTypeHorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());

        setupAdapter();
        setupRecyclerView();

        // The subscription starts at construction, not at window attachment, so it lives until
        // dispose is called.
        subscribeToClientChanges();

        applyOverScrollMode(recyclerView);
    }

    /**
     * Builds a fresh sorted snapshot for the adapter and then scrolls to the current client. Both
     * the store subscription and onClientInfoUpdated reuse this as the refresh path.
     */
    @Override
    protected void onAttached() {
        adapter.setClients(getClientInfoList());
        adapter.notifyDataSetChanged();

        recyclerView.smoothScrollToPosition(getPositionOfSelectedClientInfo());
    }

    private void setupRecyclerView() {
        CustomLayoutManager layoutManager = new CustomLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener((v, event) -> isTouchAllowed(v, event));
    }

    private void setupAdapter() {
        adapter = new ClientTypeAdapter(getContext());
        adapter.setClients(getClientInfoList());
        // Every click reaches onItemClick, which does nothing unless the view is selectable.
        adapter.setItemClickListener(position -> onItemClick(position));
    }

    /**
     * Every store emission triggers refresh on the main thread. Errors are
     * only logged, and they end the stream.
     */
    private void subscribeToClientChanges() {
        // Each emission is cast to ClientInfo, but onClientInfoUpdated ignores the value and
        // reloads the whole list.
        subscription = ClientInfoRepository.getInstance().getClientInfoStore()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(o -> onClientInfoUpdated((ClientInfo) o), throwable -> logError(throwable));
    }

    /**
     * Returning true consumes the touch before RecyclerView's own onTouchEvent, so the list cannot
     * be dragged while not selectable. When selectable it returns false and normal scrolling
     * applies.
     */
    private boolean isTouchAllowed(View v, MotionEvent event) {
        return !selectable;
    }

    private void onItemClick(int position) {
        if (selectable) {
            // Cleared before any switch, so crew types reloaded by selectClient are not treated as
            // a manual pick.
            CrewTypeManager.getInstance().setManualSelection(false);

            // The card is chosen from the tapped position before any client switch happens.
            selectCardForClient(position, getClientInfoList());

            boolean isSpecial = isSpecialItem(position, getClientInfoList());

            // A special (family) item tells the listener and logs the family open event. It never
            // switches the current client to that item.
            if (isSpecial) {
                notifySpecialSelected();
                sendFamilyOpenEvent();
            } else {
                selectClient(position);
            }

            // Read after the switch: for a normal item this is the newly selected client, and for
            // a special item it is the unchanged one. If that client cannot use auction orders,
            // the auction flag and its cost are reset to false and 0.0.
            ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
            if (clientInfo != null && !clientInfo.canUseAuctionOrders()) {
                PaymentManager.getInstance().setAuction(false);
                PaymentManager.getInstance().setAuctionCost(0.0);
            }

            // This runs a second time for normal ones only. The second call
            // does nothing because the client already equals the selection.
            if (!isSpecial) {
                selectClient(position);
            }
        }
    }

    private void notifySpecialSelected() {
        if (listener != null) {
            listener.onFamilyAccountRequested();
        }
    }

    /**
     * Marks the client as changed in AuthProvider even when no switch follows. The switch needs
     * both clients non-null and not equal.
     */
    private void selectClient(int index) {
        final ClientInfoRepository clientInfoRepository = ClientInfoRepository.getInstance();

        AuthProvider.getInstance().setClientChanged(true);

        ClientInfo newClientInfo = getClientInfoList().get(index);
        ClientInfo oldClientInfo = ClientInfoRepository.getInstance().getCurrentClient();

        if (newClientInfo != null && oldClientInfo != null) {
            if (!oldClientInfo.equals(newClientInfo)) {
                CrewTypeManager.getInstance().setClientSwitching(true);

                ClientInfo selectedClientInfo = newClientInfo;

                // Selecting in the repository comes first: the crew type reload, the adapter
                // highlight and the scroll position below all read the new current client.
                clientInfoRepository.selectClient(selectedClientInfo);
                CrewTypeManager.getInstance().setReloadRequired(true);
                CrewTypeManager.getInstance().reload();
                adapter.notifyDataSetChanged();

                if (JaldaToRepository.getInstance().isUseDestinations()) {
                    JaldaToRepository.getInstance().clearWorkType();
                }

                // Computed after selectClient, so the search finds the new client. It falls back
                // to 0 when the client is absent.
                int scrollPosition = getPositionOfSelectedClientInfo();
                recyclerView.smoothScrollToPosition(scrollPosition);

                if (listener != null) {
                    listener.onClientChanged();
                }

                sendUserChangeEvent();
            }
        }
    }

    /**
     * Stops quietly when there is no current client, the list is null, the position is past the
     * list size, the entry is null, or PaymentManager has no card id (null or empty) for that
     * client. For example, tapping position 2 looks up the card stored for the third client's id
     * and, when one exists, marks it selected in the current payment options.
     */
    private void selectCardForClient(int position, List<ClientInfo> infoList) {
        if (ClientInfoRepository.getInstance().getCurrentClient() == null) {
            return;
        }

        if (infoList == null) {
            return;
        }

        if (infoList.size() < position) {
            return;
        }

        ClientInfo clientInfo = infoList.get(position);
        if (clientInfo == null) {
            return;
        }

        String cardId = PaymentManager.getInstance().getClientCardId(clientInfo.getId());
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions != null) {
            paymentOptions.setSelectedCardId(cardId);
        }
    }

    /**
     * When a usable family account exists, only the id check below applies. Without one, the item
     * can be special only if there is a current client, the list is non-null and the current
     * client isFamilyAccountForSuperUser. Example: a family account is found and the tapped entry
     * has id -200, so the result is true; an entry with id 15 gives false.
     */
    private boolean isSpecialItem(int position, List<ClientInfo> clientInfoList) {
        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        ClientInfo defaultClientInfo = ClientInfoRepository.getInstance().findUsableFamilyAccount();

        if (defaultClientInfo == null) {
            boolean isSpecialAccessPanel = clientInfo != null && clientInfoList != null &&
                    clientInfoList.size() >= position && clientInfo.isFamilyAccountForSuperUser();
            if (!isSpecialAccessPanel) {
                return false;
            }
        }

        ClientInfo selectedClientInfo = clientInfoList.get(position);
        if (selectedClientInfo == null) {
            return false;
        }

        return selectedClientInfo.getId() == -100 || selectedClientInfo.getId() == -200; // family accounts ID's
    }

    /**
     * The emitted client is not used; the whole list is rebuilt and rescrolled.
     */
    private void onClientInfoUpdated(ClientInfo clientInfo) {
        onAttached();
    }

    private static void logError(Throwable error) {
        AppLogger.getInstance().logException(error);
    }

    private void sendUserChangeEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_user_change", new Bundle());
    }

    private void sendFamilyOpenEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_family_open", new Bundle());
    }

    /**
     * Copies the repository snapshot into a new list, so sorting never reorders the repository's
     * own list. onItemClick calls this several times, and each call re-sorts.
     */
    private List<ClientInfo> getClientInfoList() {
        List<ClientInfo> clientInfoList = new ArrayList<>(ClientInfoRepository.getInstance().getClientsSnapshot());
        Collections.sort(clientInfoList, ClientInfoRepository.getInstance().getComparator());

        return clientInfoList;
    }

    /**
     * Linear search by equals that skips null entries. It returns 0 when there is no list, no
     * current client, or no match, so the scroll then goes to the first item.
     */
    private int getPositionOfSelectedClientInfo() {
        List<ClientInfo> clientInfoList = ClientInfoRepository.getInstance().getClientList();
        if (clientInfoList == null) {
            return 0;
        }

        ClientInfo clientInfo = ClientInfoRepository.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return 0;
        }

        int size = clientInfoList.size();

        for (int i = 0; i < size; i++) {
            ClientInfo checkedClientInfo = clientInfoList.get(i);

            if (checkedClientInfo == null) {
                continue;
            }

            if (checkedClientInfo.equals(clientInfo)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Acts only on a live subscription and then clears the field, so repeat calls do nothing.
     * Nothing resubscribes afterwards, so store updates stop reaching this view.
     */
    public void dispose() {
        if (subscription != null && !subscription.isDisposed()) {
            subscription.dispose();
            subscription = null;
        }
    }

    /**
     * Observes the gesture without intercepting: the super call returns
     * SimpleOnItemTouchListener's default, so children still get every event. Only down and up
     * reach the listener; other actions, including cancel, pass without a callback.
     */
    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                final int action = motionEvent.getAction();

                if (action == MotionEvent.ACTION_DOWN) {
                    if (ClientTypeHorizontalListView.this.listener != null) {
                        ClientTypeHorizontalListView.this.listener.onTouchStart();
                    }

                } else if (action == MotionEvent.ACTION_UP) {
                    if (ClientTypeHorizontalListView.this.listener != null) {
                        ClientTypeHorizontalListView.this.listener.onTouchEnd();
                    }
                }
                return super.onInterceptTouchEvent(recyclerView, motionEvent);
            }
        };
    }

    public void setListener(ClientTypeHorizontalListView.ClientTypeListener clientTypeListener) {
        this.listener = clientTypeListener;
    }

    /**
     * The alpha only dims the view; the list content is not refreshed here.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        this.setAlpha(selectable ? 1.00f : 0.55f);
    }

    /**
     * Callbacks for this view's container: touch start and end of a gesture, a completed client
     * switch, and a tap on a family entry.
     */
    public interface ClientTypeListener {
        void onTouchStart();

        void onTouchEnd();

        void onClientChanged();

        void onFamilyAccountRequested();
    }
}
