/*
 * Builds the map view picked in the map settings and hands it to a subclass for screen-specific
 * setup. attachMap runs createMap, then the abstract configure, then releaseMap, so each subclass
 * works on the view just chosen in the shared mapView field. That field may be null, so every
 * configure must allow for it. The view is returned to the caller after onMapReady has been sent
 * to it, and is null when no map applies.
 */
package addressmap;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.zenrenix.taxophone.TaxophoneApplication;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.map.maps.CustomOsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.CustomTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.GisTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewController;
import com.zenrenix.taxophone.view.view.map.maps.OsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.OsmTileMapView;
import com.zenrenix.taxophone.view.view.map.maps.OverlayOsmMapView;
import com.zenrenix.taxophone.view.view.map.maps.YandexMapView;

import app.log.AppLogger;

import app.map.MapSettings;

import java.util.Arrays;
import java.util.List;

public abstract class AddressMapSetup {
    /**
     * Shared with subclasses: createMap sets it and configure reads it. It is null for the NONE
     * provider, for CUSTOM with auto-switch on, and for the 2GIS vector provider without its key
     * file.
     */
    BaseMapView mapView;

    // The 2GIS vector map can only be used when its SDK key file is bundled in the assets
    private boolean hasDgisKey() {
        Resources resources = TaxophoneApplication.getApplication().getResources();
        AssetManager assets = resources.getAssets();

        if (assets == null) return false;

        try {
            // Lists only the top level of the assets. Any failure while listing is logged and
            // counts as the key being absent.
            String[] assetsList = assets.list("");

            if (assetsList != null && assetsList.length > 0) {
                List<String> files = Arrays.asList(assetsList);
                return files.contains("dgissdk.key");
            }
        } catch (Throwable e) {
            AppLogger.getInstance().logException(e);
        }
        return false;
    }

    private void releaseMap() {
        if (mapView != null) {
            // Runs only after configure, so the view already has its listener and display settings
            // when onMapReady is called.
            mapView.onMapReady();
        }
    }

    private void createMap(Context context) {
        MapSettings.MapProvider type = MapSettings.getInstance().getMapProvider();

        // Checked first: without the bundled key no view is built and mapView is set to null.
        if (type == MapSettings.MapProvider.DOUBLE_GIS_VECTOR) {
            if (!hasDgisKey()) {
                mapView = null;
                return;
            }
        }

        boolean isOfflineMap = MapSettings.getInstance().isOfflineMapEnabled();

        // With auto-switch on, CUSTOM gets no view here, so the CUSTOM case below is reached only
        // when auto-switch is off.
        if (type == MapSettings.MapProvider.CUSTOM && MapSettings.getInstance().isAutoSwitchEnabled()) {
            mapView = null;
            return;
        }

        // Offline mode picks the local-tile view for OSM, CUSTOM and DOUBLE_GIS; the other
        // providers ignore it. A provider with no case here leaves mapView at its previous value.
        switch (type) {
            case NONE:
                mapView = null;
                break;
            case YANDEX:
                mapView = new YandexMapView(context);
                break;
            case OSM:
                mapView = isOfflineMap ? new OsmMapView(context) : new OsmTileMapView(context);
                break;
            case CUSTOM:
                mapView = isOfflineMap ? new CustomOsmMapView(context) : new CustomTileMapView(context);
                break;
            case DOUBLE_GIS:
                mapView = isOfflineMap ? new OverlayOsmMapView(context) : new GisTileMapView(context);
                break;
            case GOOGLE:
            case GOOGLE_SATELLITE:
                mapView = new GoogleMapView(context);
                break;
            case DOUBLE_GIS_VECTOR:
                mapView = new MapViewController(context);
                break;
        }

        if (mapView != null) {
            // GOOGLE and GOOGLE_SATELLITE build the same view class, so this call is what passes
            // the difference on to the view.
            mapView.setMapType(type);
        }
    }

    /**
     * Each call builds a new view and replaces any earlier one in mapView; callers must check the
     * result for null.
     */
    public BaseMapView attachMap(Context context, BaseMapView.MapListener listener) {
        createMap(context);
        configure(listener);
        releaseMap();
        return mapView;
    }

    /**
     * Runs after createMap with mapView possibly null, and before onMapReady is sent.
     */
    protected abstract void configure(BaseMapView.MapListener listener);
}
