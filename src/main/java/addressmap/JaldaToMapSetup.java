/*
 * Configures the map to show a special-transport history entry. Markers use the history display
 * mode, and geocoding is off, both from the map position and from the current position. It reuses
 * the create-order display type. The start is the history item's address when that address has
 * coordinates. Otherwise, including when no history item is stored, it is the position saved in
 * map settings.
 */
package addressmap;

import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.taxophone.provider.special_transport_provider.models.bundles_history.RenviLorItem;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;

import address.model.MapScreenContext;

import app.map.MapSettings;

import settings2.JaldaToRepository;

public class JaldaToMapSetup extends AddressMapSetup {
    @Override
    protected void configure(BaseMapView.MapListener listener) {
        if (mapView == null) return;
        // Marker mode is set before the listener; the other setups do not set a marker mode at
        // all.
        mapView.setMarkersDisplayingType(MapScreenContext.SPECIAL_TRANSPORT_HISTORY);
        mapView.setListener(listener);
        mapView.setCanGeocodeFromMapPosition(false);
        mapView.setCanGeocodeFromCurrentPosition(false);
        mapView.setDisplayType(BaseMapView.DisplayType.CREATE_ORDER);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(false);

        RenviLorItem historyItem = JaldaToRepository.getInstance().getHistoryItem();

        if (historyItem != null) {
            AddressAfterCreating address = historyItem.getAddress();
            if (address != null && address.withCoordinates()) {
                mapView.setMapInitialPosition(new MapGeoPosition(address.getLatitude(), address.getLongitude()));
            } else {
                mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
            }
        } else {
            mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        }
        // Marked initialized only after one of the three start-position branches has run.
        mapView.setMapInitialized();
    }
}
