/*
 * Pairs an address from before order creation with an integer index; the address is public, the
 * index package-private.
 */
package addressmap;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public class AddressSlot {
    public AddressBeforeCreating address;
    int index;

    public AddressSlot(AddressBeforeCreating address, int index) {
        this.address = address;
        this.index = index;
    }
}
