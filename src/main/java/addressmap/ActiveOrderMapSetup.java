/*
 * Configures the shared map view for the active order screen. It sets the listener and display
 * flags, then takes the start position from the active order held by OrderController, falling back
 * to the saved map settings. Only after that does it mark the map initialized.
 */
package addressmap;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import app.map.MapSettings;
import app.order.OrderController;

/**
 * Map of the active order's screen: the screen sets its context from the order's step. The centre
 * is geocoded only while the screen picks an order address on the map (its map search), so moving
 * the map otherwise leaves the order as it is.
 */
public class ActiveOrderMapSetup extends AddressMapSetup {
    @Override
    protected void configure(BaseMapView.MapListener listener) {
        // With no map view nothing is set, not even the listener, and the map is never marked
        // initialized.
        if (mapView == null) return;
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);

        // Centers on the order's departure when it has coordinates, otherwise on the saved map
        // position.
        CreatedOrder order = OrderController.getInstance().getActiveOrder();
        // A missing active order is handled like a departure without coordinates.
        AddressAfterCreating departure = order != null ? order.getDepartureAddress() : null;
        if (departure != null && departure.withCoordinates()) {
            mapView.setMapInitialPosition(new MapGeoPosition(departure.getLatitude(), departure.getLongitude()));
        } else {
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        }
        // Called last, once the listener, the flags and the start position are all in place.
        mapView.setMapInitialized();
    }
}
