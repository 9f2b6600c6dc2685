package com.zenrenix.taxophone.provider.order_provider.models.address_models;

import androidx.annotation.Keep;

/**
 * Position of an address in the order route.
 * DEPARTURE is index 0, ARRIVAL is index -1.
 */
@Keep
public class AddressIndex {

    public static final AddressIndex ARRIVAL;
    public static final AddressIndex DEPARTURE;

    static {
        // Positive numbers are used for intermediate stops; -1 always denotes the final arrival
        // point regardless of how many stops exist.
        DEPARTURE = new AddressIndex(0);
        ARRIVAL = new AddressIndex(-1);
    }

    private final int stop;

    public AddressIndex(int stopNumber) {
        this.stop = stopNumber;
    }

    public int getValue() {
        return stop;
    }
}
