/*
 * Abstract base for address rows that holds the state their subclasses render: the address kind,
 * the work mode, three possible address sources, a stop index, and interaction and focus flags.
 * Subclasses own the title and subtitle views and supply getAddressTitle, onAttached,
 * refreshContent and refreshAddressViews. Setters mostly just store values; setInteractable and
 * refreshAddress redraw at once through refreshAddressViews.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.provider.geocoding_provider.models.SuggestedAddress;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.UpdatedOrder;

import address.model.DisplayingAddress;

import app.order.OrderController;

import app.widget.OverScrollContainer;

import crewtypes.CrewTypeManager;

public abstract class AddressPresentationView extends OverScrollContainer {

    @Keep
    public enum AddressType {
        DEPARTURE,
        STOP,
        ARRIVAL,
        NONE
    }

    protected AddressType addressType = AddressType.NONE;

    protected MenuComboAddressesView.WorkMode workMode = MenuComboAddressesView.WorkMode.USUAL;

    protected DisplayingAddress address;

    /**
     * The row can be fed from a displayed address, an order address or a geocoding suggestion;
     * clearAddressData drops all three.
     */
    protected AddressBeforeCreating initialAddress;
    protected SuggestedAddress selectedAddress;

    protected TextView titleView;
    protected TextView subtitleView;

    protected ImageView addressIcon;

    protected View container;

    protected boolean interactable;
    protected int stopIndex;

    protected boolean focusable;
    public abstract String getAddressTitle();

    /**
     * In ORDER_EDIT mode with an updated order that has a crew group id, the answer comes from
     * that crew type, and an unknown id gives false. In any other case, including a null group id
     * mapped to -1, it falls back to the global delivery-group check.
     */
    protected boolean isDeliveryCrew() {
        if (workMode == MenuComboAddressesView.WorkMode.ORDER_EDIT) {
            UpdatedOrder updatedOrder = OrderController.getInstance().getUpdatedOrder();

            if (updatedOrder != null) {
                int crewGroupId = (updatedOrder.getCrewGroupId() != null) ? updatedOrder.getCrewGroupId() : -1;
                if (crewGroupId != -1) {
                    CrewType crewType = CrewTypeManager.getInstance().findCrewTypeById(crewGroupId);
                    return crewType != null && crewType.isDeliveryType();
                }
            }
        }

        return CrewTypeManager.getInstance().isDeliveryGroup();
    }

    protected String getStopTypeString() {
        // stopIndex is put into the string resource as it is stored, with no offset added.
        return String.format(getResources().getString(R.string.stop_address_label), stopIndex);
    }

    @Override
    public abstract void onAttached();

    public abstract void refreshContent();

    public AddressPresentationView(Context context) {
        super(context);
    }

    public AddressPresentationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected abstract void refreshAddressViews();

    public void refreshAddress() {
        refreshAddressViews();
    }

    public void setAddress(DisplayingAddress address) {
        this.address = address;
    }

    public void setInitialAddress(AddressBeforeCreating initialAddress) {
        this.initialAddress = initialAddress;
    }

    public void setSelectedAddress(SuggestedAddress selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    /**
     * Only swaps DEPARTURE and ARRIVAL; STOP and NONE stay unchanged.
     */
    public void toggleAddressType() {
        if (addressType == AddressType.DEPARTURE) {
            addressType = AddressType.ARRIVAL;
        } else if (addressType == AddressType.ARRIVAL) {
            addressType = AddressType.DEPARTURE;
        }
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    /**
     * Stores the flag only and does not call super, so the platform's own focusability is not
     * changed here.
     */
    @Override
    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Every attach sets focusable back to true, overriding an earlier setFocusable(false).
        focusable = true;
    }

    public void setWorkMode(MenuComboAddressesView.WorkMode workMode) {
        this.workMode = workMode;
    }

    public void setStopIndex(int stopIndex) {
        this.stopIndex = stopIndex;
    }

    public void clearAddressData() {
        address = null;
        initialAddress = null;
        selectedAddress = null;
    }

    public void setSubtitle(String text) {
        // subtitleView must already be set by the subclass, or this call throws.
        subtitleView.setText(text);
    }

    /**
     * Stores the flag and redraws immediately, so the row reflects it without waiting for
     * onAttached.
     */
    public void setInteractable(boolean interactable) {
        this.interactable = interactable;

        refreshAddressViews();
    }
}
