/*
 * Process-wide registry of created orders keyed by order ID, plus the ID of the one active order.
 * Callers take the shared instance from getInstance. They either add single orders with
 * set(CreatedOrder) and setActive, or replace the whole map from a server state list with
 * set(List), which rebuilds every order but carries the active order's locally held fields across.
 * The active pointer is only an ID, so getActive returns null whenever no entry has that ID.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import android.location.Location;
import android.util.LongSparseArray;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderForStateResponse;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import java.util.ArrayList;
import java.util.List;

import app.order.OrderController;

@Keep
public class CreatedOrders {

    private static CreatedOrders instance;

    /**
     * LongSparseArray keeps its keys sorted, so the list getters return orders in ascending ID
     * order.
     */
    private final LongSparseArray<CreatedOrder> ORDERS = new LongSparseArray<>();
    private Long activeOrderId;

    private CreatedOrders() {}

    public static CreatedOrders getInstance() {
        if (instance == null) {
            synchronized (CreatedOrders.class) {
                if (instance == null) instance = new CreatedOrders();
            }
        }
        return instance;
    }

    public void clearActive() {
        this.activeOrderId = null;
    }

    public CreatedOrder getActive() {
        return activeOrderId == null ? null : ORDERS.get(activeOrderId);
    }

    /**
     * Returns a fresh list, so callers can change it without touching the registry.
     */
    public List<CreatedOrder> getOrders() {
        List<CreatedOrder> list = new ArrayList<>();
        for (int i = 0; i < ORDERS.size(); i++) list.add(ORDERS.valueAt(i));
        return list;
    }

    public List<CreatedOrder> getTaxophoneOrders() {
        List<CreatedOrder> list = new ArrayList<>();
        for (int i = 0; i < ORDERS.size(); i++) {
            CreatedOrder order = ORDERS.valueAt(i);
            if (order != null && order.isTaxophoneOrder()) list.add(order);
        }
        return list;
    }

    /**
     * An order with ID 0 is never active, even when activeOrderId is 0.
     */
    public boolean isOrderActive(Order item) {
        return item.getOrderId() != 0L && activeOrderId != null && item.getOrderId() == activeOrderId;
    }

    public void remove(CreatedOrder item) {
        if (item == null) return;
        long orderId = item.getOrderId();
        // Clears the active pointer when the removed order is the active one.
        if (activeOrderId != null && activeOrderId == orderId) this.activeOrderId = null;
        ORDERS.remove(orderId);
    }

    public void set(CreatedOrder order) {
        ORDERS.put(order.getOrderId(), order);
    }

    /**
     * Example: active order 42 has a corrected location and a track; a list holding 41 and 42
     * rebuilds both, and only the new 42 gets back the old timezone, locations, track and a
     * non-empty refused list.
     */
    public void set(List<OrderForStateResponse> orders) {
        // -1 marks that no active order existed before the rebuild.
        long activeId = -1L;
        TaxophoneTimeZone departureTimezone = null;
        Location correctedLocation = null;
        Location specifiedLocation = null;
        List<Integer> refusedList = null;
        MapGeoPosition[] track = null;
        // Saved before ORDERS.clear(), because after it getActive finds nothing.
        CreatedOrder activeOrder = getActive();
        if (activeOrder != null) {
            activeId = getActive().getOrderId();
            departureTimezone = getActive().getDepartureTimezone();
            correctedLocation = getActive().getCorrectedLocation();
            refusedList = getActive().getRefusedList();
            track = getActive().getTrack();
            specifiedLocation = getActive().getSpecifiedLocation();
        }
        ORDERS.clear();

        for (OrderForStateResponse orderResponse : orders) {
            CreatedOrder order = new CreatedOrder(orderResponse);

            // The combine flags come from the server response, not from the old order.
            if (activeId != -1L && order.getOrderId() == activeId) {
                order.setDepartureTimezone(departureTimezone);
                order.setCorrectedLocation(correctedLocation);
                order.setSpecifiedLocation(specifiedLocation);
                order.setCanBeCombined(orderResponse.isCanBeCombined());
                order.setPartOfCombined(orderResponse.isPartOfCombined());
                if (refusedList != null && !refusedList.isEmpty()) {
                    order.setRefusedList(refusedList);
                }
                order.setTrack(track);
            }

            // check if route has been changed (for update track)
            order.setNeedToGetOrderTrack(OrderController.getInstance().isRouteChanged(activeOrder, order));

            // activeOrderId is left as it was, so if the active ID is absent from the new list,
            // getActive returns null.
            ORDERS.put(order.getOrderId(), order);
        }
    }

    /**
     * Points the active ID at orderId and creates a bare entry from the given values if none
     * exists; an existing entry only has its combine flags updated, and clientId and addressList
     * are ignored.
     */
    public void setActive(long orderId, int clientId, List<AddressAfterCreating> addressList, boolean canBeCombined, boolean partOfCombined) {
        this.activeOrderId = orderId;
        if (getActive() == null) {
            CreatedOrder order = new CreatedOrder();
            order.setOrderId(orderId);
            order.setClientId(clientId);
            order.setCanBeCombined(canBeCombined);
            order.setPartOfCombined(partOfCombined);
            if (addressList != null) order.setAddresses(addressList);
            set(order);
        } else {
            getActive().setCanBeCombined(canBeCombined);
            getActive().setPartOfCombined(partOfCombined);
        }
    }
}
