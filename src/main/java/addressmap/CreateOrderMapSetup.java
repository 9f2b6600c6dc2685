/*
 * Configures the map for the order-creation screen: moving the map selects the departure address,
 * and geocoding and coordinate correction are on. The start point depends on the promotion compare
 * link. If it is not initialized, the start is the departure address, the current location or the
 * city center. If it is initialized, the start is the saved destination, and no start position is
 * set when that destination lacks coordinates.
 */
package addressmap;

import android.location.Location;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import address.model.AddressFocus;

import app.city.LocationState;

import app.order.OrderController;

import app.promotion.PromotionRepository;

public class CreateOrderMapSetup extends AddressMapSetup {
    /**
     * Falls back in order: departure address with coordinates, then device location, then city
     * center.
     */
    private MapGeoPosition getInitialPosition() {
        AddressBeforeCreating orderAddress = OrderController.getInstance().getDepartureAddressFromState();
        Location myPosition = LocationState.getInstance().getCurrentLocation();
        MapGeoPosition position;

        if (orderAddress != null && orderAddress.withCoordinates()) {
            position = new MapGeoPosition(orderAddress.getLatitude(), orderAddress.getLongitude());
        } else if (myPosition != null) {
            position = new MapGeoPosition(myPosition.getLatitude(), myPosition.getLongitude());
        } else {
            // Reached only when there is neither a departure address with coordinates nor a known
            // device location.
            position = LocationState.getInstance().getCityCenter();
        }
        return position;
    }

    @Override
    protected void configure(BaseMapView.MapListener listener) {
        if (mapView == null) return;
        mapView.setListener(listener);
        mapView.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        // Marked initialized before any start position is set, whereas the favorite-address and
        // history setups set the position first.
        mapView.setMapInitialized();

        if (!PromotionRepository.getInstance().isCompareLinkInitialized()) {
            mapView.setMapInitialPosition(getInitialPosition());
        } else {
            AddressBeforeCreating address = OrderController.getInstance().getSavedDestination();

            // If there is no saved destination with coordinates, this branch leaves the start
            // position unset.
            if (address != null && address.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            }
        }
    }
}
