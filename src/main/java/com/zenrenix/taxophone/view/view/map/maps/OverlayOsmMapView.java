/*
 * Sets up an osmdroid map from the overlay tile source in MapSettings, using one tile provider
 * both as the map's provider and inside a TilesOverlay added on top. In dark theme that overlay's
 * colors are inverted. configureTileProvider runs after the overlay is added.
 */
package com.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;

import org.osmdroid.views.MapView;

import app.map.MapSettings;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import app.util3.SystemUtils;
import org.osmdroid.views.overlay.TilesOverlay;

public class OverlayOsmMapView extends OsmMapView {
	public OverlayOsmMapView(Context context) {
		super(context);
	}

	@Override
	protected void setupTileSource(MapView map) {

		org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase tileSource = MapSettings.getInstance().getOverlayTileSource();
		MapTileProviderBasic swissProjections = new MapTileProviderBasic(getContext(), tileSource);
		TilesOverlay tilesOverlay = new TilesOverlay(swissProjections, getContext());
		map.setTileProvider(swissProjections);
		map.getOverlayManager().add(tilesOverlay);
		if (SystemUtils.isDarkThemeActive()) {
			tilesOverlay.setColorFilter(TilesOverlay.INVERT_COLORS);
		}

		configureTileProvider();
	}
}
