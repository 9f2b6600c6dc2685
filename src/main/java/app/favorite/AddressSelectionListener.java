/*
 * Callback interface with one method that receives the selected address.
 */
package app.favorite;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;

public interface AddressSelectionListener {
    void onAddressSelected(AddressBeforeCreating address);
}
