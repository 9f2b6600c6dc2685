/*
 * Sets up the map view for order creation with history-style marker display, the given listener,
 * geocoding and coordinate correction off, and the start position from map settings, then marks it
 * initialized.
 */
package addressmap;

import address.model.MapScreenContext;
import app.map.MapSettings;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;

public class OrderCreationMapSetup extends AddressMapSetup {

    @Override
    protected void configure(BaseMapView.MapListener listener) {
        // Without a map view, nothing is configured.
        if (mapView != null) {
            mapView.setMarkersDisplayingType(MapScreenContext.ORDERS_HISTORY);
            mapView.setListener(listener);
            mapView.setCanGeocodeFromMapPosition(false);
            mapView.setCanGeocodeFromCurrentPosition(false);
            mapView.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
            mapView.setShouldUseCoordinatesCorrection(false);
            mapView.setShouldUseGeocoding(false);
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            mapView.setMapInitialized();
        }
    }
}
