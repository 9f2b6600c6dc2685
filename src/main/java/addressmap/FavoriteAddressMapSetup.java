/*
 * Configures the map for picking a favorite address: moving the map selects the departure address,
 * and geocoding and coordinate correction are on. The map is made visible, starts at the position
 * stored in map settings, and is then marked initialized.
 */
package addressmap;

import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;

import address.model.AddressFocus;

import app.map.MapSettings;

public class FavoriteAddressMapSetup extends AddressMapSetup {
    @Override
    protected void configure(BaseMapView.MapListener listener) {
        if (mapView == null) return;
        mapView.setListener(listener);
        mapView.setDisplayType(BaseMapView.DisplayType.FAVORITE_ADDRESS);
        mapView.setAddressTypeToSelectByMoving(AddressFocus.DEPARTURE);
        mapView.setShouldUseCoordinatesCorrection(true);
        mapView.setShouldUseGeocoding(true);
        mapView.setMapVisible(true);
        mapView.setMapInitialPosition(MapSettings.getInstance().getPosition());
        mapView.setMapInitialized();
    }
}
