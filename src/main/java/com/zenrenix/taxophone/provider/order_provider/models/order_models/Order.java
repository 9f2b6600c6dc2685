/*
 * Common contract for orders: IDs, departure and destination addresses, the assigned crew, state
 * text and timing, with flight number as the only settable value.
 */
package com.zenrenix.taxophone.provider.order_provider.models.order_models;

import androidx.annotation.Keep;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.Address;

@Keep
public interface Order {

    long getOrderId();

    int getClientId();

    int getCrewGroupId();

    Address getDepartureAddress();

    Address getDestinationAddress();

    CrewInfo getAssignedCrew();

    String getSourceTimeInPrettyFormat();

    String getState();

    String getStateDesc();

    String getTimeLeftBeforeArrival();

    boolean isCrewAssigned();

    boolean isPrior();

    OrderType getType();

    /**
     * Possible results of getType.
     */
    enum OrderType {
        UNCREATED, CREATED
    }

    String getFlightNumber();

    void setFlightNumber(String flightNumber);
}
