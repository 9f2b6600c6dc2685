/*
 * Shows the arrival row of the order being created, which is read from and written to
 * OrderController's uncreated order. onAttached rebuilds the row while the view is attached. Each
 * row's handlers either hand off to stop editing when stops exist, or act directly: they edit,
 * delete after a confirmation dialog, add a destination, or add a round trip. The addingStop flag
 * links an add click to the onAddressAdded callback fired when the new row is built. The edited
 * address position in OrderController is set before listeners are told.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.List;

import address.model.RouteAddressKind;

import analytics.AnalyticsTracker;

import app.dialog.CardDeleteDialog;

import app.order.OrderController;

import app.widget.OverScrollContainer;

import settings2.JaldaToRepository;

public class ArrivalAddressViews extends OverScrollContainer implements CardDeleteDialog.CardDeleteListener {

    public interface ArrivalAddressListener {
        void onRoundTripAdded();
        void onAddressListChanged();
        void onStopsEdit();
        void onArrivalEdit();
        void onAddressAdded();
    }

    private ArrivalAddressListener listener;

    private boolean addingStop;

    private LinearLayout addressesLayout;

    public void setListener(ArrivalAddressListener listener) {
        this.listener = listener;
    }

    public ArrivalAddressViews(Context context, AttributeSet attrs) {
        super(context, attrs);

        initContainer();
    }

    /**
     * Removes all rows and undoes leftover animation state. Then it adds one row for the last
     * destination: three destinations give index 2. When the repository's destinations setting is
     * on, the list is hidden instead.
     */
    private void refreshAddresses() {
        addressesLayout.removeAllViews();

        resetLayoutAnimation();

        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        int index = order.getDestinationAddressesCount();

        if (!JaldaToRepository.getInstance().isUseDestinations()) {
            addressesLayout.setVisibility(VISIBLE);

            addAddressView(index - 1);
        } else {
            addressesLayout.setVisibility(GONE);
        }
    }

    /**
     * stopsExists and index are captured when the row is built, so the handlers keep those values
     * until the next rebuild.
     */
    private void addAddressView(int index) {
        final AddressView addressView = new AddressView(getContext());
        addressView.setDisplayingType(RouteAddressKind.ARRIVAL);
        addressView.setArrivalIndex(index);

        final boolean stopsExists = OrderController.getInstance().getUncreatedOrder().isStopsExists();

        addressView.setOnAddressClickListener((v) -> onAddressClicked(index, stopsExists, v));
        addressView.setOnEntranceClickListener((v) -> onEntranceClicked(stopsExists, v));
        addressView.setDeleteAddressClickListener((v) -> onDeleteAddressClicked(stopsExists, index, v));
        addressView.setOnAddAddressClickListener((v) -> onAddAddressClicked(stopsExists, v));
        addressView.setOnThereAndBackClickHandler((v) -> onRoundTripClicked(addressView, v));

        addressesLayout.addView(addressView);

        // The flag is consumed here exactly once. The rebuild that onAddAddressClicked triggers
        // right afterwards adds the row again but does not fire onAddressAdded a second time.
        if (addingStop) {
            addingStop = false;

            listener.onAddressAdded();
        }
    }

    private void initContainer() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_arrival_address_views, this, true);

        addressesLayout = view.findViewById(R.id.arrival_addresses_layout);
    }

    private void onAddressClicked(int index, boolean stopsExist, View view) {
        // Stored before the listener is told, so the listener can read which address is being
        // edited.
        OrderController.getInstance().setEditedAddressPosition(index);

        if (listener != null) {
            if (stopsExist) {
                listener.onStopsEdit();
            } else {
                listener.onArrivalEdit();

                AnalyticsTracker.getInstance().logEventWithBundle("on_arrival_edit", new Bundle());
            }
        }
    }

    private void onEntranceClicked(boolean stopsExist, View view) {
        // Entrance taps only act when stops exist; otherwise they are ignored.
        if (listener != null && stopsExist) {
            listener.onStopsEdit();
        }
    }

    private void onDeleteAddressClicked(boolean stopsExist, int index, View view) {
        // The dialog's card id carries the address index, which comes back through
        // onCardDeleteConfirmed. The context must be a FragmentActivity for the cast to succeed.
        if (!stopsExist) {
            CardDeleteDialog cardDeleteDialog = new CardDeleteDialog();
            cardDeleteDialog.setListener(this);
            cardDeleteDialog.setCardId(index);
            cardDeleteDialog.show(
                    ((FragmentActivity) getContext()).getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
        } else {
            listener.onStopsEdit();
        }
    }

    private void onAddAddressClicked(boolean stopsExist, View view) {
        if (stopsExist) {
            listener.onStopsEdit();

            AnalyticsTracker.getInstance().logEventWithBundle("on_stops_edit", new Bundle());
        } else {
            // Hides the add button and appends an empty destination. The edited position then
            // points at it: going from 1 destination to 2 sets the position and the new row's
            // index to 1.
            addingStop = true;

            view.setVisibility(GONE);

            OrderController.getInstance().getUncreatedOrder().addDestinationAddress(null);

            int count = OrderController.getInstance().getUncreatedOrder().getDestinationAddressesCount();

            OrderController.getInstance().setEditedAddressPosition(count - 1);

            addAddressView(count - 1);

            // Rebuilds the list while the view is attached, replacing the row just added with a
            // fresh one for the same last destination.
            onAttached();

            AnalyticsTracker.getInstance().logPageView();

            AnalyticsTracker.getInstance().logEventWithBundle("on_stop_add", new Bundle());
        }
    }

    private void onRoundTripClicked(AddressView addressView, View v) {
        // Does nothing unless the row shows the there-and-back option. Without a departure
        // address, nothing is added and no event is sent.
        if (!addressView.shouldShowThereAndBack()) return;

        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();

        List<AddressBeforeCreating> addresses = order.getAddresses();
        AddressBeforeCreating address = order.getDepartureAddress();

        if (address != null) {
            // A copy of the departure is appended, so editing the return stop does not change the
            // original.
            addresses.add(new AddressBeforeCreating(address));

            order.setAddresses(addresses);
            OrderController.getInstance().setUncreatedOrder(order);

            if (listener != null) {
                listener.onRoundTripAdded();
            }

            sendRoundTripEvent();
        }
    }

    private void sendRoundTripEvent() {
        AnalyticsTracker.getInstance().logEventWithBundle("on_round_trip", new Bundle());
    }

    /**
     * Restores wrap-content height, visibility and full opacity on both this view and the list,
     * which an earlier collapse or fade may have changed.
     */
    private void resetLayoutAnimation() {
        ViewAnimationUtils.setWrapContentHeight(this);
        ViewAnimationUtils.setWrapContentHeight(addressesLayout);

        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);
        }

        if (getAlpha() != 1) {
            setAlpha(1);
        }

        if (addressesLayout.getVisibility() != VISIBLE) {
            addressesLayout.setVisibility(VISIBLE);
        }

        if (addressesLayout.getAlpha() != 1) {
            addressesLayout.setAlpha(1);
        }
    }

    // Called before the layout fades in: the row is rebuilt for the current destination and the
    // fade starts from transparent again.
    public void prepareForShow() {
        onAttached();
        setAlpha(0f);
    }

    public void refreshAllAddressViews() {
        // Clears the edited position to -1 before the rows refresh. Every child is cast to
        // AddressView.
        OrderController.getInstance().setEditedAddressPosition(-1);

        for (int i = 0; i < addressesLayout.getChildCount(); i++) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(i);

            addressView.onAttached();
        }
    }

    @Override
    public void onAttached() {
        // Detached views are not rebuilt; the next onAttached while attached does it.
        if (isAttached()) {
            refreshAddresses();
        }
    }

    @Override
    public void onCardDeleteConfirmed(int cardId) {
        UncreatedOrder order = OrderController.getInstance().getUncreatedOrder();
        order.removeDestinationAddressAtIndex(cardId);

        // After removal, deleting the last index picks the one before it: cardId 2 leaving 3
        // addresses sets position 1, while cardId 0 leaving 3 sets 0.
        int count = order.getAddresses().size();

        if (cardId >= count - 1) {
            OrderController.getInstance().setEditedAddressPosition(count - 2);
        } else {
            OrderController.getInstance().setEditedAddressPosition(cardId);
        }

        if (listener != null) {
            listener.onAddressListChanged();
        }

        onAttached();

        AnalyticsTracker.getInstance().logBalanceUpdate();
    }

    public void setLoadingIndicator(boolean show) {
        // The selected stop index is used as a child position. A negative index or a missing child
        // changes nothing.
        int index = OrderController.getInstance().getSelectedStopIndex();

        if (index >= 0) {
            AddressView addressView = (AddressView) addressesLayout.getChildAt(index);

            if (addressView != null) {
                addressView.setLoadingIndicator(show);
            }
        }
    }
}
